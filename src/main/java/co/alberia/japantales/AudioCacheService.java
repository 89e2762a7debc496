/*
 * Keeps a per-file map of cached audio items, starts audio downloads into it, and hands reading
 * and writing of map files to separate loader and saver services, following their results through
 * local broadcasts. A static registry keyed by cache filename holds the maps that startSave,
 * setCurrentFile and the loader receiver hand over or adopt. startDownload marks an item QUEUED,
 * raises activeDownloads, enters the foreground and starts FileDownloader; the inner receivers
 * update item states, lower the counter on terminal events and save the map once it reaches zero.
 * Each status change stamps lastChangeTime, and comparing it with lastSaveTime decides whether a
 * save is needed. savingFile and loadingFile allow one save and one load per filename at a time,
 * and downloads tagged with another cache file are forwarded to AudioCacheUpdater.
 */
package co.alberia.japantales;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActiveCache {

    /**
     * Reads the flag that markNotFound stores under "notfound_" plus the filename, defaulting to
     * false. An empty filename returns false without opening preferences; the filename must be
     * non-null because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                String NOT_FOUND_KEY = "notfound_";
                result = settings.getBoolean(NOT_FOUND_KEY + filename, false);
            }
        }
        return result;
    }

    /**
     * Persists true under the same key that isNotFound reads, in the same "AudioCacheService"
     * preferences, so later isNotFound calls for this filename return true. Empty or null
     * filenames are ignored, and apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (!TextUtils.isEmpty(filename)) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String NOT_FOUND_KEY = "notfound_";
                    editor.putBoolean(NOT_FOUND_KEY + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Static registry of loaded audio caches by filename
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Returns null for an empty name, before the first registerCache call has created the
     * registry, or when no map is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (!TextUtils.isEmpty(filename) && audioCaches != null) {
            return audioCaches.get(filename);
        }
        return null;
    }

    /**
     * A null map removes the entry instead of storing it, which matters because ConcurrentHashMap
     * rejects null values. Empty or null filenames are ignored, and the registry is created lazily
     * on the first call with a non-empty name.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (!TextUtils.isEmpty(filename)) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (map != null) {
                    audioCaches.put(filename, map);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Name of the cache file that cacheMap belongs to; "" means none. Downloads are tagged with
     * it, and the receivers compare incoming filenames against it.
     */
    String currentFile = "";
    /**
     * Filename of the save in flight. startSave drops a second save of the same name while this is
     * set, and the saver receiver clears it on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    /**
     * Filename of the load in flight. loadFile drops repeat loads of the same name while this is
     * set; the loader receiver clears it on a non-merging LOADED for the current file, on
     * CANCELLED, and on FILE_NOT_FOUND or ERROR that is not a merge.
     */
    private String loadingFile;
    /**
     * A file to load once the running save ends; the saver receiver starts it and loadFile clears
     * it when it is loaded.
     */
    private String queuedFile = "";

    /**
     * Extra listener told about each status change after the STATUS_CHANGE broadcast, when
     * non-null.
     */
    private ActiveCache.StatusListener callback;

    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads that have not ended; raised in startDownload, lowered by
     * terminal broadcasts and clamped at zero, where the map is saved and the foreground
     * notification removed.
     */
    private int activeDownloads;
    /**
     * Uris with a download in progress. Each removal sets the field back to null once the set is
     * empty, so readers must check for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond timestamps: lastSaveTime is the start time of the last save that finished,
     * saveStartTime is when the running save began, and lastChangeTime is when the map last
     * changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Example: a save starts at 1000 and a status changes at 1500; when SAVED arrives lastSaveTime
     * becomes 1000, and since 1500 > 1000 the map still counts as changed and the next
     * saveIfChanged saves it again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates edit the same builder that startForeground used.
     * It targets the "audio_cache" channel that onCreate creates on Android O and later, and
     * setOnlyAlertOnce keeps repeated progress notifications from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set ignores duplicates, so a uri added both by startDownload and by a DOWNLOADING
     * broadcast is held once and removed by a single terminal broadcast.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Given to each map this service adopts, so map-initiated deletions are reported as a DELETED
     * broadcast or as an error broadcast whose message names the path that could not be removed.
     */
    private final AudioCacheMap.DeleteCallback mapDeleteCallback = (fromUri, toPath, isSuccess) -> {
        if (isSuccess) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Replaced by setCurrentFile and by merging loads, and set to null in onDestroy, which is why
     * the public accessors check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * Each call stamps lastChangeTime, which makes hasUnsavedChanges true, and relays the change
     * as a STATUS_CHANGE broadcast carrying the state's enum name. It uses localBroadcastManager,
     * which onCreate assigns before it attaches this listener to the map.
     */
    private ActiveCache.StatusListener statusListener = (file, newStatus) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcast = new Intent();
        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.STATUS", newStatus.name());
        broadcast.putExtra("co.alberia.japantales.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(broadcast);
        if (callback != null) {
            callback.onStatusChanged(file, newStatus);
        }
    };

    LocalBroadcastManager localBroadcastManager;

    // Saves the current cache if it changed since the last save
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves under currentFile, so after closeCache has reset it to "" startSave returns
            // without saving.
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name whether or not it changed, subject only to
     * startSave's guards; the name need not equal currentFile.
     */
    final void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * Ignores empty names, a null map, and a name whose save is still running. The map is
     * registered under the filename before the saver starts, because the saver's intent carries
     * only the filename. On Android O and later ContextCompat starts the saver as a foreground
     * service.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (TextUtils.isEmpty(filename) || map == null || filename.equals(savingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("co.alberia.japantales.extra.FILENAME", filename);

        // Set before the saver starts so requests for the same file arriving meanwhile are
        // dropped; saveStartTime later becomes lastSaveTime when SAVED arrives.
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.DownloadState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public void setItemSaved(String uri, boolean isSaved) {
        if (cacheMap != null) {
            cacheMap.setSaved(uri, isSaved);
        }
    }

    /** Sets the position a track resumes from. */
    void setPosition(String uri, int position) {
        // An empty uri is ignored as well as a missing map.
        if (cacheMap != null && !TextUtils.isEmpty(uri)) {
            cacheMap.setPosition(uri, position);
        }
    }

    /**
     * Stops reporting the changes of the cache file's map, which stays registered for its save.
     */
    void closeCache(String filename) {
        // The filename must be non-null, and only the current file is affected. Detaching the
        // listener stops STATUS_CHANGE broadcasts and lastChangeTime stamps for this map, while
        // cacheMap itself stays in place so the getters still read it; with currentFile now "",
        // saveIfChanged no longer saves it.
        if (cacheMap != null && filename.equals(currentFile)) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
            currentFile = "";
        }
    }

    @Override
    public String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean downloadIfMissing(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public boolean deleteCache(String fromUri) {
        if (cacheMap == null || TextUtils.isEmpty(fromUri)) {
            return false;
        }
        if (ConnectivityUtil.isConnected()) {
            if (cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (!TextUtils.isEmpty(path)) {
                    File f = new File(path);
                    if (f.exists()) {
                        // Runs after the task ends: on success the entry is reset and DELETED is
                        // broadcast; on failure only an error broadcast is sent and the entry
                        // stays saved.
                        new FileDeleteTask(success -> {
                            if (success) {
                                cacheMap.setSaved(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                        return true;
                    } else {
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The pending check comes first, so a repeat request for a running download returns true
        // without touching the map, even when the map is null.
        if (isPending(fromUri)) return true;

        if (cacheMap == null || TextUtils.isEmpty(fromUri)) {
            return false;
        }
        // Without overwrite, a cached entry whose file still exists is marked READY and announced
        // with ALREADY_IN_CACHE instead of being downloaded. A cached entry whose file is gone
        // falls through to a new download.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            File f = new File(toPath);
            if (f.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.DownloadState.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("co.alberia.japantales.extra.FROM_URI", fromUri);
                broadcast.putExtra("co.alberia.japantales.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(broadcast);
                return true;
            }
        }
        // Offline requests return false and leave the entry's state unchanged.
        if (ConnectivityUtil.isConnected()) {
            // The item is QUEUED before the downloader starts, and the cache directory is created
            // if needed. TO_PATH is read after setTempPath, so it reflects the entry as just
            // updated.
            cacheMap.setStatus(fromUri, CacheItem.DownloadState.QUEUED);
            File f = new File(cacheMap.getDirectory());
            f.mkdirs();
            String tempname = cacheMap.createTempPath(fromUri);
            cacheMap.setTempPath(fromUri, tempname);

            Intent downloader = new Intent(this, FileDownloader.class);
            downloader.putExtra("co.alberia.japantales.extra.FROM_URI", fromUri);
            downloader.putExtra("co.alberia.japantales.extra.TO_PATH", cacheMap.getPath(fromUri));
            downloader.putExtra("co.alberia.japantales.extra.ACCEPT_HEADER", "audio/*");
            downloader.putExtra("co.alberia.japantales.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache file; the receivers compare it with
            // currentFile when the download reports back to decide whether it belongs to the
            // active map or must be forwarded to the updater.
            downloader.putExtra("co.alberia.japantales.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloader.putExtra("co.alberia.japantales.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloader.putExtra("co.alberia.japantales.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is told OVERWRITE false; the overwrite argument only decides whether
            // the cached-file shortcut above is skipped.
            downloader.putExtra("co.alberia.japantales.extra.OVERWRITE", false);
            ArrayList<String> blockedMimeTypes = new ArrayList<>();
            blockedMimeTypes.add("text/html");
            downloader.putStringArrayListExtra("co.alberia.japantales.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);

            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            // Only a download that is started raises the counter and enters the foreground.
            // Terminal broadcasts for pending uris lower it, and at zero the cache is saved and the
            // foreground notification is removed.
            activeDownloads++;
            // Each start reuses the same notification id, so repeated downloads update one
            // foreground notification, which PROGRESS broadcasts later refresh through
            // notificationManager.
            startForeground(R.id.audio_download_notification, notification);

            startService(downloader);

            // Added after the downloader starts; from here on repeat requests for this uri return
            // true at the top of startDownload.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    boolean isPending(String fromUri) {
        // Null-safe on both the set and the uri, since the set is null whenever no download is
        // pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    void setCurrentFile(String filename, boolean canMerge) {
        // Without a registered map for the filename, a fresh map replaces cacheMap, is registered
        // under the name and the file load is started; the loader receiver calls this again with
        // canMerge true when LOADED arrives for the current file. With a registered map, the
        // callbacks are attached to it and, when canMerge is true and it differs from cacheMap,
        // the current map's items are transferred into it before it becomes current.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.listener = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteCallback = mapDeleteCallback;
            map.listener = statusListener;
            if (canMerge && cacheMap != null && map != cacheMap) {
                map.transferFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    void loadFile(String filename) {
        // Ignores empty names and a name already loading. The loader runs as an ordinary started
        // service and learns the filename from its intent; a queued load of this same file is
        // cleared since it is now running.
        if (TextUtils.isEmpty(filename) || filename.equals(loadingFile)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("co.alberia.japantales.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);

        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The notification channel is created here on Android O and later, at low importance,
        // hidden on the lock screen and with badges, lights and vibration off, before any download
        // builds a notification on it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A static EMPTY map is replaced rather than given this service's listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        cacheMap.listener = statusListener;

        // Each receiver is created and registered only if not already present. The filters list
        // CATEGORY_DEFAULT because the broadcasts they match carry that category, and a local
        // broadcast matches only when each of its categories is in the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("co.alberia.japantales.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("co.alberia.japantales.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("co.alberia.japantales.FileDownloader.broadcast.PROGRESS");
            filter.addAction("co.alberia.japantales.FileDownloader.broadcast.CANCELLED");
            filter.addAction("co.alberia.japantales.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("co.alberia.japantales.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("co.alberia.japantales.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("co.alberia.japantales.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start empty once their receivers are registered, so
                // no earlier save or load blocks new ones.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("co.alberia.japantales.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("co.alberia.japantales.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("co.alberia.japantales.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("co.alberia.japantales.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("co.alberia.japantales.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("co.alberia.japantales.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("co.alberia.japantales.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, as the action is compared directly. Unknown
        // actions and SET_ITEM do nothing. START_NOT_STICKY tells the system not to recreate the
        // service with a null intent after it is killed.
        String action = intent.getAction();
        if (action.equals("co.alberia.japantales.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("co.alberia.japantales.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
            // A SAVE_CACHE or LOAD_CACHE request without a filename falls back to the current file
            // when one is set.
            if (TextUtils.isEmpty(filename) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("co.alberia.japantales.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the current map is saved unconditionally, under the
            // requested name.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("co.alberia.japantales.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
            if (TextUtils.isEmpty(filename) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("co.alberia.japantales.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("co.alberia.japantales.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("co.alberia.japantales.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("co.alberia.japantales.extra.AUTOPLAY", false);
            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("co.alberia.japantales.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayPendingIntent);
        } else if (action.equals("co.alberia.japantales.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results of loads and saves still running are no
        // longer handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap and currentFile are still set, since startSave needs both; the
        // map stays in the static registry after cacheMap is nulled below.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    void broadcastError() {
        // Sent without a message and with an empty FILE extra, for failures that do not name a
        // file.
        Intent broadcast = new Intent();
        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastErrorMessage(String file, String errorMessage) {
        // Carries a readable message and the uri or filename it concerns.
        Intent broadcast = new Intent();
        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("co.alberia.japantales.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        // Reports a finished download with its source uri and local path; DELETED below carries
        // the same pair.
        Intent broadcast = new Intent();
        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.FROM_URI", fromUri);
        broadcast.putExtra("co.alberia.japantales.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.FROM_URI", fromUri);
        broadcast.putExtra("co.alberia.japantales.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastLoaded(String filename) {
        // LOADED and CANCELLED carry only the cache filename.
        Intent broadcast = new Intent();
        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("co.alberia.japantales.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles only results whose filename equals savingFile, so results for other names are
         * ignored. Each of the three outcomes clears savingFile and then starts a queued load;
         * only SAVED moves lastSaveTime and rebroadcasts SAVED, while CANCELLED and ERROR are
         * relayed as CANCELLED and a plain error.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("co.alberia.japantales.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Marks the cache clean up to the start of the save. Changes made while the
                    // save was running stay unsaved for the next save.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("co.alberia.japantales.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("co.alberia.japantales.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("co.alberia.japantales.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED works in two modes. With MERGE_AND_DELETE and a file other than the current one,
         * the file's registered map absorbs the current map's items and becomes current, the
         * source file is deleted, marked not found and dropped from the registry. Without it, only
         * a load of the current file is adopted through setCurrentFile. A plain LOADED for another
         * file is ignored and leaves loadingFile set.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("co.alberia.japantales.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("co.alberia.japantales.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newMap = getCache(filename);
                            if (newMap != null) {
                                newMap.deleteCallback = mapDeleteCallback;
                                newMap.listener = statusListener;
                                // The current map's items go into the loaded map, and the merged
                                // map is then what the service saves.
                                if (newMap != cacheMap) {
                                    if (cacheMap != null) {
                                        newMap.transferFrom(cacheMap);
                                    }
                                }
                                cacheMap = newMap;
                                // Re-registers the merged map under the current file's name; with
                                // currentFile "" registerCache ignores it.
                                registerCache(currentFile, cacheMap);

                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; markNotFound then makes
                                    // isNotFound report true for this filename.
                                    new FileDeleteTask(isSuccess -> { }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (audioCaches != null) {
                                    audioCaches.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // The adopted map counts as changed, so the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("co.alberia.japantales.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("co.alberia.japantales.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
                // A missing merge source is only recorded as not found; a missing file for the
                // load in flight is reported as a plain error and frees loadingFile.
                boolean mergeAndDelete = intent.getBooleanExtra("co.alberia.japantales.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("co.alberia.japantales.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("co.alberia.japantales.extra.FILENAME");
                // Errors in merge loads are ignored; other errors count only for the load in
                // flight.
                boolean mergeAndDelete = intent.getBooleanExtra("co.alberia.japantales.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Follows AudioCacheUpdater, which records downloads for cache files other than the
         * current one. On SAVED the autoplay intent is fired if requested and DOWNLOADED is
         * broadcast; a pending key also leaves the pending set and lowers activeDownloads.
         * CANCELLED and ERROR only clear pending keys and lower the counter, with no broadcast.
         */
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("co.alberia.japantales.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("co.alberia.japantales.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("co.alberia.japantales.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("co.alberia.japantales.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("co.alberia.japantales.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                // A cancelled pending intent is skipped silently.
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The counter is clamped at zero; reaching it saves the current map if it
                        // changed and removes the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("co.alberia.japantales.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "co.alberia.japantales.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("co.alberia.japantales.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A download counts as active when it was tagged with the current cache file. Each branch
         * acts only when it is active or the current map tracks the uri; the actions are
         * exclusive, so at most one branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("co.alberia.japantales.extra.AUDIO_CACHE_FILENAME");
            boolean active = filename != null && filename.equals(currentFile);

            if ("co.alberia.japantales.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("co.alberia.japantales.extra.TO_PATH");
                        // Adds the uri to the pending set without raising activeDownloads.
                        // Example: with the counter at 0, this adds the uri, DOWNLOADED then
                        // lowers the counter to -1, which is clamped to 0, saves the map if
                        // changed and stops the foreground.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADING);

                        addPendingDownload(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("co.alberia.japantales.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("co.alberia.japantales.extra.FROM_URI", fromUri);
                        broadcast.putExtra("co.alberia.japantales.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("co.alberia.japantales.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("co.alberia.japantales.extra.TO_PATH");
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("co.alberia.japantales.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("co.alberia.japantales.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }

                        // Read before the uri leaves the pending set, since isPending is false
                        // after the removal below.
                        boolean activeDownload = active || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (activeDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file go to AudioCacheUpdater even when
                    // the current map also tracks the uri and was updated above. All of the
                    // downloader's extras are copied, then the filename, key and path are set
                    // explicitly.
                    if (!active) {
                        // Download belongs to another cache file: let the updater record it there
                        final String toPath = intent.getStringExtra("co.alberia.japantales.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("co.alberia.japantales.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("co.alberia.japantales.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("co.alberia.japantales.extra.KEY", fromUri);
                            updateIntent.putExtra("co.alberia.japantales.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("co.alberia.japantales.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.isTracked(fromUri)) {
                        long downloaded = intent.getLongExtra("co.alberia.japantales.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("co.alberia.japantales.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("co.alberia.japantales.extra.TO_PATH");

                        String filedisplay = "";
                        if (toPath != null) {
                            // Shows only the last path segment, split on '/' or, when none is
                            // present, on '\\'; for example "/data/audio/a.mp3" becomes "a.mp3",
                            // and a path with no separator is shown whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                filedisplay = toPath.substring(slash + 1);
                            } else {
                                filedisplay = toPath;
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filedisplay)
                                .setProgress((int) total, (int) downloaded, false)
                                .build();
                        // Uses the foreground notification's id, so the progress replaces the
                        // notification startDownload posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("co.alberia.japantales.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.isTracked(fromUri)) {
                        // The item is marked CANCELLED without a broadcast; an active or pending
                        // download is removed from the set and lowers the counter.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.CANCELLED);
                        if (active || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("co.alberia.japantales.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("co.alberia.japantales.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.isTracked(fromUri)) {
                        // The item is marked ERROR, and the downloader's message is relayed when
                        // present, otherwise a plain error is sent, before the counter is lowered
                        // as for a cancel.
                        cacheMap.setStatus(fromUri, CacheItem.DownloadState.ERROR);

                        String errorMessage = intent.getStringExtra("co.alberia.japantales.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (active || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
