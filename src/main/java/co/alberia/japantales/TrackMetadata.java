package co.alberia.japantales;

/**
 * What a track's tags or its stream's server tell about it.
 */
class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    String stationName = "";
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;

    String artist;
    String album;
    String year;

    /** The one instance that stands for no metadata. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getStationName() {
        return stationName;
    }
}
