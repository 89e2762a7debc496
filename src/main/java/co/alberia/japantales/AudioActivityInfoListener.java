/*
 * Receives loaded metadata for one item and shows it in the activity: the title and description
 * come from the item, artist, album and year come from the metadata, and the shoutcast field stays
 * blank.
 */
package co.alberia.japantales;

final class AudioActivityInfoListener implements TrackInfoListener
{
    final Audio253645 audioActivity;
    final AudioItem item;


    AudioActivityInfoListener(Audio253645 audioActivity, AudioItem item)
    {
        this.audioActivity = audioActivity;
        this.item = item;
    }


    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata)
    {
        audioActivity.removeDialog(3);

        audioActivity.resetTrackInfoFields();

        audioActivity.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year blank.
        if (metadata != null)
        {
            audioActivity.trackInfoArtist = metadata.artist;
            audioActivity.trackInfoAlbum = metadata.album;
            audioActivity.trackInfoYear = metadata.year;
        }
        else
        {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;

        audioActivity.populateTrackInfoFields();

        audioActivity.showingTrackInfo = true;
        // Unlike the apply runnable, this prepares the dialog after the fields are filled.
        audioActivity.prepareTrackInfoDialog();
        audioActivity.showDialog(2);
    }
}
