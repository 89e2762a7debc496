package co.alberia.japantales;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the tales' web and radio server, which is not to be had here: a small HTTP server
 * on this machine. It serves the WAV tracks of its media folder under /tales/, streams one of them
 * looped, in real time, to each listener of /live (announcing the station's name in icy-name), and
 * serves the Shoutcast-style status page /7.html (current listeners, status, peak, max and unique
 * listeners, bitrate, song) counted from its own live connections.
 *
 * Settings, as system properties: station.port (8765, the port the app's tracks name),
 * station.media (stubs/server/media), station.max (32 listeners), station.rate (bytes a second
 * for on-demand tracks, 32768).
 *
 * Run it alone with: java stubs/server/co/alberia/japantales/StationServer.java
 */
public final class StationServer {

    static final String STATION_NAME = "Japan Tales Radio";
    private static final String LIVE_TRACK = "kaguya.wav";
    private static final int HEADER = 44;

    private final HttpServer server;
    private final ExecutorService threads;
    private final File media;
    private final int maxListeners;
    private final int rate;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Map<String, AtomicInteger> listenersByAddress = new ConcurrentHashMap<>();

    private StationServer(int port, File media, int maxListeners, int rate) throws IOException {
        this.media = media;
        this.maxListeners = maxListeners;
        this.rate = rate;
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("localhost", port), 16);
        server.setExecutor(threads);
        server.createContext("/tales/", this::serveTrack);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    /** Starts a server with the settings. */
    public static StationServer start() throws IOException {
        return new StationServer(Integer.getInteger("station.port", 8765),
                new File(System.getProperty("station.media", "stubs/server/media")),
                Integer.getInteger("station.max", 32), Integer.getInteger("station.rate", 32768));
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Station on http://localhost:" + Integer.getInteger("station.port", 8765) + "/");
        Thread.currentThread().join();
    }

    private File track(String name) {
        File file = new File(media, name);
        return (name.endsWith(".wav") && file.isFile() && file.getParentFile().equals(media)) ? file : null;
    }

    /** An on-demand track, sent at the set rate. */
    private void serveTrack(HttpExchange exchange) throws IOException {
        File file = track(exchange.getRequestURI().getPath().substring("/tales/".length()));
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[Math.max(rate / 10, 1)];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            exchange.close();
        }
    }

    /** The live stream: the live track's header, then its samples over and over, in real time. */
    private void serveLive(HttpExchange exchange) throws IOException {
        byte[] wav = Files.readAllBytes(new File(media, LIVE_TRACK).toPath());
        int byteRate = littleEndian(wav, 28);
        if (listeners.get() >= maxListeners) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        listenersByAddress.computeIfAbsent(address, a -> new AtomicInteger()).incrementAndGet();
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", STATION_NAME);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            // A stream has no length: its header says so with all ones.
            byte[] header = Arrays.copyOf(wav, HEADER);
            Arrays.fill(header, 4, 8, (byte) 0xff);
            Arrays.fill(header, 40, 44, (byte) 0xff);
            out.write(header);
            int step = Math.max(byteRate / 10, 1);
            for (int at = HEADER; ; at = (at + step >= wav.length) ? HEADER : at + step) {
                out.write(wav, at, Math.min(step, wav.length - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the station stops
        } finally {
            listeners.decrementAndGet();
            if (listenersByAddress.get(address).decrementAndGet() == 0) {
                listenersByAddress.remove(address);
            }
            exchange.close();
        }
    }

    /** The status page of a Shoutcast server: listeners, status, peak, max, unique, bitrate, song. */
    private void serveStatus(HttpExchange exchange) throws IOException {
        File live = new File(media, LIVE_TRACK);
        int online = live.isFile() ? 1 : 0;
        int bitrate = 0;
        if (online == 1) {
            byte[] header = new byte[HEADER];
            try (InputStream in = Files.newInputStream(live.toPath())) {
                bitrate = (in.read(header) == HEADER) ? littleEndian(header, 28) * 8 / 1000 : 0;
            }
        }
        String body = "<html><body>" + listeners.get() + "," + online + "," + peak.get() + "," + maxListeners + ","
                + listenersByAddress.size() + "," + bitrate + "," + LIVE_TRACK.replace(".wav", "") + "</body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
