package co.alberia.japantales;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        Host host = new Host();
        try { android.content.res.AssetFileDescriptor afd = host.app.getAssets().openFd("Audio253645/playlist_409733_315473_253645/momotaro.wav"); System.out.println("afd " + afd.getStartOffset() + " " + afd.getLength());
          android.media.MediaPlayer mp = new android.media.MediaPlayer(); mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); System.out.println("ok");
        } catch (Exception e) { e.printStackTrace(System.out); }
        Audio253645 a = host.start();
        System.out.println("title=" + a.getSupportActionBar().getTitle());
        System.out.println("track=" + ((TextView) a.findViewById(R.id.track_title)).getText());
        android.support.v7.widget.RecyclerView r = (android.support.v7.widget.RecyclerView) a.findViewById(R.id.recycler);
        System.out.println("rows=" + (r.getAdapter() == null ? -1 : r.getAdapter().getItemCount()));
        System.out.println("status=" + Audio253645_PlaylistManager.readStatus(a));
        System.out.println("refresh=" + host.menuItem(R.id.refresh));
        host.row(0).performClick();
        host.settle();
        System.out.println("track=" + ((TextView) a.findViewById(R.id.track_title)).getText() + " total=" + ((TextView) a.findViewById(R.id.time_total)).getText());
        host.close();
    }
}
