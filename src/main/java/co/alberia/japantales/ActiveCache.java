/*
 * Declares the operations of a cache of downloaded tracks keyed by source URI. Callers can record
 * an item's download state, progress and saved flag, look up its file path, ask whether a URI is
 * tracked or cached, and start or delete downloads; state changes are reported to a
 * StatusListener.
 */
package co.alberia.japantales;

import android.app.PendingIntent;

/** A cache of downloaded tracks, keyed by their URIs. */
interface ActiveCache {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.DownloadState newStatus);
    }

    void setItemStatus(String uri, CacheItem.DownloadState status);

    void setItemProgress(String uri, int progress);

    void setItemSaved(String uri, boolean isSaved);

    String getPath(String fromUri);

    boolean isCached(String fromUri);

    boolean isTracked(String fromUri);

    CacheItem getItem(String fromUri);

    boolean downloadIfMissing(String fromUri);

    boolean deleteCache(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
