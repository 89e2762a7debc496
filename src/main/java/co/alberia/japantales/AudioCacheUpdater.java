/*
 * Handles only SET_DOWNLOADED. It marks KEY as saved and DOWNLOADED in the named cache file and
 * writes the whole map back. The map used is the one registered with AudioCacheService if there is
 * one, otherwise the file read from disk, otherwise a new map. The result broadcast copies every
 * extra of the request.
 */
package co.alberia.japantales;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the cache service's current one. The results carry the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Written in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast.
        if (!"co.alberia.japantales.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("co.alberia.japantales.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("co.alberia.japantales.extra.KEY");
        String result = "SAVED";
        if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                // When the map is registered, the in-memory copy is updated as well. Its status
                // listener then sees the DOWNLOADED change through setStatus.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFrom(this, filename);
                    } catch (FileNotFoundException e) {
                        // A missing file starts an empty map, so the first finished download
                        // creates the file.
                        map = new AudioCacheMap(null);
                    }
                }
                // Saved is set before the status, so a listener notified by setStatus already sees
                // isCached return true.
                map.setSaved(key, true);
                map.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                map.writeTo(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("co.alberia.japantales.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, including filename and key, so receivers can tell
        // which download was recorded.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
