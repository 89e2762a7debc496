/*
 * Reads the cache file named in the FILENAME extra on the service's worker thread and registers
 * the map with AudioCacheService under that name, unless the service was destroyed during the
 * read. It then sends a local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR. The broadcast echoes the filename and the MERGE_AND_DELETE flag, which is false when the
 * request lacks it.
 */
package co.alberia.japantales;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file FILENAME and registers its map under that name. The results carry
 * MERGE_AND_DELETE back to the cache service.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Written in onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(this, filename);
            // The map is read in full but dropped when the service went away meanwhile.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("co.alberia.japantales.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.FILENAME", filename);
        broadcast.putExtra("co.alberia.japantales.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("co.alberia.japantales.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
