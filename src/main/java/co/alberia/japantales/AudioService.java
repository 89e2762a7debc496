/*
 * Runs one MediaPlayer at a time for the current playlist. It is driven by action intents and by
 * the player's prepared, completion and error callbacks. Every state change passes through
 * setState, which mirrors it into the playlist and broadcasts it. Downloads recorded in the
 * audio_cache.dat map replace network and asset sources, and that map keeps each on-demand track's
 * resume position. A play request naming another playlist is parked until handOver delivers a
 * matching playlist on the main thread, or until a failure broadcast ends the wait.
 */
package co.alberia.japantales;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist: assets of the playlist's folder, files, remote tracks and live
 * streams. It reports its state, position, now-playing text and errors in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Every accepted action is this prefix plus a verb, for example the prefix followed by PLAY.
     * onStartCommand ignores anything else.
     */
    private static final String ACTION_PREFIX = "co.alberia.japantales.audio.action.";

    /** The cache file whose downloads are played instead of the network. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the playlist manager hands loaded playlists to. */
    private static AudioService instance;

    /**
     * Bound to the main looper, so handOver's work runs on the same thread as onStartCommand and
     * the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only for an http or https source that is not served from the cache.
     */
    private boolean streaming;
    /**
     * Taken from each start intent, kept when the intent lacks it, and echoed in every state
     * broadcast.
     */
    private int playerType;

    /** Set while a play request waits for the playlist named awaitedPlaylistId to load. */
    private boolean resumeOnLoad;
    private String awaitedPlaylistId;
    private String awaitedTitle;
    /**
     * Registered only while a wait with a manager prefix is in progress; setResumeOnLoad(false)
     * removes it.
     */
    private BroadcastReceiver loadFailureReceiver;

    /** The track to play once the awaited playlist is handed over. */
    public int startIndex;

    String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /** Called on the playlist manager's thread once a playlist is loaded. */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /** Called on the playlist manager's thread with the playlist an expansion replaces. */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** A service waiting for this playlist takes it and plays its start track. */
    private static void handOver(final Playlist p) {
        // Reads the static field once. Nothing happens when no service is running.
        final AudioService service = instance;
        if (service == null || p == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist is taken only while a wait is active, its id equals the awaited one
                // and the start index is valid. Any other delivered playlist is ignored.
                if (service.resumeOnLoad && p.id != null && p.id.equals(service.awaitedPlaylistId)
                        && p.isValidIndex(service.startIndex)) {
                    int index = service.startIndex;
                    // Ends the wait before playing. This unregisters the failure receiver, so a
                    // late failure broadcast cannot report an error for a track that is now
                    // playing.
                    service.setResumeOnLoad(false);
                    service.startIndex = 0;
                    service.playlist = p;
                    service.play(index);
                }
            }
        });
    }

    void setResumeOnLoad(boolean resume) {
        resumeOnLoad = resume;
        // Only false does any work. awaitPlaylist sets true directly after registering its
        // receiver.
        if (!resume) {
            awaitedPlaylistId = null;
            if (loadFailureReceiver != null) {
                broadcastManager.unregisterReceiver(loadFailureReceiver);
                loadFailureReceiver = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        setResumeOnLoad(false);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no action to run.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        playerType = intent.getIntExtra("co.alberia.japantales.extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            // Without a TRACK_INDEX the parked startIndex is used.
            int index = intent.getIntExtra("co.alberia.japantales.extra.TRACK_INDEX", startIndex);
            String playlistId = intent.getStringExtra("co.alberia.japantales.extra.PLAYLIST_ID");
            // A request naming a playlist id that differs from the current one, or arriving with
            // no current playlist, waits for that playlist. A request without an id acts on the
            // current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                awaitPlaylist(intent, playlistId, index);
            } else if (state == State.Paused && playlist != null && AudioItem.isSameTrack(playlist.itemAt(index), currentItem)) {
                player.start();
                setState(State.Playing);
            } else {
                // An index of -1 means the next track: the playlist chooses it as a manual
                // advance.
                if (index == -1 && playlist != null) {
                    index = playlist.next(Playlist.Advance.MANUAL);
                }
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                // Saves the position while the player still holds it, so a later prepare can
                // resume there.
                storePosition();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                // Cancels the track before its audio starts.
                stop();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // play does nothing for an index with no item, so a result with no track leaves
                // playback unchanged.
                play(playlist.previous());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.Advance.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The service holds another playlist: the playlist manager loads the one asked for, and the
     * track plays once it is handed over, unless the manager reports that it failed.
     */
    private void awaitPlaylist(Intent intent, String playlistId, int index) {
        // Drops any earlier wait and its receiver first. That call also clears awaitedPlaylistId,
        // which is why the new id is assigned after it.
        setResumeOnLoad(false);
        awaitedPlaylistId = playlistId;
        awaitedTitle = intent.getStringExtra("co.alberia.japantales.extra.TITLE");
        startIndex = index;
        resumeOnLoad = true;
        String prefix = intent.getStringExtra("co.alberia.japantales.extra.PLAYLIST_MANAGER_PREFIX");
        // Without a prefix no failure receiver is registered, so only a handover or a new request
        // ends the wait.
        if (prefix != null) {
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loadFailureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    // The wait may already have ended through a handover or a new request; only a
                    // live wait reports the error.
                    if (resumeOnLoad) {
                        setResumeOnLoad(false);
                        broadcastError(awaitedTitle);
                    }
                }
            };
            broadcastManager.registerReceiver(loadFailureReceiver, filter);
        }
        // Shows the requested title while the playlist loads.
        if (awaitedTitle != null) {
            broadcastNowPlayingText(awaitedTitle);
        }
        PendingIntent loadIntent = intent.getParcelableExtra("co.alberia.japantales.extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                // Asks the playlist manager to load the playlist. If the intent was cancelled, the
                // wait ends and an error is reported under the awaited title.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setResumeOnLoad(false);
                broadcastError(awaitedTitle);
            }
        }
    }

    /** Starts preparing the track at the index; it plays once prepared. */
    private void play(int index) {
        // With no playlist or no item at the index, nothing changes and any current track keeps
        // playing.
        AudioItem item = (playlist != null) ? playlist.itemAt(index) : null;
        if (item == null) {
            return;
        }
        // The previous player is released before a new one is made, so only one exists at a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Sources are tried in order: the downloaded copy, then the asset, then the URI
            // itself.
            String cachedPath = getCachedPath(item);
            streaming = false;
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // For example, folder tales and uri ep1.mp3 open the asset tales/ep1.mp3.
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is not needed once setDataSource has returned.
                afd.close();
            } else {
                streaming = item.isCacheable();
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so listeners see it before the Playing
            // state set in onPrepared.
            setState(State.Preparing);
            broadcast(new Intent("co.alberia.japantales.broadcast.TRACK_CHANGED"));
            broadcastNowPlayingText(item.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        // The position is stored before the release, because getPosition needs the player.
        storePosition();
        releasePlayer();
        setState(State.Stopped);
    }

    /** Stops and reports that the current item can't be played. */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        // Reached only from play after currentItem is set, or from a player error, so the title
        // lookup has an item.
        broadcastError(currentItem.title);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The downloaded copy of the item, when the audio cache holds one. */
    private static String getCachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Both the cache record and the file on disk must exist. A record whose file is gone falls
        // back to the normal source.
        if (cache != null && cache.isCached(item.uri)) {
            String path = cache.getPath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Keeps the position of an on-demand track in the audio cache, to resume it from there. */
    private void storePosition() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        int position = getPosition();
        // Live streams are skipped, and so is -1, which getPosition returns while Preparing or
        // Stopped.
        if (cache != null && currentItem != null && !currentItem.source.isLive() && position != -1) {
            cache.setPosition(currentItem.uri, position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from any player other than the current one.
        if (mp != player) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && !currentItem.source.isLive()) {
            int position = cache.getItem(currentItem.uri).position;
            // Resumes only inside the track. For example, a stored 30000 ms seeks within a 600000
            // ms track, while 0, or a value at or past the end, starts from the beginning.
            if (position > 0 && position < mp.getDuration()) {
                mp.seekTo(position);
            }
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Resets the position only for tracked items, since setPosition would otherwise create an
        // item for an uncached track.
        if (cache != null && cache.isTracked(currentItem.uri)) {
            cache.setPosition(currentItem.uri, 0);
        }
        // -1 means the playlist has no further track for an automatic advance, so playback stops.
        int next = playlist.next(Playlist.Advance.AUTOMATIC);
        if (next == -1) {
            releasePlayer();
            setState(State.Stopped);
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the player state alongside its current index.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("co.alberia.japantales.broadcast.STATE_CHANGED");
        intent.putExtra("co.alberia.japantales.extra.STATE", newState.name());
        intent.putExtra("co.alberia.japantales.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent("co.alberia.japantales.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("co.alberia.japantales.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String title) {
        Intent intent = new Intent("co.alberia.japantales.broadcast.ERROR");
        // The message is the unable_to_play_track string formatted with the title, which may be
        // null.
        intent.putExtra("co.alberia.japantales.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receivers' filters must list it, as the
        // load-failure filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPreparing() {
        return state == State.Preparing;
    }

    /** True while the track plays from the network rather than a file. */
    boolean isStreaming() {
        return streaming;
    }

    State getState() {
        return state;
    }

    /** True while a track is prepared, playing or paused. */
    private boolean isPrepared() {
        // Preparing and Stopped do not count, so position and duration queries return -1 then.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /** The position in milliseconds, or -1 with no prepared track. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 with no prepared track. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        // Seeks only while prepared, and announces the new position only after the seek has been
        // requested.
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = new Intent("co.alberia.japantales.broadcast.POSITION_CHANGED");
            intent.putExtra("co.alberia.japantales.extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    String getTrackTitle() {
        // Returns an empty string rather than null when there is no item or the item has no title.
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist p) {
        playlist = p;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the modes report OFF and SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
