/*
 * Opens the track info dialog from a row's context menu and checks which fields are shown for
 * asset tracks, a remote track, the live stream with and without a reachable status page, and an
 * asset that cannot be opened. Tags are added to ShadowMediaMetadataRetriever before the screen
 * starts, and trackInfo waits until the screen reports the dialog is showing. Port 8765 is served
 * by StationServer, or by a silent socket when a load must hang, or by nothing when a failure is
 * needed. The last test starts SetRingtoneService directly against MediaStoreProvider, which is
 * registered as the media provider, and waits for the service's local broadcast.
 */
package co.alberia.japantales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** The track info dialog for asset tracks and the live stream, and setting a track as a sound. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The asset folder named in the saved playlist; an asset track's file is this folder plus its
     * uri.
     */
    private static final String FOLDER = "Audio253645/playlist_409733_315473_253645";

    private Host host;
    private StationServer station;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        if (station != null) {
            station.stop();
        }
    }

    /** Asks for the row's track info and waits for the info dialog. */
    private Dialog trackInfo(int row) {
        host.selectContextItem(row, 6);
        host.until(() -> host.screen.get().showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Returns null for a hidden field, so assertNull means the field was hidden, not that it was
     * empty.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTracksTagsAreShown() throws Exception {
        // The shadow retriever gives back these tags for this source key, built from the asset's
        // start offset inside the package.
        String source = "asset@" + host.app.getAssets().openFd(FOLDER + "/momotaro.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ozaki");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Folk Tales");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1908");
        host.start();

        Dialog dialog = trackInfo(0);
        assertEquals("Momotaro, the Peach Boy", text(dialog, R.id.title_text));
        assertEquals("Ozaki", text(dialog, R.id.artist_text));
        assertEquals("Folk Tales", text(dialog, R.id.album_text));
        assertEquals("1908", text(dialog, R.id.year_text));
        assertEquals("A boy born from a peach sets out for Demon Island.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // For an asset track, both the stream status text and its heading are hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void theRemoteTracksTagsAreShown() {
        // Row 3 is this remote URL; tags for it are keyed by the URL itself. No year is added, so
        // the year field is hidden.
        String uri = "http://localhost:8765/tales/kaguya.wav";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anonymous");
        host.start();

        Dialog dialog = trackInfo(3);
        assertEquals("Kaguya-hime, the Bamboo Princess", text(dialog, R.id.title_text));
        assertEquals("Anonymous", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
    }

    @Test
    public void theLiveStreamsServerTellsItsListeners() throws Exception {
        station = StationServer.start();
        // Two listeners on this machine.
        try (InputStream one = new URL("http://localhost:8765/live").openStream();
             InputStream two = new URL("http://localhost:8765/live").openStream()) {
            // Reading from each connection makes sure both are served before the screen asks the
            // status page, which then reports two listeners from one address.
            one.read(new byte[64]);
            two.read(new byte[64]);
            host.start();

            Dialog dialog = trackInfo(4);
            assertEquals("Japan Tales Radio\n\nJapan Tales Radio", text(dialog, R.id.title_text));
            String stream = text(dialog, R.id.shoutcast_text);
            assertTrue(stream, stream.startsWith("Online\nListeners: 2 (1 unique)\nPeak listeners: 2\n"));
            // The maximum listeners and the bitrate come from the station's status page.
            assertTrue(stream, stream.endsWith("Max listeners: 32\nBitrate: 64 kbps"));
            assertNull(text(dialog, R.id.artist_text));
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        host.start();
        host.close();
        JSONObject saved = host.savedPlaylist();
        JSONArray items = saved.getJSONArray("items");
        // Appended after the five saved items, so it becomes row 5.
        items.put(new JSONObject().put("uri", "missing.wav").put("title", "Lost Tale")
                .put("description", "Nobody found it.").put("type", "ASSET"));
        host.savePlaylist(saved);
        host = new Host();
        host.start();

        Dialog dialog = trackInfo(5);
        assertEquals("Lost Tale", text(dialog, R.id.title_text));
        assertEquals("Nobody found it.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    /**
     * With no station on the port, the status request fails and the failed URI is recorded in
     * lastBadStreamUri.
     */
    @Test
    public void aFailedStatusPageIsNotAskedForAgain() throws Exception {
        host.start();

        Dialog dialog = trackInfo(4);
        assertEquals("Japan Tales Radio", text(dialog, R.id.title_text));
        assertEquals("Tales read live, all day.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("http://localhost:8765/live", host.screen.get().lastBadStreamUri);

        station = StationServer.start();
        dialog.dismiss();
        // Cleared by hand so that the wait inside trackInfo below waits for the new dialog rather
        // than returning at once.
        host.screen.get().showingTrackInfo = false;
        // Android prepares a managed dialog at every showDialog, Robolectric only when it creates
        // one: removing it has the second showing prepared again.
        host.screen.get().removeDialog(2);
        dialog = trackInfo(4);
        // The station is now up, yet the stream text stays hidden: a URI whose status failed is
        // not requested again.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLoad() throws Exception {
        host.start();
        // A station that takes the request and never answers.
        try (ServerSocket silent = new ServerSocket(8765, 8, InetAddress.getByName("localhost"))) {
            // Selected directly rather than through trackInfo, because no info dialog will come;
            // the latest dialog is the progress dialog.
            host.screen.get().onContextItemSelected(host.contextItem(4, 6));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.cancel();
            host.settle();
            assertFalse(progress.isShowing());
            // Cancelling the progress dialog clears the load task.
            assertNull(host.screen.get().trackInfoTask);
        }
        host.settle();
        assertFalse(host.screen.get().showingTrackInfo);
        // After the socket closes and work settles, no dialog is marked showing and the cancelled
        // load is not recorded as a bad stream.
        assertNull(host.screen.get().lastBadStreamUri);
    }

    /** The device's media store, as far as setting a sound needs it. */
    public static class MediaStoreProvider extends ContentProvider {
        private final Map<Uri, String> types = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri inserted = ContentUris.withAppendedId(uri, types.size() + 1);
            types.put(inserted, values.getAsString("mime_type"));
            return inserted;
        }

        @Override
        public String getType(Uri uri) {
            return types.get(ContentProvider.getUriWithoutUserId(uri));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheDefaultSound() throws Exception {
        // Registered under the media authority, so calls made through the content resolver to the
        // media store reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // A one-element array so the anonymous receiver can set the flag the wait below polls.
        boolean[] set = new boolean[1];
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                set[0] = true;
            }
        }, new IntentFilter("co.alberia.japantales.SetRingtoneService.RINGTONE_SET") {{
            // The filter lists the default category, so a broadcast that carries it still matches.
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "crane.wav";
        item.title = "The Grateful Crane";
        item.trackType = AudioItem.TrackType.ASSET;
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("co.alberia.japantales.SetRingtoneService.AUDIO_ITEM", item.build());
        intent.putExtra("co.alberia.japantales.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        // A notification type, so the copy goes to the notifications directory and the
        // notification sound setting is changed.
        intent.putExtra("co.alberia.japantales.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        host.app.startService(intent);
        host.until(() -> set[0]);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "crane.wav");
        // The copy has the asset's full length, so the whole file was written.
        assertEquals(host.app.getAssets().openFd(FOLDER + "/crane.wav").getLength(), copy.length());
        Uri sound = Uri.parse(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // The setting points at the row the service inserted, whose stored mime type is
        // audio/x-wav.
        assertEquals("audio/x-wav", host.app.getContentResolver().getType(sound));
    }
}
