package co.alberia.japantales;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio player and playlist.
 * Plays a playlist of podcasts, live radio streams or other audio sources.
 */
public class Audio253645 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /*
     * Constants
     */

    // Preference file for this activity.
    private static final String PREF_FILE = "co.alberia.japantales.AudioActivity";

    // Preference keys.
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys live in the PREF_FILE preferences and hold an enum constant's name(); they
     * are read back with valueOf, so a stored name that no longer matches a constant makes the
     * getters throw IllegalArgumentException.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys under which onSaveInstanceState stores the info dialog's text fields and scroll
     * offset, and from which onCreate restores them after the activity is recreated.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static boolean initialFlag = true;

    /**
     * Static, so all instances of this screen share one checker; isParentReachable hands it this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lowercases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Activity state
     */

    /** Index used to look up the app label for sharing. */
    int themeIndex = -1;

    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found; it is
     * compared with the no_track string to decide whether a title may be overwritten or cleared,
     * and survives recreation through the "StatusText" bundle key.
     */
    private String statusText;

    /*
     * Songs list
     */

    protected RecyclerView playlistView;
    /**
     * savePlaybackState reads the first fully visible row from this manager, and
     * refreshPlaylistAdapter scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /*
     * Info dialog
     */

    // The view for the track info dialog box.
    private View trackInfoView;

    // The last data retrieved from the metadata loader.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's ScrollView; onSaveInstanceState captures it while the
     * dialog shows, populateTrackInfoFields scrolls back to it, and showTrackInfo resets it to 0
     * for a new track.
     */
    int trackInfoScrollY;

    // The item whose track info is being loaded.
    AudioItem pendingTrackInfoItem;

    // Metadata loader task.
    MetadataLoadTask trackInfoTask;

    // The last stream whose status page could not be read; live metadata is not asked for again.
    volatile String lastBadStreamUri;

    /*
     * Playlist and queuing
     */

    /** The playlist associated with the playlist view. */
    private Playlist playlist;

    private CacheHelper cacheHelper;

    /**
     * The pending request code for a call to write a ringtone,
     * or -1 if there is none.
     */
    private int pendingRequestCode = -1;

    /**
     * The pending track index associated with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    /** True if the playlist can be reloaded or expanded. */
    private boolean playlistExpandable;

    /** True to start playing the current playlist when requested. */
    private boolean autoPlayPending;

    /**
     * The track to start playing,
     * or -1 if none was requested.
     */
    private int autoPlayTrack = -1;

    /*
     * Progress indicator
     */

    // True if instance is being retained.
    private boolean retainingInstance;

    /** The refresh button menu item. */
    private MenuItem refreshMenuItem;

    /** Whether to show the refresh button as a progress indicator when it becomes available. */
    private boolean progressWhenReady;

    // Whether we need a refresh button for reloading or parsing the list.
    private boolean needRefresh;

    /*
     * Player and playlist
     */

    // Stored preference for player type.
    private PlayerType playerType = PlayerType.STREAM;

    // The toast, if any.
    private Toast toast = null;

    // Primary color.
    private int primaryColor = -536870913;

    // Secondary color.
    private int secondaryColor = -536870913;

    // Background color of the music controls.
    private int toolbarColor;

    // For binding to service.
    private ServiceConnection playbackConnection;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding marks a bindService call
     * whose connection has not arrived yet; onStart checks both so it does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // True if ringtones can be set by this app.
    private boolean ringtoneAllowed = false;

    // True if notification sounds can be set.
    private boolean notificationSoundAllowed = false;

    // True if alarm sounds can be set.
    private boolean alarmSoundAllowed = false;

    // True if sharing is allowed.
    private boolean shareAllowed = true;

    // True if the Share action is shown.
    private boolean shareActionShown = true;

    /*
     * Blinkers, threads, handlers
     */

    // True if the current time is visible.
    private boolean titleVisible = false;

    /** The AudioService instance. */
    private AudioService audioService;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * metadata load callbacks run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    // The progress seek bar.
    private SeekBar seekBar;

    // The current time indicator, blinks if paused.
    private TextView currentTimeView;

    // The total time view.
    private TextView totalTimeView;

    // The title of the track currently playing.
    private TextView trackTitleView;

    /**
     * Found lazily by updatePlayPauseButtons and onCreate; exactly one of the two is visible after
     * each update, depending on whether this playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /*
     * Configuration
     */

    private int displayRotation = -1;

    /*
     * Cached files
     */

    // For binding to audio cache service.
    private ServiceConnection cacheConnection;
    /**
     * Set together in the cache connection; onStop clears both after unbinding, and code below
     * treats a null audioCacheService as a cue to send intents to the cache service instead of
     * calling it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private CacheSyncTask cacheSyncTask;

    /*
     * Broadcast receivers
     */

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers only when the field is null, and onStop unregisters and clears it, so the field
     * also serves as the registered flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each run flips the current-time view between visible and invisible; startTitleBlink
     * schedules the first run and cancelTitleBlink removes pending runs and leaves the view
     * visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // titleVisible starts false, so the first run hides the time and the next one
                // shows it again, and so on.
                if(titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Stores, in the activity's own preferences rather than PREF_FILE, the first completely
     * visible list row plus the playlist's player state name and current index; onPause and the
     * Refresh action call it, and nothing is written when the layout manager does not exist yet.
     */
    private void savePlaybackState() {
        if( layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully on screen, such
            // as an empty list or a row taller than the list, so the scroll position falls back to
            // the top.
            if( itemIndex == -1) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if( prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null) {
                    // last scroll position
                    editor.putInt("listIndex", itemIndex);

                    // playlist index and state
                    if( playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }

                    // commit writes synchronously before returning, so the saved values are on
                    // disk even if the process ends right after onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The named preference file shared by the shuffle and repeat keys, separate from the
     * per-activity preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to OFF when nothing is stored; the playlist, then the
     * service, then OFF are consulted only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if( prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if( prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True only when the service is bound and its playlist matches this screen's; most playback
     * broadcasts and controls are ignored otherwise, so playback started from another list does
     * not move these controls.
     */
    private boolean isPlaylistActive() {
        return
                (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()));
    }

    /** True if the app can write settings. */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older releases the write-settings
        // permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /** False only if the device reports that it has no phone radio. */
    private boolean isCellularPhone() {
        // Starts true so that a device whose telephony service cannot be obtained is treated as a
        // phone; only an explicit PHONE_TYPE_NONE turns it false.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /** Shows the refresh action as busy, or remembers to do so once the menu exists. */
    private void startRefreshSpinner() {
        // With the menu present, the refresh item's action view is expanded at once; otherwise
        // progressWhenReady records the request and onCreateOptionsMenu starts the spinner once
        // the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /** Call to remove the spinner and go back to an ordinary button. */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Starts a playlist load.
     * @param maxAge The maximum age in milliseconds of the saved playlist.
     */
    private void loadPlaylistService(long maxAge) {

        // Asks the playlist manager to load the saved playlist file; a result arrives as a
        // PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver rebuild
        // the playlist through expandPlaylist.
        Intent intent = new Intent("co.alberia.japantales.Audio253645.PlaylistManager.action.LOAD", null, this, Audio253645_PlaylistManager.class);
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.FILENAME", "Audio253645_playlist.json");
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** Starts the playlist service to expand the playlist. */
    private void expandPlaylist() {
        // Rebuilds the playlist from resources in the playlist manager: an empty playlist carrying
        // the folder, default modes and id becomes the manager's current playlist, and the intent
        // passes the four track array resource ids, the file name and a request to save
        // afterwards.
        Intent intent = new Intent("co.alberia.japantales.Audio253645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253645_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio253645/playlist_409733_315473_253645";
        expander.defaultExpandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.defaultShuffleMode = getShuffleMode();
        expander.defaultRepeatMode = getRepeatMode();
        // The class name is the playlist id, one of the fields updateServicePlaylist compares when
        // deciding whether the service's playlist is the same list.
        expander.id = getClass().getName();

        // Set before the service is started because the intent carries only resource ids and a
        // file name, not the playlist object to fill.
        Audio253645_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253645_track_files);
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253645_track_titles);
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253645_track_descriptions);
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253645_track_types);
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.FILENAME", "Audio253645_playlist.json");
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshSpinner();
    }

    /** Update the entire adapter. */
    private void refreshPlaylistAdapter() {

        // Nothing to refresh before onCreate has found the RecyclerView.
        if (playlistView == null)
            return;

        // The first call creates the adapter with this activity as inflater context, click
        // listener and context-menu listener; later calls only hand the current playlist to the
        // existing adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this, // inflater
                    this, // track click listener
                    this, // track context menu listener
                    playlist
            ));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
            if (pa != null) {
                pa.updatePlaylist(playlist);
            }
        }

        // Restores the row saved under "listIndex" by savePlaybackState, defaulting to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Autoplay needs both a playlist and a bound service; without either, the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // If activity created with a request to start playing a track,
            // do it now that we have a playlist to work with.
            if (autoPlayTrack >= 0) {
                boolean sameListAsService = playlist.matches(audioService.getPlaylist());
                // The requested track plays only while the service is preparing, or is paused on a
                // different list; in any other state the request is dropped. Example:
                // autoPlayTrack 3 with the service paused on another screen's list plays track 3
                // here, then autoPlayTrack becomes -1.
                if (audioService.isPreparing() || (audioService.isPaused() && ! sameListAsService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            // If activity created with a request to start playing,
            // start the first track.
            else {
                // Nothing was requested, so the flag stays as it is and the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameListAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && ! sameListAsService)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Blinks the current time while the player is paused.
     */
    private void startTitleBlink() {
        // The running flag keeps repeated Paused broadcasts and reconnects from queuing several
        // first ticks; the first tick is posted after the blinker's delay.
        if (titleBlinker != null) {
            BlinkTimer blinker = titleBlinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.tick, blinker.delay);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes any pending tick and forces the time visible, so stopping in the middle of a blink
     * does not leave it hidden.
     */
    private void cancelTitleBlink() {
        if(titleBlinker == null || currentTimeView == null) return;
        titleBlinker.handler.removeCallbacks(titleBlinker.tick);
        titleBlinker.running = false;
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the whole playback display from the service: an idle display when nothing of this
     * playlist is playing, otherwise the seek bar, times, title, play/pause state and a
     * once-a-second progress updater.
     */
    private void refreshPlaybackUi() {

        // Progress
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call because onStop clears the field.
        if(seekBar == null) {
            return;
        }

        // Also covers the time before the service connects, so onStart can call this method right
        // away.
        if ( audioService == null || ! isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            cancelTitleBlink();
            // update adapter to clear progress bar
            RecyclerView.Adapter a = playlistView.getAdapter();
            // Redrawing every row clears the progress shown on the row of a previously playing
            // track.
            if (a != null) {
                a.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // Position
        if (audioService.hasTrack()) {
            // Seek bar units are milliseconds, the same units getPosition returns and seekTo
            // receives, so progress can be passed straight through.
            seekBar.setMax(audioService.getDuration());
            // The title is only overwritten when none is cached or the no-track text is showing;
            // playTrack clears the cached view to force a rewrite for a new track.
            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none yet, shown as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                String timeDisplay = TimeFormat.format(position);
                setCurrentTimeText(timeDisplay);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                String timeDisplay = TimeFormat.format(duration);
                setTotalTimeText(timeDisplay);
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // The updater redraws one second later and keeps reposting itself while the
                // service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        // else don't show track data because stopped
        else {
            seekBar.setProgress(0);
        }

        // Replaced on each refresh; programmatic setProgress calls from broadcasts report fromUser
        // false, so only the user's drags seek the service, and only when this playlist is the one
        // playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser && audioService != null) {
                    if(isPlaylistActive()) {
                        audioService.seekTo(progress);
                    }
                    // The time text follows the thumb even when the service is not playing this
                    // list.
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Applies the mode to this screen's playlist, reshuffling it for SHUFFLE, then to the
     * service's playlist, then updates the indicator, stores the mode in PREF_FILE and shows the
     * hint when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String hint) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // The service's playlist can be this very object (onServiceConnected may adopt it), in
        // which case it has just been set and shuffled above.
        if( p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service playlist has the same track count as the shuffled
                // playlist, give it the same order.
                boolean needShuffle = true;
                // When the service list has no items, or as many items as this list's shuffled
                // order has entries, the order is copied so both play the same sequence; otherwise
                // the service list is shuffled on its own. Example: 12 order entries against 12
                // service items copy the order; 12 against 10 shuffle the service list.
                Playlist p2 = playlist;
                if (p2 != null &&
                        p2.order != null &&
                        (p.items == null ||
                                (p.items.size() == 0) ||
                                (p2.order.size() == p.items.size()))) {
                    // When both fields hold the same Playlist, the sizes match and the order is
                    // copied onto itself, which keeps that list from being shuffled twice.
                    p.order = new ArrayList<Integer>(p2.order);
                    needShuffle = false;
                }
                if (needShuffle) {
                    p.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if( prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null) {
                editor.putString(PREF_PLAYLIST_MODE,mode.name());
                editor.commit();
            }
        }

        if(hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * SHUFFLE tints the button with the primary color; SEQUENTIAL and any other mode restore the
     * plain shuffle icon tinted with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton ibutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ibutton != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    ibutton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ibutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * tinted primary; OFF and any other mode show the plain icon tinted secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) {
            switch(mode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }

        }
    }

    /**
     * The service gets the mode first, then this screen's playlist, the indicator and the stored
     * preference; menu choices pass a null hint so only taps on the indicator show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String hint) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if( prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null) {
                editor.putString(PREF_REPEAT_MODE,mode.name());
                editor.commit();
            }
        }

        if(hint != null && hint.length() > 0) {
            showToast(hint);
        }
    }

    /**
     * Displays a permission rationale message
     * with the given button and cancel listeners.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by the button constant it
        // receives; dismissing the dialog with back goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service shows the pause button only when it plays this playlist, so playback
        // from another list leaves the play button visible here.
        isPlaying = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container onCreate fills.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * True for a non-null URI that differs from the last stream whose status page failed.
     */
    private boolean isNewStreamUri(String uri) {
        // A null URI counts as not new, so a live item without a URI gets the empty-metadata
        // dialog instead of a stream query.
        return (uri != null && ! uri.equals(lastBadStreamUri));
    }

    /** Sets the current time textview. */
    private void setCurrentTimeText(String timeDisplay) {
        // The view is looked up once and kept; onStop does not clear this field.
        if( currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeDisplay);
        }
    }

    /** Sets the total time textview. */
    private void setTotalTimeText(String timeDisplay) {
        if( totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeDisplay);
        }
    }

    /**
     * Starts playing the specified track.
     * @param track zero-based track index
     */
    private void playTrack(int track) {

        // Moves this playlist to the track, hands the playlist to the service with resume-on-load
        // off, and sends the play action with the index; nothing is sent when the service is not
        // bound or the adapter has no item at that index.
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // Get the item to play
        AudioItem item = null;
        // The item comes from the adapter's playlist, which refreshPlaylistAdapter and
        // onServiceConnected keep pointed at the current playlist.
        PlaylistAdapter pa = (PlaylistAdapter) playlistView.getAdapter();
        if (pa != null) {
            if (pa.playlist != null) {
                item = pa.playlist.itemAt(track);
            }
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumeOnLoad(false);

            // Start playing the selected item
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("co.alberia.japantales.extra.TRACK_INDEX", track);
            startService(serviceIntent);
            // Clearing the cached title view makes the next refreshPlaybackUi write the new
            // track's title.
            trackTitleView = null;

            // After a bind, onServiceConnected redraws the controls, so the refresh below is left
            // to it.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253645_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while
     * metadata loads; each is created once and reused until removeDialog, while onPrepareDialog
     * runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final android.support.v7.app.AlertDialog.Builder builder;
        Dialog dialog;
        switch(id) {
            // Dialog for track info.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so populateTrackInfoFields and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops populateTrackInfoFields
                                // from writing to a closed dialog and tells onSaveInstanceState
                                // not to restore it.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            // Get Track Info progress dialog
            case 3:
            {
                // Indeterminate because the loaders report no progress, only completion.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling cancels the running load and removes the dialog so the next
                // showDialog(3) creates a fresh one and starts a new load; with no task running
                // the dialog is simply dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Id 2 fills the info fields; id 3 starts the metadata load for pendingTrackInfoItem. Every
     * load callback ends in showTrackInfo, which removes the progress dialog and shows the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            populateTrackInfoFields();
        }
        else if (id == 3)
        {
            // Set by the context menu's info action or restored in onCreate; without it the
            // progress dialog is removed through AudioActivityErrorRunnable.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // For live streams, metadata is fetched only for a URI other than the last one
                // whose status page failed. A request for that one shows title and description
                // with empty metadata.
                if (item.source.isLive()) {
                    if (isNewStreamUri(item.uri)) {

                        pendingTrackInfoItem = item;

                        // Get metadata from the stream
                        final String streamUri = item.uri;
                        // Stream metadata comes back through AudioActivityLoadCallback, which
                        // turns success, error and failure alike into a showTrackInfo call.
                        co.alberia.japantales.AudioActivityLoadCallback uiCallback = new co.alberia.japantales.AudioActivityLoadCallback(this, item);
                        StreamMetadataLoadTask mlt = new StreamMetadataLoadTask(uiCallback);
                        trackInfoTask = mlt;
                        mlt.execute(streamUri);
                        return;
                    } else {
                        // The last stream whose status page failed is not queried again; the
                        // dialog shows the item's title and description with an empty status
                        // section.
                        final TrackMetadata metadata = TrackMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                }
                else // on demand
                {
                    pendingTrackInfoItem = item;
                    if (item.isAsset()) {
                        // Local asset track metadata
                        co.alberia.japantales.AudioActivityInfoListener infoListener = new co.alberia.japantales.AudioActivityInfoListener(this, item);
                        // Assets are read through an AssetFileDescriptor, so the item URI is taken
                        // relative to the playlist folder.
                        AssetMetadataLoadTask mlt = new AssetMetadataLoadTask(infoListener);
                        trackInfoTask = mlt;
                        try {
                            String relativePath = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "Audio253645/playlist_409733_315473_253645" and URI
                            // "a.mp3" open "Audio253645/playlist_409733_315473_253645/a.mp3"; a
                            // null or empty folder leaves the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                relativePath = folder + "/" + relativePath;
                            }
                            // openFd throws for a missing asset or one stored compressed in the
                            // package.
                            mlt.execute(getAssets().openFd(relativePath));
                        } catch (IOException e) {
                            // On failure the request is closed and a runnable is posted that shows
                            // the dialog with the item's title and description and no metadata, so
                            // the user still gets an answer.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new co.alberia.japantales.AudioActivityApplyRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Downloaded track metadata
                        co.alberia.japantales.AudioActivityInfoListener infoListener = new co.alberia.japantales.AudioActivityInfoListener(this, item);
                        // Items that are neither live nor assets are loaded by URI with
                        // AudioItemLoadTask.
                        AudioItemLoadTask mlt = new AudioItemLoadTask(infoListener);
                        trackInfoTask = mlt;
                        mlt.execute(item.uri);
                    }
                }
            }
            else {
                // With no item to load, the progress dialog is removed once the prepare call
                // returns.
                if (handler != null) {
                    handler.post(new co.alberia.japantales.AudioActivityErrorRunnable(this));
                }
            }
        }
    }

    /** Fills the info dialog's views from the trackInfo fields while it is showing. */
    void populateTrackInfoFields() {
        // Runs only while the info dialog is showing. The title falls back to the no-title text;
        // artist, album, year, status and description each show their heading, divider and text
        // only when the string is non-empty, otherwise all three are GONE.
        if(showingTrackInfo && trackInfoView != null) {
            TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                String title;
                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    title = trackInfoTitle;
                } else {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if(albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if(yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if(shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if(descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll offset is restored only when a description is shown, since
                    // only then is there content to scroll.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posted so the scroll happens after layout; scrolling before the text is
                        // measured would be clamped to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /** Clears what the info dialog shows, before a track's info is filled in. */
    void resetTrackInfoFields() {
        // Empty strings, not nulls, so populateTrackInfoFields hides every optional section and
        // shows the no-title text for the title.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** Readies the info dialog for another track, which it shows from the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs each time the menu opens, checking the submenu entries that match the stored modes so
     * the menu agrees with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle check
        MenuItem m = menu.findItem(R.id.shuffle_mode);
        if(m != null) {
            SubMenu s = m.getSubMenu();
            if(s != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                int submenuId = R.id.shuffle_mode_on;
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuId = R.id.shuffle_mode_off;
                }
                MenuItem si = s.findItem(submenuId);
                if(si != null) {
                    si.setChecked(true);
                }
            }
        }
        // Set repeat check
        m = menu.findItem(R.id.repeat_mode);
        if(m != null) {
            SubMenu s = m.getSubMenu();
            if(s != null) {
                // ONE_TRACK checks "single", ALL_TRACKS checks "all", and OFF or any other value
                // checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK: { submenuId = R.id.repeat_mode_single; break; }
                    case ALL_TRACKS: { submenuId =  R.id.repeat_mode_all; break; }
                    default: break;
                }
                MenuItem si = s.findItem(submenuId);
                if(si != null) {
                    si.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when shown; otherwise it is
        // removed from the menu.
        if(shareActionShown) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist, and its MenuItem is stored for
        // the spinner; a spinner requested before the menu existed starts now.
        if( needRefresh ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if( progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that set handled return true here; the rest go to the superclass, including both
     * shuffle items, which change the mode but leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch(itemId) {

            case R.id.goto_current_track: {
                // Only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh reloads and expands the playlist.
            case R.id.refresh: {
                // The scroll position and player state are stored first so refreshPlaylistAdapter
                // can restore the row once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                // The repeat items act only once a playlist exists; otherwise they fall through to
                // the superclass.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // Share text comes from the service's current track: the listening_to text with
                // its title, unless the title is empty or the no-track text, then a space and the
                // URI for local items.
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isLocal()) {
                        if (trackName.length() > 0) trackName += " ";
                        trackName += currentItem.uri;
                    }
                } else {
                    // fall back to current track in the playlist
                    if (playlist != null && playlist.currentIndex() != -1) {
                        // With no track in the service, the playlist's current track is described
                        // instead.
                        trackName = describeTrack(playlist.currentItem());
                    }
                }
                // With nothing else to describe, the app label taken from themeIndex is shared
                // instead.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            ResourceUtils.getLabel(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);

                startActivity(shareIntent);
                handled = true;

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent whatever playlist the service is playing.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        if(! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist; after any state change
     * all rows are redrawn so their playback indicators update.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action =  intent.getAction();
            if( ! isPlaylistActive()) {
                return;
            }
            if("co.alberia.japantales.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("co.alberia.japantales.extra.STATE");
                // valueOf throws for a state name that is not an AudioService.State constant or
                // for a missing extra.
                AudioService.State newState = AudioService.State.valueOf(stateString);
                switch(newState) {

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing already shows the pause button so the user can interrupt the
                        // load, and resets the position to 0:00.
                        updatePlayPauseButtons(true);
                        cancelTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // onStop clears the seek bar field, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        cancelTitleBlink();
                        // A shown title is blanked on stop, but the no-track text is left in
                        // place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // A full refresh reads the new duration and restarts the once-a-second
                    // progress updates.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        cancelTitleBlink();
                        break;
                    }

                    // Paused shows the play button and starts the current time blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter a = playlistView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else if("co.alberia.japantales.broadcast.POSITION_CHANGED".equals(action)) {
                // The service reports positions in milliseconds, the seek bar's units.
                if(seekBar != null) {
                    int millis = intent.getIntExtra("co.alberia.japantales.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    String timeDisplay = TimeFormat.format(millis);
                    setCurrentTimeText(timeDisplay);
                }
            } else if("co.alberia.japantales.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("co.alberia.japantales.extra.NOW_PLAYING_TEXT");
                // If the text is empty, show "no track" instead.
                if( newText == null || newText.length() == 0) {
                    // An empty or missing text shows the no-track string instead.
                    newText = getString(R.string.no_track);
                } else if(audioService != null) {
                    // While stopped, a non-empty text does not bring back a title: a displayed
                    // title is blanked instead.
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if("co.alberia.japantales.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if("co.alberia.japantales.broadcast.ERROR".equals(action)) {
                // Errors are shown in place of the track title; a missing message leaves the title
                // unchanged.
                String newText = intent.getStringExtra("co.alberia.japantales.extra.ERROR_MESSAGE");
                if( newText != null) {
                    setTrackTitle(newText);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so later comparisons and
     * onSaveInstanceState still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives a broadcast from the ringtone service
         * indicating the ringtone was or was not set.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( ! "co.alberia.japantales.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "co.alberia.japantales.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives broadcasts from the playlist manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /** Given a broadcast intent, updates the UI as needed. */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A loaded playlist replaces this screen's, takes the stored modes, reaches the
            // service through updateServicePlaylist, and is drawn and saved again.
            if ("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it is idle or plays the same list.
                boolean sameAsService = true;
                // Computed before the playlist is replaced. It is false without a service, which
                // keeps the later service calls from running, and false when the service plays a
                // list that does not match the current one; a service with no playlist counts as
                // the same.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager returns the playlist through a static field rather than in the
                // broadcast.
                Playlist p = Audio253645_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after playlist is replaced, so updateServicePlaylist compares the
                    // service's list with the new one.
                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The playlist is saved again with the stored shuffle and repeat modes
                    // applied.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are redrawn for the new list, and the time blinks again if the
                    // service is paused on it.
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, such as a missing file or one older than the requested
                // age, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except that the manager saves expanded lists
                // itself, so no save request is sent here.
                boolean sameAsService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    sameAsService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio253645_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshSpinner();
            } else if ("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("co.alberia.japantales.PlaylistManager.extra.STATUS");
                if(s != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistLoadStatus constant.
                    PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(s);
                    // Only an expansion error stops the spinner, since only expandPlaylist starts
                    // it; loading and saving errors change nothing here.
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        /** Gives the service the new playlist, keeping the current track where possible. */
        private void updateServicePlaylist(Playlist np) {

            // Gives the service the new playlist unless it is playing a different list, and moves
            // the new list's current index to the track the service holds, so reloading does not
            // jump playback to another row.
            if(audioService == null || np == null) {
                return;
            }

            Playlist op = audioService.getPlaylist();
            if (op != null) {
                Playlist.prepare();
                // Callers assign the new playlist to this field first, so current and np are the
                // same object and the field-by-field comparison below compares the service's list
                // with the new one.
                Playlist current = playlist;
                boolean same = true;
                if (current != op) {
                    // instanceof is false for null, so a missing current playlist counts as
                    // different.
                    if (current instanceof Playlist) {
                        same =
                                ObjectUtil.equal(op.defaultShuffleMode, current.defaultShuffleMode) &&
                                        ObjectUtil.equal(op.id, current.id) &&
                                        ObjectUtil.equal(op.defaultExpandMode, current.defaultExpandMode) &&
                                        ObjectUtil.equal(op.folder, current.folder) &&
                                        ObjectUtil.equal(op.shuffleMode, current.shuffleMode) &&
                                        ObjectUtil.equal(op.expandState, current.expandState) &&
                                        ObjectUtil.equal(op.repeatMode, current.repeatMode) &&
                                        ObjectUtil.equal(op.sortKey, current.sortKey) &&
                                        ObjectUtil.equal(op.items, current.items) &&
                                        ObjectUtil.equal(op.order, current.order);
                    } else {
                        same = false;
                    }
                }

                if(! same) {
                    // A playlist that does not match is not handed to the service, which keeps
                    // playing its own list.
                    if (!op.matches(np)) {
                        return;
                    }

                    // set equivalent index
                    int index = op.currentIndex();
                    // When the service's own index still points at the track it holds, that index
                    // is reused for the new list; otherwise the track is searched for.
                    if (index == -1 ||
                            ! AudioItem.isSameTrack(op.itemAt(index), audioService.getCurrentItem())) {

                        AudioItem item = audioService.getCurrentItem();
                        index = -1;
                        // The track is found first by item equality, then by URI ignoring case.
                        // Example: the service holds "b.mp3" and the new list is [a.mp3, x.mp3,
                        // B.MP3]; equality may fail, but the URI pass gives index 2.
                        if (item != null) {
                            // check item
                            if (np.items != null) {
                                int n = np.items.size();
                                for (int i = 0; i < n; ++i) {
                                    if (item.equals(np.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // check uri
                            if (index == -1) {
                                String uri = item.uri;
                                if ((np.items != null) && (uri != null)) {
                                    int n = np.items.size();
                                    for (int i = 0; i < n; ++i) {
                                        if (uri.equalsIgnoreCase(np.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // isValidIndex rejects -1, so the new list keeps its own current index when
                    // the track is not found.
                    if (np.isValidIndex(index))
                        np.setCurrentIndex(index);
                }
                // The new list takes the service's state, which savePlaybackState later stores by
                // name.
                np.playerState = audioService.getState();
            }
            // Also runs when the service had no playlist, in which case the new one is adopted
            // without any comparison.
            audioService.setPlaylist(np);
            audioService.startIndex = 0;
        }
    }

    /** True if the cached file at the given path exists. */
    private boolean cachedFileExists(String path) {
        // False without a bound cache service or with a null or empty path; otherwise the service
        // turns the stored path into a file path to test.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Background pass that makes the cache's records for this playlist agree with the files on
     * storage and with what the service is playing; doInBackground returns whether any record
     * changed, and onPostExecute redraws the rows in that case. onStop cancels it, and the item
     * loops stop as soon as cancellation is seen.
     */
    class CacheSyncTask extends AsyncTask {

        // The containing activity.
        Audio253645 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {

                String extstate = Environment.getExternalStorageState();
                // True whenever external storage is mounted, read-only included, which is enough
                // to test that files exist; when false, every saved or downloaded record is
                // treated as having lost its file.
                boolean canWrite =
                        (Environment.MEDIA_MOUNTED.equals(extstate) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(extstate));
                // Queued downloads start from here only on Wi-Fi.
                boolean autoDownload = ConnectivityUtil.isOnWifi();

                // With the service bound, records are also synced with playback; without it, only
                // the file checks run.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, no item counts as playing: every status
                    // update below also requires playingThisPlaylist.
                    AudioItem playingItem = (playingThisPlaylist)? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            // URIs are normalized and compared ignoring case, so two spellings
                            // that differ only in letter case count as the same track.
                            boolean playingSameTrack = (playingItem != null && item.uri != null && playingItem.uri != null) &&
                                    AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            // Only URIs the cache tracks are checked; untracked items can still
                            // get a playback status below.
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemUri);
                                // If saved, check that saved file exists
                                if (cachedItem.saved) {
                                    // A saved record whose file is gone is marked not saved.
                                    boolean fileFound = canWrite && activity.cachedFileExists(cachedItem.path);
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemSaved(itemUri, false);
                                        changed = true;
                                    }
                                }
                                // If downloaded, check that saved file exists
                                else if (cachedItem.state == CacheItem.DownloadState.DOWNLOADED) {

                                    // A downloaded record becomes saved when its file exists and
                                    // returns to NONE when it does not; either way the rows need
                                    // redrawing.
                                    boolean fileFound = canWrite && activity.cachedFileExists(cachedItem.path);

                                    if (fileFound) {
                                        // set saved from downloaded if file found
                                        activity.audioCacheService.setItemSaved(itemUri, true);
                                    } else {
                                        // set not downloaded if file not found
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }

                                // If queued, start the download when allowed
                                CacheItem.DownloadState status = cachedItem.state;
                                // A queued, cacheable, non-live item starts downloading if
                                // missing; a record still marked playing or streaming for a track
                                // that is not playing here is set to STOPPED.
                                if (autoDownload && status == CacheItem.DownloadState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadIfMissing(item.uri);
                                    }
                                } else if (status == CacheItem.DownloadState.PLAYING || status == CacheItem.DownloadState.STREAMING) {
                                    if (!playingThisPlaylist || !playingSameTrack) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.DownloadState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service holds gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves its record alone.
                            if (playingThisPlaylist && playingSameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.DownloadState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.DownloadState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.DownloadState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The file checks are the same as above, but no download is started and no
                    // playback status is written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(itemUri);
                                // If saved, check that saved file exists
                                if (cachedItem.saved) {
                                    boolean fileFound = canWrite && activity.cachedFileExists(cachedItem.path);
                                    if (!fileFound) {
                                        activity.audioCacheService.setItemSaved(itemUri, false);
                                        changed = true;
                                    }
                                }
                                // If downloaded, check that saved file exists
                                else if (cachedItem.state == CacheItem.DownloadState.DOWNLOADED) {

                                    boolean fileFound = canWrite && activity.cachedFileExists(cachedItem.path);

                                    if (fileFound) {
                                        // set saved from downloaded if file found
                                        activity.audioCacheService.setItemSaved(itemUri, true);
                                    } else {
                                        // set not downloaded if file not found
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.DownloadState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // doInBackground returns a Boolean in each path, so the cast holds.
            Boolean result = (Boolean)obj;
            if (!isCancelled() && result) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter a = activity.playlistView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /*
     * OnClickListener interface
     */

    @Override
    public void onClick(View view) {

        // Dispatches the control bar's clicks by view id; clicks from other views do nothing.
        if (view == null) {
            return;
        }

        switch (view.getId()) {

            case R.id.play: {

                if (audioService != null) {
                    // Play hands this playlist to the service first, so pressing it switches the
                    // service away from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is the track to play, 0 when no playlist exists
                    // yet.
                    int i = 0;
                    if (playlist != null) {
                        i = playlist.currentIndex();
                    }
                    intent.putExtra("co.alberia.japantales.extra.TRACK_INDEX", i);
                    intent.putExtra("co.alberia.japantales.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            // Pause is sent whatever list the service is playing.
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.stop: {

                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            case R.id.prev: {
                // When the service plays this list it moves to the previous track; otherwise only
                // this list's current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = playlistView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Next works like previous; MANUAL marks a user-requested advance.
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter a = playlistView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.indicator_shuffle: {
                // Toggles between the two shuffle modes and shows which one is now on.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat: {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * One Toast is created and reused, so rapid taps replace its text instead of queuing several
     * toasts; empty messages are skipped.
     */
    private void showToast(String message) {

        if(message == null || message.length() <= 0) {
            return;
        }

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Works out the primary color and a secondary color that contrasts with the toolbar theme,
     * then tints the controls: play, pause, previous, next, title and both times with the primary,
     * shuffle and repeat with the secondary.
     */
    private void applyColorTheme(int color) {

        // If no color is given,
        // fall back on the color of the "toolbar_theme" in the current activity theme
        if(color == -1) {
            // A color of -1 takes the primary color of the activity theme's toolbar_theme; when
            // that attribute is missing, the primary color keeps its current value.
            int themeRes = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeResource(this, themeRes));
            }
        }
        // Otherwise use whatever was passed in
        else {
            primaryColor = color;
        }

        // The secondary color equals the primary one unless a toolbar theme exists to derive a
        // contrast color from.
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeResource(this, themeRes), primaryColor);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator then switch the active one to the primary color.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /** Applies the toolbar colors to the music controls. */
    @Override
    protected void onToolbarSwatchReady(int requestedColor, int detectedColor) {
        // -1 means no toolbar color was requested, so the controls keep their background.
        if(requestedColor != -1) {
            toolbarColor = requestedColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        // The detected color, -1 included, drives the tinting; -1 falls back to the theme.
        applyColorTheme(detectedColor);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the broadcast receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar properties
        setToolbarTitle(R.string.Audio253645_activity_title);

        // The ViewStub is swapped for the music controls layout; NO_ID leaves the inflated root
        // with the id from its own layout.
        ViewStub viewStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control button reports to onClick, which dispatches by view id.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton iButton = (ImageButton)findViewById(R.id.prev);
        if(iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton)findViewById(R.id.next);
        if(iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(iButton != null) {
            iButton.setOnClickListener(this);
        }

        iButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(iButton != null) {
            iButton.setOnClickListener(this);
        }

        // The layout must provide this RecyclerView; many methods use playlistView without a null
        // check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size because adapter changes do not change the RecyclerView's own dimensions.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // themeIndex picks the app label used when there is no track to share.
        if(themeIndex == -1) {
            themeIndex = ResourceUtils.getThemeIndex(this);
        }

        // True if a track info request was pending.
        boolean trackInfoWasPending = false;

        // Restore settings and instance data.
        boolean showingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the local showingTrackInfo also chooses the
        // saved playlist's maximum age below.
        if(savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restored under the same key that onSaveInstanceState writes, so a stream whose
            // status page failed is not queried again after recreation.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            // A restored item means a metadata load was running when the activity was destroyed.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoWasPending = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);

            // The restored text is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh action state: a spinner still owed to the menu, whether the action is shown,
            // and whether the playlist can be reloaded.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayPending starts false; only an "AutoPlayTrack" extra in the intent, -1 when
        // absent, asks for playback once a playlist and service are available.
        autoPlayPending = false;
        Intent intent = getIntent();
        if(intent != null) {
            // Track to start playing, if any.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // If the playlist manager is not busy, load or build the playlist.
        if(! Audio253645_PlaylistManager.isLoadingOrExpanding(this)) {

            // A saved playlist can be reloaded and expanded.
            playlistExpandable = Playlist.isSaved(this);
            // The loaded result reaches PlaylistManagerReceiver, which onStart registers.
            if(playlistExpandable) {

                // Show the Refresh action.
                needRefresh = true;

                // Use any saved playlist while restoring track info,
                // otherwise accept one up to a day old.
                final long millis;
                // Example: with the info dialog restored, maxAge is 0 milliseconds; on a fresh
                // start it is DateUtils.DAY_IN_MILLIS, 86,400,000.
                if (( showingTrackInfo || trackInfoWasPending )) {
                    millis = 0L;
                } else {
                    millis = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylistService(millis);

            }
            // Otherwise, build the playlist from the resources.
            else {
                // Without a saved playlist, the list is built here from resources without the
                // manager, so it is ready at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.folder = "Audio253645/playlist_409733_315473_253645";
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
                Resources resources = this.getResources();
                // The four arrays are read by index: item i takes file i, title i, description i
                // and type i.
                String[] fileNameStrings = resources.getStringArray(R.array.Audio253645_track_files);
                String[] trackTitleStrings = resources.getStringArray(R.array.Audio253645_track_titles);
                String[] trackDescriptionStrings = resources.getStringArray(R.array.Audio253645_track_descriptions);
                String[] typeStrings = resources.getStringArray(R.array.Audio253645_track_types);
                // Items stay null unless all four arrays exist and have equal lengths; example: 3
                // files with 2 titles give a playlist with no items that is still marked EXPANDED.
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;

                // Leaving the block through the labelled break skips the timestamp and the
                // EXPANDED state.
                checkCancelled:
                {
                    // only when all arrays are given and aligned
                    if (fileNameStrings != null && trackTitleStrings != null && trackDescriptionStrings != null && typeStrings != null
                            && fileNameStrings.length == trackTitleStrings.length
                            && fileNameStrings.length == trackDescriptionStrings.length
                            && fileNameStrings.length == typeStrings.length) {

                        expander.items = new ArrayList<AudioItem>(fileNameStrings.length);

                        for (int i = 0, len = fileNameStrings.length; i < len; ++i) {

                            if(expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED)
                            {
                                break checkCancelled;
                            }

                            String fileName = fileNameStrings[i];
                            // valueOf throws for a type string that names no TrackType constant.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(typeStrings[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = fileName;
                            builder.title = trackTitleStrings[i];
                            builder.description = trackDescriptionStrings[i];
                            builder.trackType = trackType;
                            AudioItem item = builder.build();

                            expander.items.add(item);
                        }
                    }

                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.EXPANDED;
                }

                // The defaults come from the stored modes so a rebuilt list keeps the user's
                // shuffle and repeat choice.
                expander.defaultExpandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.defaultShuffleMode = getShuffleMode();
                expander.defaultRepeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // The service is not bound yet during onCreate, so any autoplay request waits for
                // onServiceConnected.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }

        // The playlist manager is busy.
        else {

            // The manager is busy and will broadcast the playlist later; on a fresh start the
            // refresh state is derived from whether a saved playlist exists, while a recreated
            // activity keeps the restored values.
            if( savedInstanceState == null) {
                playlistExpandable = Playlist.isSaved(this);
                needRefresh = playlistExpandable;
            }

            // An expansion in progress shows the spinner until its broadcast arrives.
            if( Audio253645_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner directly as well as on the delayed ad load.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the original rotation.
        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives the display's rotation constant at creation.
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Apply current color theme.
        applyColorTheme(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Called when activity becomes visible. */
    @Override
    protected void onStart() {
        // Binds the playback service and starts then binds the cache service, registers the three
        // local receivers, and draws the controls in their idle state until the playback
        // connection arrives.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // bindService with BIND_AUTO_CREATE creates the service if needed; onServiceConnected
            // sets serviceBound and clears nothing else.
            serviceBinding = true;
            Intent serviceIntent = new Intent("co.alberia.japantales.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("co.alberia.japantales.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the audio cache service; started, it outlives the screen and its downloads.
        if (!cacheServiceBound) {
            // Starting the cache service before binding keeps it running after onStop unbinds.
            startService(new Intent("co.alberia.japantales.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a service receiver.
        if(audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, which is
            // where the services send them.
            IntentFilter audioServiceFilter = new IntentFilter("co.alberia.japantales.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("co.alberia.japantales.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("co.alberia.japantales.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("co.alberia.japantales.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("co.alberia.japantales.broadcast.ERROR");
            // An intent that carries no categories still matches a filter that lists
            // CATEGORY_DEFAULT, so adding it does not exclude broadcasts without a category.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register ringtone receiver.
        if(setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("co.alberia.japantales.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("co.alberia.japantales.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register a playlist manager receiver.
        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("co.alberia.japantales.Audio253645.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Draws the idle state, as no service is bound yet on a first start; the connection
        // redraws once bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Undoes each setup made in onStart: saves the playlist if allowed, cancels the cache
        // sync, unbinds both services, unregisters every receiver and drops cached views.
        super.onStop();
        // Save the playlist unless the playlist manager is saving or expanding it.
        if(playlistExpandable && ! Audio253645_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager saves or expands, so this save does not race with the
            // manager's own write.
            savePlaylist();
        }

        // The sync reads the cache service, which is about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // audioCacheService is cleared so code below sends intents to the cache service instead of
        // calling an unbound instance.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Unregistered receivers no longer update the controls while the activity is not visible.
        if( audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next setTrackTitle looks the view up again and the next refreshPlaybackUi
        // rewrites the title.
        trackTitleView = null;

        // Release the seek bar.
        seekBar = null;

        // Clear spinner
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // AsyncTask.cancel keeps onPostExecute from running, so a load finishing after destruction
        // does not reach showTrackInfo through it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Back on screen after being stopped, an expandable playlist is refreshed: expanded again
        // when the manager's last status was EXPANDED, or reloaded if no older than a day when it
        // was SAVED.
        super.onRestart();

        // On return, a previously expanded list is expanded again and a saved one is reloaded if
        // no more than a day old.
        if (playlistExpandable) {

            AdHelper.resume();

            // Any other status leaves the current list as it is.
            PlaylistLoadStatus status = Audio253645_PlaylistManager.readStatus(this);

            if (status == PlaylistLoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistLoadStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {

        // Scroll position and player state are stored each time the activity leaves the
        // foreground.
        super.onPause();

        // Save the list position and the playlist state.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Request a save of the playlist. */
    private void savePlaylist() {
        // Hands the playlist to the manager through its static field and asks it to write the
        // playlist file; the PLAYLIST_SAVED broadcast that follows is ignored.
        final Intent intent = new Intent("co.alberia.japantales.Audio253645.PlaylistManager.action.SAVE", null, this, Audio253645_PlaylistManager.class);
        intent.putExtra("co.alberia.japantales.PlaylistManager.extra.FILENAME", "Audio253645_playlist.json");
        Audio253645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);

        // Stored only when a load is running, so after recreation its presence alone tells
        // onCreate that the info request was interrupted.
        if(pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Stored even when null, which onCreate reads back as null.
        state.putString("LastBad7Html", lastBadStreamUri);

        state.putBoolean("ShowingTrackInfo",showingTrackInfo);

        // The scroll offset is captured only while the dialog shows; otherwise the key is not
        // written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        // The info strings are saved in every case so a restored info dialog can be refilled
        // without reloading metadata.
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh and status state that onCreate restores.
        state.putBoolean("StartProgressWhenActionReady",progressWhenReady);
        state.putBoolean("NeedRefreshAction",needRefresh);
        state.putBoolean("PlaylistIsExpandable",playlistExpandable);
        state.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Given an AudioItem, returns a string describing it.
     * Used for sharing a track.
     */
    private String describeTrack(AudioItem item) {

        // Builds the share text for an item; the result is always wrapped in the listening_to
        // string.
        String trackName = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                // A part counts only when it is non-null and non-empty.
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Example: title "Title A", no artist, album "Tales", year "1990" gives "Title A
                // (Tales, 1990)"; with only the title, the title alone is used.
                if (hasArtist || hasAlbum || hasYear) {
                    trackName = itemTitle + " (";
                    if (hasArtist) {
                        trackName += itemArtist;
                        if (hasAlbum) {
                            trackName += ", ";
                            trackName += itemAlbum;
                        }
                        if (hasYear) {
                            trackName += ", ";
                            trackName += itemYear;
                        }
                    }
                    else {
                        // Without an artist, album and year are joined by ", " in the same way.
                        if (hasAlbum) {
                            trackName += itemAlbum;
                            if (hasYear) {
                                trackName += ", ";
                                trackName += itemYear;
                            }
                        }
                        else if (hasYear) {
                            trackName += itemYear;
                        }
                    }
                    trackName += ")";
                } else {
                    trackName = itemTitle;
                }
                // Add the file
                if (item.isLocal()) {
                    // Local items also get their URI, after a space.
                    if (trackName.length() > 0) trackName += " ";
                    trackName += item.uri;
                }
            } else {
                // Without a title the URI is used, and with neither the wrapped text is empty.
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /*
     * Context menu
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // populateTrackContextMenu stores the track position as the item id and the action as the
        // group id; an item id of -1 is not one of those entries.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids 1, 2 and 3 set a ringtone, notification sound or alarm sound; 4 shares; 6
        // shows info; 11 to 19 cover downloads, playback, position reset and cache deletion, as
        // labelled on each case.
        switch (item.getGroupId()) {

            case 1: {
                if(! ringtoneAllowed) break;
                // Write-settings access comes first; without it the user is sent to the system
                // screen, and the action resumes in onActivityResult.
                if(canWriteSettings()) {
                    setSoundWithPermission(1, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            }
            case 2: {
                if(! notificationSoundAllowed) break;
                if(canWriteSettings()) {
                    setSoundWithPermission(2, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            }
            case 3: {
                if(! alarmSoundAllowed) break;
                if(canWriteSettings()) {
                    setSoundWithPermission(3, trackIndex);
                }
                else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            }
            // Shares the chosen track's description, or the app label when it is empty.
            case 4: {
                if(! shareAllowed) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        String trackName = describeTrack(audioItem);
                        if (trackName.length() == 0) {
                            trackName = getString(R.string.listening_to,
                                    ResourceUtils.getLabel(this, themeIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackName);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 6: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if(audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // to start the load.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            }

            // Download and play.
            case 11: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.itemAt(trackIndex);
                    // Only cacheable items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code, so one download's play
                        // request does not replace the extras of another pending one.
                        int requestId = IdGenerator.next();
                        Playlist p = playlist;
                        String title = audioItem.title;

                        // The play request carries the track index, the playlist id, the manager's
                        // action prefix, the title when present, and a nested request that reloads
                        // the saved playlist file.
                        Intent playIntent = new Intent("co.alberia.japantales.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("co.alberia.japantales.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("co.alberia.japantales.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("co.alberia.japantales.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("co.alberia.japantales.extra.PLAYLIST_MANAGER_PREFIX", Audio253645_PlaylistManager.getActionPrefix());
                        if(title != null && ! title.isEmpty()) {
                            playIntent.putExtra("co.alberia.japantales.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio253645_PlaylistManager.createLoadIntent(this, "Audio253645_playlist.json");
                        playIntent.putExtra("co.alberia.japantales.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // The cache service fires this PendingIntent when the download finishes,
                        // starting playback at that point.
                        PendingIntent result = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (result != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, result);
                            } else {
                                Intent i = new Intent("co.alberia.japantales.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("co.alberia.japantales.extra.FROM_URI", audioItem.uri);
                                i.putExtra("co.alberia.japantales.extra.AUTOPLAY", true);
                                i.putExtra("co.alberia.japantales.extra.AUTOPLAY_INTENT", result);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.source.isLive()) {
                        // Download without playback: downloadIfMissing when bound, otherwise a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfMissing(audioItem.uri);
                        } else {
                            Intent i = new Intent("co.alberia.japantales.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("co.alberia.japantales.extra.FROM_URI", audioItem.uri);
                            i.putExtra("co.alberia.japantales.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }

            // Cancel a queued or running download.
            case 13: {
                // Cancelling needs the bound cache service to look up the download state.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService s = audioCacheService;
                        String uri = audioItem.uri;
                        if(s.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.DownloadState status = s.cacheMap.getState(uri);
                            // Only queued or running downloads are cancelled; other states are
                            // left alone.
                            if(status == CacheItem.DownloadState.QUEUED || status == CacheItem.DownloadState.DOWNLOADING ) {
                                Intent i = new Intent("co.alberia.japantales.FileDownloader.action.CANCEL", null, s.getApplicationContext(), FileDownloader.class);
                                i.putExtra("co.alberia.japantales.extra.FROM_URI", uri);
                                i.putExtra("co.alberia.japantales.extra.TIMESTAMP", System.currentTimeMillis());
                                // The downloader receives the URI, a timestamp and the cache file
                                // the service is using.
                                i.putExtra("co.alberia.japantales.extra.AUDIO_CACHE_FILENAME", s.currentFile);
                                s.startService(i);
                            }
                        }
                    }
                }
                break;
            }

            // Play the track.
            case 14:
            // Play and Resume both go through playTrack, which sends the play action with this
            // track's index.
            case 15: {
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause.
            case 16: {
                // Pause and Stop act only when the service plays this list and the chosen track is
                // playable; the command itself goes to whatever track the service holds.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Stop.
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumeOnLoad(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }

            // Reset the playback position.
            case 18: {
                // Resets the saved position: when this list is playing the service also seeks to
                // the start; otherwise only the cached position is cleared. Rows are redrawn when
                // either happened.
                if (audioService != null && playlist != null) {
                    boolean reset = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.itemUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.itemUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter a = playlistView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete the cached file.
            case 19: {
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent i = new Intent("co.alberia.japantales.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("co.alberia.japantales.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /*
     * Builds the context menu for the track at the given position.
     */
    @Override
    public void populateTrackContextMenu(ContextMenu menu, int position) {

        // Builds the track's menu; each entry uses the action as group id and the position as item
        // id, the pair onContextItemSelected decodes.
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.itemAt(position);
            if (audioItem != null) {
                String itemTitle  = audioItem.title;
                // The header shows the track's title, and the Track info entry is added only when
                // the item exists.
                menu.setHeaderTitle(itemTitle);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio.
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download, playback and cache entries, where they apply to the track.
            if (audioItem != null) {
                String uri = audioItem.uri;
                // onService is true when the service plays this list and holds this very track.
                boolean onService = audioService != null && playlist.matches(audioService.getPlaylist())
                        && audioService.hasTrack() && AudioItem.isSameTrack(audioItem, audioService.getCurrentItem());
                if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                    // Without a bound cache service the state counts as NONE, so the download
                    // entries appear and their actions fall back to intents.
                    CacheItem.DownloadState state = (audioCacheService != null)
                            ? audioCacheService.getItem(uri).state : CacheItem.DownloadState.NONE;
                    // Exactly one download group appears: cancel while queued or downloading,
                    // delete once cached, otherwise download-and-play plus download.
                    if (state == CacheItem.DownloadState.QUEUED || state == CacheItem.DownloadState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isCached(uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                // A track not held by the service offers Play; the held track offers Resume when
                // paused and Pause otherwise.
                if (!onService) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop is offered only for the track the service holds.
                if (onService) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Position reset applies to non-live tracks that are held by the service or have a
                // saved position above 0.
                if (!audioItem.source.isLive() && (onService
                        || (audioCacheService != null && audioCacheService.getItem(uri).position > 0))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    /** Runnable to update the seek bar and current time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while playing, updating the seek bar and current time; it reposts
            // itself only while the service plays, so the updates end after a pause or stop.
            if (audioService == null || seekBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            // A position of -1 shows 0:00.
            if (progress == -1) {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            } else {
                seekBar.setProgress(progress);
                String timeDisplay = TimeFormat.format(progress);
                setCurrentTimeText(timeDisplay);
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /*
     * ServiceConnections for the audio playback and audio cache services.
     */
    {
        // The connections are built in an instance initializer so they exist before onStart passes
        // them to bindService.
        playbackConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                // The binder holds a reference to the service object, which works because the
                // service runs in this process.
                audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
                serviceBound = true;

                // The controls are redrawn for the connected service, and the time blinks if it is
                // paused on this list.
                refreshPlaybackUi();

                if (audioService != null) {
                    if (isPlaylistActive()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startTitleBlink();
                        }
                    }
                }

                if (playlist != null) {
                    if (audioService != null) {

                        Playlist servicePlaylist = audioService.getPlaylist();
                        // An empty service takes this screen's playlist; a matching one is adopted
                        // instead, so this screen and the service share one Playlist object with
                        // its index and order.
                        if (servicePlaylist == null || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setResumeOnLoad(false);
                        } else {
                            // A service playing a different non-empty list is left alone, and this
                            // screen keeps its own playlist.
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startIndex = 0;
                                audioService.setResumeOnLoad(false);
                                PlaylistAdapter a = (PlaylistAdapter) playlistView.getAdapter();
                                if (a != null) {
                                    a.updatePlaylist(servicePlaylist);
                                }
                            }
                        }

                        // If activity created with a request to start playing a track,
                        // do it now that we have a playlist to work with.
                        if (autoPlayTrack >= 0) {
                            // Unlike refreshPlaylistAdapter, the requested track plays here
                            // whatever state the service is in.
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        // If activity created with a request to start playing,
                        // start the first track.
                        else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }

                // The indicators show the stored modes once the service is available.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; the service reference stays until onDestroy.
                serviceBound = false;
            }
        };

        // On connection the cache service is switched to the shared "audio_cache.dat" file, this
        // screen's own cache file is merged into it, and a CacheSyncTask reconciles this
        // playlist's records.
        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

                audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
                cacheServiceBound = true;

                // Switch the cache service to the shared cache file.
                AudioCacheService cache = audioCacheService;
                // A map loaded under another name is saved and closed before switching; with no
                // file name yet, the shared file is set with the true flag.
                if (cache.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cache.currentFile)) {
                        if (cache.currentFile == null || cache.currentFile.length() <= 0) {
                            cache.setCurrentFile("audio_cache.dat", true);
                        } else {
                            cache.saveCache(cache.currentFile);
                            cache.closeCache(cache.currentFile);
                            cache.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cache.setCurrentFile("audio_cache.dat", false);
                }

                // Merge this activity's cache file into the shared one.
                AudioCacheService shared = audioCacheService;
                // The per-screen cache file is merged into the shared one and deleted, unless it
                // does not exist or is already the current file.
                if (!AudioCacheService.isNotFound(shared, "Audio253645_cache.dat")
                        && !"Audio253645_cache.dat".equals(shared.currentFile)) {
                    Intent intent = new Intent(shared, AudioCacheLoader.class);
                    intent.putExtra("co.alberia.japantales.extra.FILENAME", "Audio253645_cache.dat");
                    intent.putExtra("co.alberia.japantales.extra.MERGE_AND_DELETE", true);
                    shared.startService(intent);
                }

                // Reconcile the cache's record of the playlist's tracks.
                cacheSyncTask = new CacheSyncTask();
                // The task reads the playlist and both services through this activity reference.
                cacheSyncTask.activity = Audio253645.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The flag is cleared so the next onStart binds again.
                cacheServiceBound = false;
                cacheHelper = null;
            }
        };
    }

    /**
     * Shows the info dialog for an item with empty metadata, used when an asset's metadata cannot
     * be opened.
     */
    class AudioActivityApplyRunnable implements Runnable {

        // The containing activity.
        Audio253645 activity;

        // The item to apply.
        AudioItem item;

        final TrackMetadata metadata;

        public AudioActivityApplyRunnable(Audio253645 activity, AudioItem item) {
            // Empty metadata makes showTrackInfo show only the item's title and description.
            this.metadata = TrackMetadata.empty();
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.showTrackInfo(item, metadata);
            }
        }
    }

    /**
     * Ends a metadata request and shows the info dialog; safe to call from a loader thread because
     * the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Cleared at once so the progress dialog's cancel handler finds no task and a new request
        // can start.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed so the next request creates it again.
                    removeDialog(3);

                    // Write metadata to title and shoutcast info strings.
                    String newTrackInfoTitle;
                    String newTrackInfoShoutcast;

                    // Null or empty metadata gives the item's title and an empty status text,
                    // which hides that section of the dialog.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        newTrackInfoTitle = item.title;
                        newTrackInfoShoutcast = "";
                    } else {
                        // The platform line separator joins the lines of the dialog text.
                        String newline = System.getProperty("line.separator");

                        // A non-empty station name follows the title after a blank line.
                        if (metadata.getStationName().length() > 0) {
                            newTrackInfoTitle = item.title +
                                    newline + newline + metadata.getStationName();
                        } else {
                            newTrackInfoTitle = item.title;
                        }

                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted from a string
                        // resource.
                        newTrackInfoShoutcast =
                                ((metadata.online != 0)
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newline
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Write attributes to instance
                    trackInfoTitle = newTrackInfoTitle;
                    // Artist, album and year are cleared so their sections hide; the description
                    // comes from the playlist item.
                    trackInfoShoutcast = newTrackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showDialog(2) calls onPrepareDialog, which fills the fields just set.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Routes each outcome of a stream metadata load to showTrackInfo; errors and failures pass
     * empty metadata so the dialog still shows the title and description.
     */
    static class AudioActivityLoadCallback implements MetadataLoadCallback {
        final Audio253645 activity;
        final AudioItem item;

        public AudioActivityLoadCallback(Audio253645 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoadComplete(final TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public void onLoadError(String error) {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }

        @Override
        public void onLoadFail() {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Removes the progress dialog when there is no item to load.
     */
    private class AudioActivityErrorRunnable implements Runnable {
        final Audio253645 activity;

        public AudioActivityErrorRunnable(Audio253645 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
        }
    }

    /**
     * Same routing as AudioActivityLoadCallback, used for asset and downloaded items.
     */
    static class AudioActivityInfoListener implements MetadataLoadCallback {
        final Audio253645 activity;
        final AudioItem item;

        AudioActivityInfoListener(Audio253645 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onLoadComplete(final TrackMetadata metadata) {
            activity.showTrackInfo(item, metadata);
        }

        @Override
        public void onLoadError(String error) {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }

        @Override
        public void onLoadFail() {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Stores the chosen action and track, then explains the request; OK opens the system
     * write-settings screen for this app, while Cancel or dismissing the dialog clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                permissionIntent.setData(Uri.parse("package:co.alberia.japantales"));
                                // Request code 50 marks the return in onActivityResult.
                                startActivityForResult(permissionIntent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Access is checked again on return instead of relying on the result code, then the
        // request continues to the storage permission step.
        if (requestCode == 50) {
            if(canWriteSettings()) {
                // Both pending values must still be set; a cancelled dialog clears them.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The sound action codes 1, 2 and 3 double as permission request codes and map to the
        // ringtone, notification and alarm types; an empty grantResults array, as from an
        // interrupted request, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second gate, after write-settings access: without the storage permission it either explains
     * and then asks, or asks directly, with the result going to onRequestPermissionsResult; with
     * it, the sound is set at once.
     */
    private void setSoundWithPermission(
            int requestCode,
            int trackIndex) {

        // Stored so the rationale dialog and the permission result can find the action and track
        // again.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown only when the system reports the user has already declined
            // once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio253645.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code sets
        // nothing.
        switch(requestCode) {
            case 1: {
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Names the sound type in messages; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks that storage is mounted writable, a playlist exists, the index gives an item, the
     * item is not a live stream and, for a ringtone, that the device is a phone; the first failed
     * check shows a toast and ends the request.
     */
    private void setSoundFromItem(int audioItemIndex, final int ringtoneType) {

        // Show toast if external storage not ready
        String state = Environment.getExternalStorageState();
        // Only a fully mounted card passes; a read-only mount cannot take the copied sound file.
        boolean sdCardAvailable = (Environment.MEDIA_MOUNTED.equals(state));
        if(! sdCardAvailable) {
            Toast.makeText(
                    Audio253645.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).
                    show();
            return;
        }

        // Show toast if playlist not available
        if(playlist == null) {
            Toast.makeText(
                    Audio253645.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).
                    show();
            return;
        }

        // Show toast if playlist does not contain selected item.
        AudioItem audioItem = null;
        // An index outside the playlist leaves the item null and shows the could-not-get-item
        // toast.
        if (playlist.isValidIndex(audioItemIndex)) {
            audioItem = playlist.itemAt(audioItemIndex);
        }
        if (audioItem == null) {
            Toast.makeText(
                    Audio253645.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).
                    show();
            return;
        }

        // A live stream has no file that could become a sound.
        if(audioItem.source.isLive()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs a phone.
        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Non-phone devices can still set notification and alarm sounds.
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // set the ringtone
        Intent intent = new Intent(Audio253645.this, SetRingtoneService.class);
        // The service gets the item, the playlist folder for asset paths and the sound type; its
        // answer arrives as a RINGTONE_SET or ERROR broadcast.
        intent.putExtra("co.alberia.japantales.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("co.alberia.japantales.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("co.alberia.japantales.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
}
