/*
 * Drives playback from the screen's rows, buttons, menu and seek bar, and checks the
 * AudioService's state together with the views that show it. Each test starts the screen on a
 * Host, taps or clicks, moves the host's clock forward where playback needs time, and then asserts
 * on both the service and the controls. Tests that use the network rows (3 and 4) start a
 * StationServer first; tearDown closes the host before stopping it. startWithAssetsAnd rewrites
 * the saved playlist and reopens everything on a fresh Host, so both fields are replaced together.
 */
package co.alberia.japantales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Playing the rows through the audio service, as the screen's controls ask. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Replaced by startWithAssetsAnd, which also refetches service, so service always belongs to
     * the current host.
     */
    private Host host;
    private AudioService service;
    /**
     * Set only by the tests that need the network rows; it stays null otherwise, which is why
     * tearDown checks it.
     */
    private StationServer station;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.close();
        if (station != null) {
            station.stop();
        }
    }

    private String text(int id) {
        return ((TextView) host.screen.get().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return host.screen.get().findViewById(id).getVisibility();
    }

    /**
     * Settles after the click so that the assertions see the state the tap produced.
     */
    private void tap(int row) {
        host.row(row).performClick();
        host.settle();
    }

    /** Starts the screen on a saved playlist of the three asset tracks and the given items. */
    private void startWithAssetsAnd(JSONObject... extraItems) throws Exception {
        host.start();
        // The first start writes the saved playlist; closing before reading it means the edited
        // file is what the next Host loads.
        host.close();
        JSONObject saved = host.savedPlaylist();
        JSONArray items = new JSONArray();
        // Keeps only the first three saved items, the asset tracks, so the extra items start at
        // row 3: the single item in anItemThatCannotBePlayedEndsInAnError becomes row 3.
        for (int i = 0; i < 3; ++i) {
            items.put(saved.getJSONArray("items").get(i));
        }
        for (JSONObject item : extraItems) {
            items.put(item);
        }
        saved.put("items", items);
        host.savePlaylist(saved);
        host = new Host();
        // The old service belonged to the closed host, so it is fetched again from the new one.
        service = host.service(AudioService.class);
        host.start();
    }

    @Test
    public void aTappedRowPlays() {
        host.start();
        tap(0);

        assertTrue(service.isPlaying());
        assertEquals("Momotaro, the Peach Boy", text(R.id.track_title));
        // Momotaro lasts seven seconds, shown as minutes:seconds.
        assertEquals("0:07", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertTrue(host.screen.get().findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.start();
        tap(1);
        host.advance(Duration.ofSeconds(2));

        host.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Pausing after two seconds of play leaves the position frozen at 0:02.
        assertEquals("0:02", text(R.id.time_current));
        host.advance(Duration.ofMillis(500));
        // The visibility is sampled twice, 500 ms apart; the two samples must differ, which shows
        // the paused time blinks.
        int blinked = visibility(R.id.time_current);
        host.advance(Duration.ofMillis(500));
        assertTrue(blinked != visibility(R.id.time_current));

        host.click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Urashima Taro", service.getTrackTitle());
        // Resuming continues from the paused position rather than from zero, so at least 2000 ms.
        assertTrue(service.getPosition() >= 2000);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void aLiveStreamPlaysOn() throws Exception {
        station = StationServer.start();
        host.start();
        // Row 4 is the live stream; five seconds give it time to prepare before the checks.
        tap(4);
        host.advance(Duration.ofSeconds(5));

        assertTrue(service.isPlaying());
        assertEquals("Japan Tales Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void pauseWhilePreparingCancelsTheTrack() throws Exception {
        station = StationServer.start();
        host.start();
        tap(3);
        // Row 3 is a network track, so right after the tap it is still preparing.
        assertTrue(service.isPreparing());

        host.click(R.id.pause);
        host.advance(Duration.ofSeconds(1));
        // A pause while preparing ends in Stopped, not Paused, and the play button comes back.
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void playResumesAPausedTrackAfterTheScreenReloadedItsPlaylist() throws Exception {
        station = StationServer.start();
        host.start();
        tap(3);
        host.advance(Duration.ofSeconds(2));
        host.click(R.id.pause);
        // Kept by reference so the reload can be detected by identity below.
        Playlist before = service.getPlaylist();

        host.screen.pause().stop();
        // Stops and restarts the same activity, so the screen loads its playlist again while the
        // service keeps its paused track.
        host.screen.restart().start().resume();
        host.settle();
        assertTrue("The screen reloaded its playlist", service.getPlaylist() != before);
        host.click(R.id.play);
        // Checked right after the click, with no clock advance, so playing here means the remote
        // track was not prepared a second time.
        assertTrue("Resumed without preparing the remote track again", service.isPlaying());
    }

    @Test
    public void stopFromTheMenu() {
        host.start();
        tap(0);

        host.selectMenuItem(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertFalse(service.hasTrack());
        // After a menu stop the title is empty rather than "No track".
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextAndPrevMoveTheService() {
        host.start();
        tap(0);

        host.click(R.id.next);
        assertEquals("Urashima Taro", service.getTrackTitle());
        assertEquals("Urashima Taro", text(R.id.track_title));
        host.click(R.id.prev);
        // Two prevs from row 1: the first goes to row 0, the second wraps around to the last row,
        // 4, the radio.
        host.click(R.id.prev);
        assertEquals("Japan Tales Radio", service.getTrackTitle());
    }

    @Test
    public void theSeekBarSeeks() {
        host.start();
        tap(2);

        SeekBar seekBar = (SeekBar) host.screen.get().findViewById(R.id.seekbar);
        // The seek bar's maximum is the track's length in milliseconds: 6850 for row 2.
        assertEquals(6850, seekBar.getMax());
        // Calls the listener as a user drag would (fromUser true); 4000 ms is shown as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.settle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() throws Exception {
        startWithAssetsAnd();
        tap(2);
        // Row 2 lasts 6.85 s, so seven seconds reach its end; with repeat off at the list's last
        // row, playback stops.
        host.advance(Duration.ofSeconds(7));
        assertEquals("At the list's end with repeat off", AudioService.State.Stopped, service.getState());

        // One click sets ONE_TRACK, so Urashima Taro plays again after its end.
        host.click(R.id.indicator_repeat);
        tap(1);
        host.advance(Duration.ofSeconds(7));
        assertEquals("Urashima Taro", service.getTrackTitle());
        assertTrue(service.isPlaying());

        // A second click sets ALL_TRACKS: row 1 moves to row 2, and from the last of the three
        // rows it wraps around to row 0.
        host.click(R.id.indicator_repeat);
        host.advance(Duration.ofSeconds(7));
        assertEquals("The Grateful Crane", service.getTrackTitle());
        host.advance(Duration.ofSeconds(7));
        assertEquals("Momotaro, the Peach Boy", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anItemThatCannotBePlayedEndsInAnError() throws Exception {
        JSONObject missing = new JSONObject().put("uri", "missing.wav").put("title", "Lost Tale").put("type", "ASSET");
        startWithAssetsAnd(missing);
        tap(3);

        assertEquals(AudioService.State.Stopped, service.getState());
        // The failed item stops playback, and its title line shows the error message.
        assertEquals("Unable to play Lost Tale", text(R.id.track_title));
    }
}
