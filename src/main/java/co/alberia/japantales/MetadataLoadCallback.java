/*
 * Receives a metadata load's result, error message or failure.
 */
package co.alberia.japantales;

interface MetadataLoadCallback {

    void onLoadComplete(TrackMetadata metadata);

    void onLoadError(String error);

    void onLoadFail();
}
