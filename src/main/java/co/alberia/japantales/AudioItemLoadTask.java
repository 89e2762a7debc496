/*
 * Reads the tags of a track at a file path or web URL, away from the main thread, and passes the
 * result to the listener. The result is null when the retriever rejects the source.
 */
package co.alberia.japantales;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track in a file or at a URL. */
class AudioItemLoadTask extends MetadataLoadTask<String> {

    private final TrackInfoListener listener;

    AudioItemLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // Only the first parameter is used.
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https URLs go through the overload that takes a header map, here empty,
            // which is the one meant for network sources. Anything else is treated as a file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Releases the retriever on success and failure alike.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }
}
