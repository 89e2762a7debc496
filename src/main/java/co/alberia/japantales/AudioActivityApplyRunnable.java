/*
 * Runnable that shows one item's track info using only its title and description, with artist,
 * album, year and the shoutcast field left blank.
 */
package co.alberia.japantales;

final class AudioActivityApplyRunnable implements Runnable
{
    final Audio253645 audioActivity;
    final AudioItem item;


    AudioActivityApplyRunnable(Audio253645 audioActivity, AudioItem item)
    {
        this.audioActivity = audioActivity;
        this.item = item;
    }


    @Override
    public final void run()
    {
        // Dialog 3 is removed and the fields are reset before new values go in; showingTrackInfo
        // is set just before dialog 2 is shown.
        audioActivity.removeDialog(3);

        audioActivity.resetTrackInfoFields();
        audioActivity.prepareTrackInfoDialog();

        audioActivity.trackInfoTitle = item.title;
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";
        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;
        audioActivity.populateTrackInfoFields();

        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
