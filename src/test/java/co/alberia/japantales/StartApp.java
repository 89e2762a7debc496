/*
 * Runs the whole app once under Robolectric with native graphics, so drawing the window gives real
 * pixels for the saved image. A running StationServer serves the network rows, and the finally
 * block stops it and closes the host even when a step fails.
 */
package co.alberia.japantales;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as a user would, with the host playing Android's part and the station stand-in
 * running: prints the toolbar title, the rows and the controls, and saves the screen to
 * target/audio-screen.png. With -Dplay=N it taps row N first and lets it play a second.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StationServer station = StationServer.start();
        Host host = new Host();
        try {
            Audio253645 screen = host.start();
            // Row index from -Dplay; a value that is not a number makes parseInt throw and fails
            // the run.
            String play = System.getProperty("play");
            if (play != null) {
                host.row(Integer.parseInt(play)).performClick();
                host.settle();
                // A network track prepares first.
                host.advance(Duration.ofMillis(Host.PREPARATION_DELAY + 1000));
            }
            System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
            int rows = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
            for (int i = 0; i < rows; ++i) {
                View row = host.row(i);
                // The current row is printed with a " > " prefix, the others with three spaces, so
                // the titles line up.
                boolean current = row.findViewById(R.id.current_marker).getVisibility() == View.VISIBLE;
                System.out.println((current ? " > " : "   ") + ((TextView) row.findViewById(R.id.track_name)).getText());
            }
            // The pause button is visible only while playing, so it tells which button the screen
            // is showing.
            boolean playing = screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
            System.out.println("Controls: \"" + ((TextView) screen.findViewById(R.id.track_title)).getText() + "\" "
                    + ((TextView) screen.findViewById(R.id.time_current)).getText() + " / "
                    + ((TextView) screen.findViewById(R.id.time_total)).getText() + ", "
                    + (playing ? "pause" : "play") + " button, shuffle "
                    + host.service(AudioService.class).getShuffleMode() + ", repeat "
                    + host.service(AudioService.class).getRepeatMode());

            View decor = screen.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size, and ARGB_8888 keeps full colour
            // for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // FileOutputStream fails if the target directory does not exist.
            try (OutputStream out = new FileOutputStream("target/audio-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/audio-screen.png");
        } finally {
            host.close();
            station.stop();
        }
    }
}
