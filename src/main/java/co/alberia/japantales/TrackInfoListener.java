package co.alberia.japantales;

interface TrackInfoListener {

    /** Called with the track's tags, or null when they could not be read. */
    void onTrackInfoLoaded(TrackMetadata metadata);
}
