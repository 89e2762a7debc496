/*
 * Passes a StreamMetadataLoadTask's results to the activity for one item: metadata goes to
 * showTrackInfo, and a path goes to lastBadStreamUri depending on its error code.
 */
package co.alberia.japantales;

final class AudioActivityLoadCallback implements StreamMetadataLoadTask.Callback
{
    final Audio253645 audioActivity;
    final AudioItem item;


    AudioActivityLoadCallback(Audio253645 audioActivity, AudioItem item)
    {
        this.audioActivity = audioActivity;
        this.item = item;
    }


    @Override
    public final void onTrackInfoResult(StreamMetadata metadata)
    {
        audioActivity.showTrackInfo(item, metadata);
    }


    @Override
    public final void onPathResult(String path, int errorCode)
    {
        // the path is only kept for the error codes -3 and -1
        if (errorCode == -3
                || errorCode == -1)
        {
            // Any other code leaves lastBadStreamUri unchanged.
            audioActivity.lastBadStreamUri = path;
        }
    }
}
