package co.alberia.japantales;

/** Metadata read from a live stream's server. */
class StreamMetadata extends TrackMetadata {
}
