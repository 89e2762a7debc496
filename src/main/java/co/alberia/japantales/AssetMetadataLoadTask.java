/*
 * Reads the tags of a track packed inside the app's assets, away from the main thread, and passes
 * the result to the listener. The result is null when the retriever rejects the source.
 */
package co.alberia.japantales;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
class AssetMetadataLoadTask extends MetadataLoadTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    AssetMetadataLoadTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used. Its offset and length limit reading to this track's
        // slice of the asset data.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackInfoLoaded(metadata);
    }
}
