/*
 * Handles one request at a time on the IntentService worker thread. The intent carries an audio
 * item, an optional asset folder and a RingtoneManager type, which defaults to ringtone. The
 * item's bytes are copied into the public directory for that type, and the copy is inserted into
 * the media store with flags matching the type. The returned content URI becomes the system
 * default for the type, and the outcome goes out on the local broadcast bus.
 */
package co.alberia.japantales;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public folder of a sound type, registers it with the media store and
 * makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("co.alberia.japantales.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("co.alberia.japantales.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("co.alberia.japantales.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so an exception anywhere or a null insert result ends in the error
        // broadcast; only a changed default moves it to RINGTONE_SET.
        String result = "ERROR";
        try {
            File file = copyToPublicFolder(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the copied file's extension, so a name without a recognised extension
            // stores a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For the three known types exactly one of these flags is true; any other type value
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // result stays ERROR
        }
        Intent broadcast = new Intent("co.alberia.japantales.SetRingtoneService." + result);
        // Every category on the intent must match, so a receiver's filter has to list the default
        // category to get either result.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // Any type other than notification or alarm, the default ringtone type included, lands in
        // the ringtones directory.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // Named by the last segment of the item's URI, e.g. .../tales/kaguya.wav becomes
        // kaguya.wav in that directory; an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        // Assets are read from the app package under the folder when one is given, cacheable items
        // are fetched from their URL, and anything else is opened as a local file path.
        if (item.isAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else if (item.isCacheable()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, and the loop also stops on a read of zero.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
