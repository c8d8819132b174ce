package com.telretra.amharicaudiobible;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts of the sample data (the podcast feed, the remote audio files and
 * the live stream), which can't be had here. It serves the files of stubs/host on localhost:PORT,
 * the address that the track arrays name, and a live stream on /stream: the .mp3 files of
 * stubs/host/stream played in turn, around the clock since start(), at their own bitrate; each
 * listener gets at most STREAM_SECONDS of it. /7.html is the stream's status page, in the form
 * of a SHOUTcast server's, computed from what the stream serves.
 */
public class RemoteHost {

    public static final int PORT = 18089;
    static final int MAX_LISTENERS = 32;
    static final int STREAM_SECONDS = 300;

    /** MPEG-1 and MPEG-2/2.5 layer III bitrates (kbps) by the frame header's bitrate index. */
    private static final int[][] BITRATES = {
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Song> songs = new ArrayList<>();
    private final List<InetAddress> listeners = new ArrayList<>();
    private final long startTime = System.currentTimeMillis();
    private int peakListeners;

    /** A file of the stream, with its tag title (or file name) and bitrate. */
    private static class Song {
        byte[] data;
        String title;
        int bitrate;
    }

    private RemoteHost(HttpServer server) {
        this.server = server;
    }

    /** Serves the files of the given folder until stop() is called. */
    public static RemoteHost start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        RemoteHost host = new RemoteHost(server);
        File[] files = new File(folder, "stream").listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                host.addSong(file);
            }
        }
        server.createContext("/", exchange -> serveFile(exchange, folder));
        server.createContext("/stream", host::serveStream);
        server.createContext("/7.html", host::serveStatus);
        server.setExecutor(host.executor);
        server.start();
        return host;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void serveFile(HttpExchange exchange, File folder) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html" : "audio/mpeg");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void addSong(File file) throws IOException {
        Song song = new Song();
        song.data = Files.readAllBytes(file.toPath());
        int n = song.data.length;
        // An ID3v1 tag (the last 128 bytes, "TAG" then a 30-byte title) names the song.
        boolean tagged = n >= 128 && new String(song.data, n - 128, 3, StandardCharsets.ISO_8859_1).equals("TAG");
        song.title = tagged ? new String(song.data, n - 125, 30, StandardCharsets.ISO_8859_1).trim()
                : file.getName().replaceFirst("\\.mp3$", "");
        // The first frame header: 11 sync bits, version, layer III, then the bitrate index.
        for (int i = 0; i + 2 < n && song.bitrate == 0; i++) {
            int b1 = song.data[i + 1] & 0xFF;
            int index = (song.data[i + 2] & 0xF0) >> 4;
            if ((song.data[i] & 0xFF) == 0xFF && (b1 & 0xE6) == 0xE2 && index < 15) {
                song.bitrate = BITRATES[(b1 & 0x18) == 0x18 ? 0 : 1][index];
            }
        }
        if (song.bitrate > 0) {
            songs.add(song);
        }
    }

    /** The song being played now and the byte offset in it that the clock has reached. */
    private Map.Entry<Song, Integer> nowPlaying() {
        long total = 0;
        for (Song song : songs) {
            total += song.data.length * 8L / song.bitrate;
        }
        long millis = (System.currentTimeMillis() - startTime) % total;
        for (Song song : songs) {
            long length = song.data.length * 8L / song.bitrate;
            if (millis < length) {
                return new AbstractMap.SimpleEntry<>(song, (int) (millis * song.bitrate / 8));
            }
            millis -= length;
        }
        return new AbstractMap.SimpleEntry<>(songs.get(0), 0);
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (songs.isEmpty() || listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(songs.isEmpty() ? 404 : 503, -1);
                exchange.close();
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of the song on the air at a time, so the stream keeps time.
            long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
            while (System.currentTimeMillis() < end) {
                Map.Entry<Song, Integer> now = nowPlaying();
                Song song = now.getKey();
                int offset = now.getValue();
                out.write(song.data, offset, Math.min(song.bitrate * 125 / 10, song.data.length - offset));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener has gone, or the host stops.
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
            exchange.close();
        }
    }

    /**
     * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,
     * songTitle"; the status is 1 while there is a song to play.
     */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            Song song = songs.isEmpty() ? null : nowPlaying().getKey();
            Set<InetAddress> unique = new HashSet<>(listeners);
            body = listeners.size() + "," + (song != null ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + unique.size() + "," + (song != null ? song.bitrate : 0)
                    + "," + (song != null ? song.title : "");
        }
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}
