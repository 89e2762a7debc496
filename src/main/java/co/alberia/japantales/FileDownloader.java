/*
 * Downloads the file at FROM_URI to TO_PATH on the service's worker thread, one queued intent at a
 * time, and reports each stage as a local broadcast whose action is BROADCAST_PREFIX plus
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. A CANCEL intent is seen in onStartCommand
 * as soon as it arrives, so its URI lands in cancelledUris while an earlier download is still
 * copying, and the copy loop checks that set between reads. Data goes to a .part file, which is
 * renamed onto the target only after the copy completes.
 */
package co.alberia.japantales;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through a ".part" file beside it, one intent at a time.
 * Each broadcast carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "co.alberia.japantales.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "co.alberia.japantales.FileDownloader.broadcast.";

    /** URIs whose download was cancelled; a CANCEL acts at once, while the download runs. */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so the cancel takes
        // effect in the middle of a download rather than after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // The cancel intent is still queued as well, so onHandleIntent later clears its URI.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has seen it by now.
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra("co.alberia.japantales.extra.TO_PATH");
        if (cancelledUris.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(toPath);
        // An existing target counts as downloaded unless OVERWRITE is true, and no connection is
        // opened.
        if (target.exists() && !intent.getBooleanExtra("co.alberia.japantales.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("co.alberia.japantales.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A 404 with the message Not Found, for example, reaches ERROR_MESSAGE as
                // "java.io.IOException: 404 Not Found" through the catch below.
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("co.alberia.japantales.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before matching, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg"; this error returns before any file is created.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(intent, getString(R.string.unacceptable_type, type));
                return;
            }
            // This is -1 when the server sends no length, and receivers get it as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            broadcast(intent, "DOWNLOADING");
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            long done = 0;
            long lastReport = 0;
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // The check comes before the write, so the chunk read after a cancel is
                    // dropped.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Throttles PROGRESS to one broadcast per 250 ms; lastReport starts at 0, so
                    // the first chunk is reported.
                    if (SystemClock.uptimeMillis() - lastReport >= 250) {
                        lastReport = SystemClock.uptimeMillis();
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("co.alberia.japantales.extra.PROGRESS_BYTES", done);
                        progress.putExtra("co.alberia.japantales.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelledUris.contains(fromUri)) {
                temp.delete();
                broadcast(intent, "CANCELLED");
            } else if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Also removes a partial .part file left by a failed read or write.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast of the kind with the download's own extras. */
    private static Intent result(Intent download, String kind) {
        Intent intent = new Intent(BROADCAST_PREFIX + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the download, so receivers can tell downloads apart by FROM_URI or
        // TO_PATH.
        intent.putExtras(download);
        return intent;
    }

    private void broadcast(Intent download, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(download, kind));
    }

    private void broadcastError(Intent download, String message) {
        Intent intent = result(download, "ERROR");
        intent.putExtra("co.alberia.japantales.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
