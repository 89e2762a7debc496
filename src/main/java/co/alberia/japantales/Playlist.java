/*
 * Holds an ordered list of audio items, the index of the current one, and the repeat and shuffle
 * modes, and steps through the items with next and previous. PlaylistExpander builds a new
 * playlist from parallel string arrays. PlaylistFile.write stores a playlist as one JSON object,
 * PlaylistFile.load reads that object back into data, and the Playlist(PlaylistFile, Context)
 * constructor builds a playlist from it. While shuffling, the play order is the stored order list,
 * reshuffled whenever its length stops matching items; the Random it uses is created once by
 * prepare.
 */
package co.alberia.japantales;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with its current track, play order and repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked, or a track ended. */
    public enum Advance {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by every playlist, and null until prepare runs.
     */
    private static Random random;

    String id;
    String name;
    String folder;
    List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Consulted for playback only while shuffling.
     */
    List<Integer> order = new ArrayList<Integer>();
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
    ExpandMode defaultExpandMode = ExpandMode.AUTOMATIC;
    PlaylistExpander.ExpanderState expandState;
    String sortKey;
    int settings;
    int options;
    int flags;
    String extras;
    long timestamp;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no track is selected.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist a PlaylistFile has loaded. */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.data;
            // A missing key gives null; write leaves out null fields, because JSONObject.put drops
            // a key that is set to null.
            id = json.optString("id", null);
            name = json.optString("name", null);
            folder = json.optString("folder", null);
            sortKey = json.optString("sortKey", null);
            extras = json.optString("extras", null);
            // optInt gives 0 when the key is absent.
            settings = json.optInt("settings");
            options = json.optInt("options");
            flags = json.optInt("flags");
            timestamp = file.timestamp;
            // A missing key throws JSONException and an unknown name throws
            // IllegalArgumentException from valueOf; both become the IOException below.
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            defaultShuffleMode = ShuffleMode.valueOf(json.getString("defaultShuffleMode"));
            expandState = PlaylistExpander.ExpanderState.valueOf(json.getString("expandState"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); ++i) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem.Builder b = new AudioItem.Builder();
                // Each item needs a uri and a type, while its other fields may be absent.
                b.uri = jsonItem.getString("uri");
                b.title = jsonItem.optString("title", null);
                b.description = jsonItem.optString("description", null);
                b.artist = jsonItem.optString("artist", null);
                b.album = jsonItem.optString("album", null);
                b.year = jsonItem.optString("year", null);
                b.trackType = AudioItem.TrackType.valueOf(jsonItem.getString("type"));
                items.add(b.build());
            }
            JSONArray jsonOrder = json.getJSONArray("order");
            for (int i = 0; i < jsonOrder.length(); ++i) {
                order.add(jsonOrder.getInt(i));
            }
            // Set after the items are read, because setCurrentIndex checks against their count; an
            // index past the end becomes -1.
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            // Keeps the JSON or enum error as the cause.
            throw new IOException("Bad playlist file", e);
        }
    }

    /** True where the app keeps its playlist in a saved file, that is where its files folder is. */
    static boolean isSaved(Context context) {
        File dir = context.getFilesDir();
        // False when getFilesDir gives null or something that is not a directory.
        return dir != null && dir.isDirectory();
    }

    /** Readies the shared random source that shuffling uses. */
    static synchronized void prepare() {
        // synchronized, so concurrent first calls create one Random between them.
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String itemUri(int index) {
        AudioItem item = itemAt(index);
        return (item != null) ? item.uri : null;
    }

    boolean isPlayable(int index) {
        AudioItem item = itemAt(index);
        // A track is playable only with a non-empty uri.
        return item != null && item.uri.length() > 0;
    }

    int currentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any index outside 0..size-1, such as 5 in a 3-item list, becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /** True when both are the same list, told by its id. */
    boolean matches(Playlist other) {
        // Playlists without an id never match, not even themselves.
        return other != null && id != null && id.equals(other.id);
    }

    /** Gives the list a new random play order. */
    void shuffle() {
        prepare();
        // Builds 0..n-1 and then shuffles it; with 3 items the result might be [2, 0, 1].
        order = new ArrayList<Integer>(items.size());
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order, random);
    }

    /** The play order: the shuffled order while shuffling, else the items in turn. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilds a stale order, such as one of 3 indices after a fourth item was added, so
            // that the order covers every item.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is built fresh on each call as 0, 1, ..., n-1.
        List<Integer> sequence = new ArrayList<Integer>(items.size());
        for (int i = 0; i < items.size(); ++i) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the track after the current one and returns its index. At a track's end, repeating
     * one track stays on it and the end of the list stops (-1) unless all tracks repeat; the user
     * always moves on, wrapping around.
     */
    int next(Advance advance) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeat-one holds only at a track's end; a MANUAL advance still moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // In shuffle mode this call may reshuffle before stepping.
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so the move lands on the first track of the
        // order.
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            // For example, sequential with 3 items at index 2: position is 3, so AUTOMATIC with
            // repeat OFF returns -1 and leaves currentIndex at 2, while ALL_TRACKS or MANUAL wraps
            // to 0.
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return currentIndex;
    }

    /** Moves to the track before the current one, wrapping around, and returns its index. */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> sequence = playOrder();
        // With no current track, position is -2 and wraps to the last track; previous ignores the
        // repeat mode.
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four resource arrays of a screen.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING,
            RUNNING,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        String id;
        String name;
        String folder;
        ExpandMode defaultExpandMode = ExpandMode.AUTOMATIC;
        ShuffleMode defaultShuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode defaultRepeatMode = RepeatMode.OFF;
        /**
         * volatile, so a cancel from another thread is seen by the loop in expand.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        List<AudioItem> items;
        long timestamp;
        int settings;
        int options;
        int flags;
        String extras;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Makes an item of each row of the arrays, which must be of one length. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander returns itself with its items unchanged.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            items = new ArrayList<AudioItem>();
            // Arrays of different lengths give no items, yet the state still ends as EXPANDED.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                for (int i = 0; i < files.length; ++i) {
                    // Checked for each row, so a cancel stops the build early; items then holds
                    // the rows made so far.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of expand and
                    // leaves the state RUNNING.
                    builder.trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            // Set last, after the timestamp, so a thread that reads EXPANDED from the volatile
            // field also sees the items.
            state = ExpanderState.EXPANDED;
            return this;
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = name;
            p.folder = folder;
            if (items != null) {
                // Copied, so later changes to the expander's items don't reach the playlist.
                p.items = new ArrayList<AudioItem>(items);
            }
            p.defaultExpandMode = defaultExpandMode;
            p.defaultShuffleMode = defaultShuffleMode;
            // The playlist starts in the default shuffle mode, with no current track.
            p.shuffleMode = defaultShuffleMode;
            p.repeatMode = defaultRepeatMode;
            p.expandState = state;
            p.timestamp = timestamp;
            p.settings = settings;
            p.options = options;
            p.flags = flags;
            p.extras = extras;
            // Shuffles at build time so that the order matches the new items.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a cancel set from another thread stops a running load.
         */
        volatile PlaylistFileState state;
        long timestamp;
        JSONObject data;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            // The playlist whose fields write serializes; load does not use it.
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            // openFileInput throws FileNotFoundException for a missing file, and the state then
            // stays LOADING.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Stops reading as soon as a cancel is seen.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // Returns with state CANCELLED and data left as it was.
                    return;
                }
                data = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here in the same way as unparsable JSON.
                timestamp = data.getLong("timestamp");
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                // Parse errors are not thrown; callers learn of them from the FAILED state, and
                // the stream is still closed below.
                state = PlaylistFileState.FAILED;
            } finally {
                in.close();
            }
        }

        /** Writes the playlist, stamped with the current time. */
        void write(DataOutputStream stream) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The file time is taken at write and kept here as well as in the JSON.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("sortKey", playlist.sortKey);
                json.put("extras", playlist.extras);
                json.put("settings", playlist.settings);
                json.put("options", playlist.options);
                json.put("flags", playlist.flags);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("defaultShuffleMode", playlist.defaultShuffleMode.name());
                // String.valueOf writes the string "null" when expandState was never set, where
                // name() would throw.
                json.put("expandState", String.valueOf(playlist.expandState));
                json.put("playerState", playlist.playerState.name());
                json.put("currentIndex", playlist.currentIndex());
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("type", item.source.name());
                    jsonItems.put(jsonItem);
                }
                json.put("items", jsonItems);
                // Written even when not shuffling, so a shuffled order survives a reload.
                json.put("order", new JSONArray(playlist.order));
                // UTF-8, the charset that load decodes with.
                stream.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Unable to write the playlist", e);
            }
        }
    }
}
