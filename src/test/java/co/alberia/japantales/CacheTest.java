/*
 * Drives the audio screen and AudioCacheService under Robolectric through Host, which runs started
 * services and idles loopers until a condition holds or nothing has happened for a while. Most
 * tests start a local StationServer and act through a row's context menu, picked by position and
 * group id. They then check the cache item's state, the files on disk and the broadcasts. setUp
 * builds a fresh Host, whose constructor clears the current playlist and registers null for both
 * cache files. tearDown closes the host and stops any server a test started.
 */
package co.alberia.japantales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Downloading the remote track from its row, playing and deleting the copy, the cache files. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String REMOTE = "http://localhost:8765/tales/kaguya.wav";

    private Host host;
    private AudioCacheService cache;
    private StationServer station;

    @Before
    public void setUp() {
        host = new Host();
        // Returns the instance Host already created and hands to binders, so the test observes the
        // same service the screen binds to.
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
        if (station != null) {
            station.stop();
        }
    }

    private CacheItem.DownloadState state() {
        return cache.getItem(REMOTE).state;
    }

    /** Starts the station and the screen, and downloads the remote track from its row. */
    private File download() throws Exception {
        station = StationServer.start();
        host.start();
        // Group 12 in row 3's menu is the download entry, as the later checks on groups 12 and 19
        // show.
        host.selectContextItem(3, 12);
        // Waits on the saved flag rather than the state, so the file is complete before its path
        // is used.
        host.until(() -> cache.getItem(REMOTE).saved);
        return new File(cache.getPath(REMOTE));
    }

    @Test
    public void aDownloadFromTheRowsMenuLandsInTheCache() throws Exception {
        File file = download();

        assertEquals(CacheItem.DownloadState.DOWNLOADED, state());
        assertEquals(new File("stubs/server/media/kaguya.wav").length(), file.length());
        // No partial .part file may remain beside the finished copy.
        assertFalse(new File(file.getPath() + ".part").exists());
        // Once cached, the row offers delete (group 19) instead of download (group 12), while the
        // stream in row 4 and the asset in row 0 never offer download.
        assertNull(host.contextItem(3, 12));
        assertNotNull(host.contextItem(3, 19));
        assertNull("A live stream is not downloaded", host.contextItem(4, 12));
        assertNull("An asset is not downloaded", host.contextItem(0, 12));

        // A request for the cached track starts no download and leaves no download notification.
        cache.downloadIfMissing(REMOTE);
        host.settle();
        // The shadow records that the service left the foreground, which is only checked after
        // settle has run everything the request started.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() throws Exception {
        station = StationServer.start();
        host.start();
        // Group 11 downloads and plays; isStreaming being false shows the player uses the cached
        // copy rather than the URL.
        host.selectContextItem(3, 11);

        AudioService player = host.service(AudioService.class);
        host.until(player::isPlaying);
        assertEquals("Kaguya-hime, the Bamboo Princess", player.getTrackTitle());
        assertFalse(player.isStreaming());
        assertTrue(cache.isCached(REMOTE));
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistThePlayerLacks() throws Exception {
        station = StationServer.start();
        AudioService player = host.service(AudioService.class);
        Playlist other = new Playlist();
        other.id = "another screen";
        // The player holds a playlist with another id, so playing from the row must first give it
        // the screen's playlist, whose id is the screen's class name.
        player.setPlaylist(other);
        host.start();
        host.selectContextItem(3, 11);

        host.until(player::isPlaying);
        assertEquals("co.alberia.japantales.Audio253645", player.getPlaylist().id);
        assertEquals("Kaguya-hime, the Bamboo Princess", player.getTrackTitle());
    }

    @Test
    public void theScreenStartsTheCacheServiceSoItOutlivesTheScreen() {
        // The screen's starts, before the host runs them.
        host.screen = Robolectric.buildActivity(Audio253645.class).setup();
        // Reads every start the screen made, including ones Host has not run yet, looking for the
        // START action aimed at the cache service.
        assertTrue(shadowOf(host.app).getAllStartedServices().stream().anyMatch(intent ->
                "co.alberia.japantales.AudioCache.action.START".equals(intent.getAction())
                        && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())));
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        station = StationServer.start();
        host.start();
        host.selectContextItem(3, 12);
        // Waiting for DOWNLOADING makes the cancel (group 13) hit a running download rather than a
        // queued one.
        host.until(() -> state() == CacheItem.DownloadState.DOWNLOADING);

        host.selectContextItem(3, 13);
        host.until(() -> state() == CacheItem.DownloadState.CANCELLED);
        File file = new File(cache.getPath(REMOTE));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        // After a cancel neither the copy nor its .part file is left, and the row offers download
        // again.
        assertNotNull("It can be downloaded again", host.contextItem(3, 12));
    }

    @Test
    public void theDownloadIsDeleted() throws Exception {
        File file = download();

        host.selectContextItem(3, 19);
        // Deletion runs in the background, so the test waits for the file to go and settles again
        // before checking the item's state.
        host.until(() -> !file.exists());
        host.settle();
        assertFalse(cache.isCached(REMOTE));
        assertEquals(CacheItem.DownloadState.READY, state());
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() throws Exception {
        download();
        // The cache file is written by a separately started service, so the test waits for it and
        // settles before ending the process with close.
        host.until(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
        host.settle();
        host.close();

        host = new Host();
        cache = host.service(AudioCacheService.class);
        host.start();
        // A fresh Host and screen read the shared cache file back, which is when REMOTE counts as
        // cached again.
        host.until(() -> cache.isCached(REMOTE));

        // A change made while a save runs is saved by the next save of changes.
        cache.saveCache(cache.currentFile);
        Thread.sleep(5);
        cache.setItemStatus(REMOTE, CacheItem.DownloadState.PLAYING);
        host.settle();
        // With ONLY_IF_CHANGED, a save still has to start the saver, because the PLAYING change
        // came after the earlier save.
        cache.onStartCommand(new Intent("co.alberia.japantales.AudioCache.action.SAVE_CACHE")
                .putExtra("co.alberia.japantales.extra.ONLY_IF_CHANGED", true), 0, 0);
        // Peeks at the next queued start without consuming it, so Host never runs the saver here.
        Intent save = shadowOf(host.app).peekNextStartedService();
        assertNotNull("The change is saved again", save);
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
    }

    @Test
    public void theScreensOwnCacheFileIsMergedOnce() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setSaved("http://localhost:8765/tales/old.wav", true);
        // A file under the screen's own cache name holding one saved entry, for the shared cache
        // to absorb.
        own.writeTo(host.app, "Audio253645_cache.dat");
        host.start();

        // The merge deletes the screen's file; its entry then shows up in the shared cache and the
        // file is recorded as not found.
        host.until(() -> !host.app.getFileStreamPath("Audio253645_cache.dat").exists());
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached("http://localhost:8765/tales/old.wav"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio253645_cache.dat"));
        host.close();

        own.writeTo(host.app, "Audio253645_cache.dat");
        host = new Host();
        cache = host.service(AudioCacheService.class);
        host.start();
        // The same file written again survives a fresh start, so the merge happens only once.
        assertTrue(host.app.getFileStreamPath("Audio253645_cache.dat").exists());
    }

    /**
     * Reads the file directly; a file that is absent or unreadable counts as not holding REMOTE.
     */
    private boolean savedIn(String filename) {
        try {
            return AudioCacheMap.readFrom(host.app, filename).isCached(REMOTE);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        station = StationServer.start();
        cache.setCurrentFile("other.dat", false);
        cache.startDownload(REMOTE, false, false, null);
        host.settle();
        // The screen moves the cache service to the shared file while the download runs.
        host.start();
        // Starting the screen switches the service's current file to the shared one while the
        // download is still running.
        assertEquals("audio_cache.dat", cache.currentFile);

        host.until(() -> savedIn("other.dat"));
        // The finished download lands in the file current when it started, not in the current
        // cache.
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void aDownloadOfflineOrOfAnUnacceptableTypeEndsInError() throws Exception {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("co.alberia.japantales.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects each error message from the cache service's error broadcasts, with the default
        // category on the filter so they match.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("co.alberia.japantales.extra.ERROR_MESSAGE"));
            }
        }, filter);
        host.start();

        // No server is running yet, so this download fails with a refused connection.
        host.selectContextItem(3, 12);
        host.until(() -> state() == CacheItem.DownloadState.ERROR);
        String offline = errors.get(errors.size() - 1);
        assertTrue(offline, offline.contains("Connection refused"));

        station = StationServer.start();
        String page = "http://localhost:8765/7.html";
        // The status page is served as text/html, so the download is rejected by type and leaves
        // no file behind.
        cache.startDownload(page, false, false, null);
        host.until(() -> cache.getItem(page).state == CacheItem.DownloadState.ERROR);
        assertEquals("Unacceptable type text/html", errors.get(errors.size() - 1));
        assertFalse(new File(cache.getPath(page)).exists());
    }
}
