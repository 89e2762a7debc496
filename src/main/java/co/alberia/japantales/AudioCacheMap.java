/*
 * Keeps one CacheItem per track URI in a concurrent map. Each setter creates the item on first use
 * through obtain, so any setter makes a URI tracked. The lookups never create items and fall back
 * to an empty item. writeTo and readFrom store the items in one fixed binary layout, so the two
 * must change together.
 */
package co.alberia.japantales;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track URI, with the folder the downloads go to.
 */
class AudioCacheMap {

    /**
     * A shared map without a delete callback.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean isSuccess);
    }

    volatile ActiveCache.StatusListener listener;
    volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The folder downloaded tracks are kept in. */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // The item's path is fixed when the item is created. The URI is not in the map yet, so
            // getPath derives it.
            item.path = getPath(uri);
            items.put(uri, item);
        }
        return item;
    }

    void setStatus(String uri, CacheItem.DownloadState state) {
        obtain(uri).state = state;
        // The listener is read once into a local, so clearing the field from another thread
        // between the check and the call cannot cause a null call.
        ActiveCache.StatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(uri, state);
        }
    }

    void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    void setSaved(String uri, boolean saved) {
        obtain(uri).saved = saved;
    }

    void setPosition(String uri, int position) {
        obtain(uri).position = position;
    }

    void setTempPath(String uri, String tempPath) {
        obtain(uri).tempPath = tempPath;
    }

    /** The file a URI's download is kept in: its last path segment in the cache folder. */
    String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), (name != null) ? name : Integer.toHexString(uri.hashCode())).getPath();
    }

    String createTempPath(String uri) {
        return getPath(uri) + ".part";
    }

    boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    boolean isCached(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // Either the saved flag or the DOWNLOADED state counts as cached.
        return item != null && (item.saved || item.state == CacheItem.DownloadState.DOWNLOADED);
    }

    CacheItem getItem(String uri) {
        CacheItem item = (uri != null) ? items.get(uri) : null;
        // Never returns null, so callers can read fields directly.
        return (item != null) ? item : CacheItem.empty();
    }

    CacheItem.DownloadState getState(String uri) {
        return getItem(uri).state;
    }

    /** Takes over the other map's items, which win over this map's own. */
    void transferFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Writes the items to the app's file of that name. */
    void writeTo(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The layout is a count, then for each entry: the URI, path, state name, saved flag,
            // progress and position. The temp path is not written, so it does not survive a
            // reload.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.saved);
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
    }

    /** Reads the app's file of that name; a missing file throws FileNotFoundException. */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // A count of zero or less yields an empty map.
            for (int n = in.readInt(); n > 0; --n) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                // A state name that no longer exists makes valueOf throw IllegalArgumentException,
                // which is rethrown below as IOException. Callers therefore see every bad file as
                // an I/O error.
                item.state = CacheItem.DownloadState.valueOf(in.readUTF());
                item.saved = in.readBoolean();
                item.progress = in.readInt();
                item.position = in.readInt();
                map.items.put(uri, item);
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        } finally {
            // Closes the stream whether reading succeeded or not.
            in.close();
        }
    }
}
