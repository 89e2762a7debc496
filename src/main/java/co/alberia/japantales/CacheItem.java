package co.alberia.japantales;

/** What the audio cache knows of one track. */
class CacheItem {

    enum DownloadState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /** Where the downloaded copy is kept. */
    String path = "";
    String tempPath = "";
    DownloadState state = DownloadState.NONE;
    /** True while the downloaded copy is on storage. */
    boolean saved;
    int progress;
    /** The playback position to resume from, in milliseconds. */
    int position;

    static CacheItem empty() {
        return EMPTY;
    }
}
