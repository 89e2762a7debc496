/*
 * Runnable that removes dialog 3 of the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package co.alberia.japantales;

import android.widget.Toast;

final class AudioActivityErrorRunnable implements Runnable
{
    final Audio253645 audioActivity;


    AudioActivityErrorRunnable(Audio253645 audioActivity)
    {
        this.audioActivity = audioActivity;
    }


    @Override
    public final void run()
    {
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
