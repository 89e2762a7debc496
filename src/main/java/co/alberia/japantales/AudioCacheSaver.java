/*
 * Writes the map that AudioCacheService has registered under the FILENAME extra to the app's
 * private file of the same name. It runs in the foreground with the same notification as
 * AudioCacheUpdater. Afterwards it broadcasts SAVED, CANCELLED, or ERROR, the last when no map is
 * registered or the write fails. Each broadcast carries the filename.
 */
package co.alberia.japantales;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service started in the foreground. */
    static Notification getNotification(Context context) {
        // Uses the channel id audio_cache and the channel's title string as the notification text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Moves to the foreground before any intent is handled. The notification id is shared with
        // AudioCacheUpdater, so both services show one notification.
        startForeground(R.id.audio_cache_notification, getNotification(this));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
        // An unregistered name gives null, which is reported as ERROR rather than written out as
        // an empty file.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        if (destroyed) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                map.writeTo(this, filename);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("co.alberia.japantales.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
