/*
 * Runs in the background with one stream URL. It fetches the status page at /7.html on the
 * stream's own host and port, then opens the stream itself for its station name. The page's tags
 * are stripped and its comma-separated fields parsed into a StreamMetadata. On failure the task
 * keeps an error code and returns null. path and errorCode are written in doInBackground and read
 * in onPostExecute on the main thread, which passes the outcome to the callback.
 */
package co.alberia.japantales;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast-style status page (7.html: current listeners, status, peak,
 * max and unique listeners, bitrate, song) and the station name the stream announces.
 */
class StreamMetadataLoadTask extends MetadataLoadTask<String> {

    interface Callback {

        void onTrackInfoResult(StreamMetadata metadata);

        /** Reports the stream whose status page failed: -1 unreachable, -3 unreadable. */
        void onPathResult(String path, int errorCode);
    }

    private final Callback callback;
    private String path;
    private int errorCode;

    StreamMetadataLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        path = params[0];
        String page;
        try {
            URL stream = new URL(path);
            page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        // The limit of 7 keeps everything after the sixth comma, song titles with commas included,
        // in the last field; only the first six are parsed. Example: "<body>3,1,10,100,8,128,Song,
        // Part 2</body>" gives current 3, online 1, peak 10, max 100, unique 8, bitrate 128.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            errorCode = -3;
            return null;
        }
        metadata.stationName = readStationName();
        return metadata;
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Shoutcast servers give the status page to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The icy-name the stream sends before its audio, or an empty name. */
    private String readStationName() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
            // Asks for the icy headers. Only the response headers are read, and the connection is
            // dropped without reading the audio body.
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                String name = connection.getHeaderField("icy-name");
                return (name != null) ? name : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A failed connection still yields the metadata, just with an empty station name.
            return "";
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onPathResult(path, errorCode);
        }
        callback.onTrackInfoResult((StreamMetadata) metadata);
    }
}
