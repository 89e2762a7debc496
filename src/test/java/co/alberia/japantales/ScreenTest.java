/*
 * Checks what the screen shows and keeps apart from playback: the rows and the idle controls at
 * first start, how the saved playlist is written, reused or rebuilt, the refresh spinner,
 * cancelling the playlist manager, the shuffle and repeat modes kept in preferences, the text that
 * is shared, and the row cursor. Tests that need a restarted screen close the host and make a new
 * one, so each Host reads the files and preferences the previous one left behind. tearDown closes
 * whichever Host is current.
 */
package co.alberia.japantales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screen opening with its playlist, the playlist manager, the modes, sharing and the cursor. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Reads the title from the row view at this adapter position.
     */
    private String rowTitle(int position) {
        return ((TextView) host.row(position).findViewById(R.id.track_name)).getText().toString();
    }

    /**
     * A row is current when its marker view is visible.
     */
    private boolean marked(int position) {
        return host.row(position).findViewById(R.id.current_marker).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithTheRowsAndIdleControls() {
        Audio253645 screen = host.start();

        assertEquals("Japan Tales", screen.getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio253645_track_titles);
        // Every title in the resource array becomes one row, in the same order, and none is marked
        // at first.
        assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], rowTitle(i));
            assertFalse(marked(i));
        }
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // With no track, the seek bar is disabled and only the play button is shown.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        host.start();

        assertEquals(PlaylistLoadStatus.SAVED, Audio253645_PlaylistManager.readStatus(host.app));
        JSONObject saved = host.savedPlaylist();
        // Five items: the three asset tracks and the two network rows.
        assertEquals(5, saved.getJSONArray("items").length());
        assertEquals("momotaro.wav", saved.getJSONArray("items").getJSONObject(0).getString("uri"));
        assertEquals("Audio253645/playlist_409733_315473_253645", saved.getString("folder"));
    }

    /**
     * The first part edits a fresh save, which the next start loads as it is. The second part
     * backdates its timestamp by 2 × 86400000 ms, two days, which makes the next start rebuild
     * from the resource arrays and lose the edited title.
     */
    @Test
    public void aFreshSavedPlaylistIsLoadedAndAStaleOneRebuilt() throws Exception {
        host.start();
        host.close();
        JSONObject saved = host.savedPlaylist();
        saved.getJSONArray("items").getJSONObject(0).put("title", "Saved title");
        host.savePlaylist(saved);

        host = new Host();
        host.start();
        assertEquals("Saved title", rowTitle(0));
        host.close();

        saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        host.savePlaylist(saved);
        host = new Host();
        host.start();
        assertEquals("Momotaro, the Peach Boy", rowTitle(0));
    }

    @Test
    public void refreshShowsTheSpinnerAndExpandsAgain() throws Exception {
        host.start();
        JSONObject saved = host.savedPlaylist();
        saved.getJSONArray("items").getJSONObject(0).put("title", "Saved title");
        // Saved while the first host is still open; the new Host started below picks up the edited
        // title.
        host.savePlaylist(saved);
        host.close();
        host = new Host();
        host.start();
        assertEquals("Saved title", rowTitle(0));

        MenuItem refresh = host.menuItem(R.id.refresh);
        host.screen.get().onOptionsItemSelected(refresh);
        // While the load runs, the refresh item is expanded with a ProgressBar as its action view.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);

        host.settle();
        // After settling, the spinner is collapsed and the rows come from the arrays again, so the
        // edit is gone.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Momotaro, the Peach Boy", rowTitle(0));
        assertEquals(PlaylistLoadStatus.SAVED, Audio253645_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aCancelledPlaylistManagerLoadsNothing() {
        host.start();
        Intent cancel = new Intent("co.alberia.japantales.Audio253645.PlaylistManager.action.CANCEL", null,
                host.app, Audio253645_PlaylistManager.class);
        // The cancel is sent before the load request, and the status afterwards shows the load was
        // cancelled rather than saved.
        host.app.startService(cancel);
        host.app.startService(Audio253645_PlaylistManager.createLoadIntent(host.app, Host.PLAYLIST_FILE));
        host.settle();

        assertEquals(PlaylistLoadStatus.CANCELLED_LOADING, Audio253645_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        host.start();
        host.selectMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads a mode from the preferences file kept under the AudioActivity name; returns null when
     * the key is missing.
     */
    private String storedMode(String key) {
        return host.app.getSharedPreferences("co.alberia.japantales.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * Gives the drawable resource id that the indicator's image was created from.
     */
    private int indicatorImage(int id) {
        return shadowOf(((ImageView) host.screen.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAndShown() {
        host.start();

        host.click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", storedMode("PLAYLIST_MODE"));
        host.selectMenuItem(R.id.shuffle_mode_off);
        // The menu's shuffle-off item stores SEQUENTIAL, the same value the button would cycle
        // back to.
        assertEquals("SEQUENTIAL", storedMode("PLAYLIST_MODE"));

        // Each click on the repeat button moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
        // and the icon changes with it.
        host.click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", storedMode("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicatorImage(R.id.indicator_repeat));
        host.click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", storedMode("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, indicatorImage(R.id.indicator_repeat));
        host.click(R.id.indicator_repeat);
        assertEquals("OFF", storedMode("REPEAT_MODE"));
        host.selectMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", storedMode("REPEAT_MODE"));

        // A new screen starts with the kept modes, and its menu shows them.
        host.close();
        host = new Host();
        host.start();
        // The new host's service starts in the stored repeat mode.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, indicatorImage(R.id.indicator_repeat));
        // Called directly so that the toolbar menu's checked items are set from the stored modes
        // before they are read.
        host.screen.get().onPrepareOptionsMenu(((Toolbar) host.screen.get().findViewById(R.id.toolbar)).getMenu());
        assertTrue(host.menuItem(R.id.repeat_mode_single).isChecked());
        assertTrue(host.menuItem(R.id.shuffle_mode_off).isChecked());
    }

    /**
     * Takes the next started activity from the queue, so each call sees the share that was started
     * since the last call.
     */
    private String sharedText() {
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareTellsTheTrack() {
        host.start();

        host.selectMenuItem(R.id.share);
        // With no track chosen, the shared text names the app.
        assertEquals("Listening to Japan Tales", sharedText());

        // Context item 4 on row 2 shares that row's title without playing it.
        host.selectContextItem(2, 4);
        assertEquals("Listening to The Grateful Crane", sharedText());

        host.row(1).performClick();
        host.settle();
        host.selectMenuItem(R.id.share);
        // Once row 1 is playing, the menu share names it.
        assertEquals("Listening to Urashima Taro", sharedText());
    }

    @Test
    public void prevAndNextMoveTheCursorWhenTheServicePlaysAnotherList() {
        // The service plays a playlist with a different id, so the screen's next and prev move
        // only its own cursor.
        Playlist other = new Playlist();
        other.id = "another screen";
        host.service(AudioService.class).setPlaylist(other);
        host.start();

        // With no cursor, next marks row 0, and a second next moves the mark to row 1.
        host.click(R.id.next);
        assertTrue(marked(0));
        host.click(R.id.next);
        assertTrue(marked(1));
        assertFalse(marked(0));
        host.click(R.id.prev);
        host.click(R.id.prev);
        // Two prevs from row 1 go to row 0 and then wrap around to the last row, 4.
        assertTrue(marked(4));
        // The service is never started by these moves, so it stays stopped and the title stays "No
        // track".
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        assertEquals("No track", text(R.id.track_title));
    }
}
