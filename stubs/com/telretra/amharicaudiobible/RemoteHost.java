package com.telretra.amharicaudiobible;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts of the sample data (the podcast feed, the remote audio files and
 * the live stream), which can't be had here. It serves the files of stubs/host on localhost:PORT,
 * the address that the track arrays name. /stream is a live stream: the file "stream" of that
 * folder, played over and over around the clock since start() at its own bitrate; each listener
 * gets at most STREAM_SECONDS of it. /7.html is the stream's status page, in the form of a
 * SHOUTcast server's, computed from what the stream serves.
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
    private final List<InetAddress> listeners = new ArrayList<>();
    private final long startTime = System.currentTimeMillis();
    private int peakListeners;
    private byte[] song;
    private String songTitle = "";
    private int bitrate;

    private RemoteHost(HttpServer server) {
        this.server = server;
    }

    /** Serves the files of the given folder until stop() is called. */
    public static RemoteHost start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        RemoteHost host = new RemoteHost(server);
        File stream = new File(folder, "stream");
        if (stream.isFile()) {
            host.load(Files.readAllBytes(stream.toPath()));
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

    /** Takes the song's title from its ID3v2 TIT2 frame and its bitrate from its first frame. */
    private void load(byte[] data) {
        int i = 0;
        if (data.length > 10 && new String(data, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3")) {
            int end = 10 + ((data[6] & 0x7F) << 21 | (data[7] & 0x7F) << 14 | (data[8] & 0x7F) << 7 | data[9] & 0x7F);
            for (i = 10; i + 10 < end && data[i] != 0; i += 10 + ByteBuffer.wrap(data, i + 4, 4).getInt()) {
                if (new String(data, i, 4, StandardCharsets.ISO_8859_1).equals("TIT2")) {
                    int size = ByteBuffer.wrap(data, i + 4, 4).getInt() - 1;
                    songTitle = new String(data, i + 11, size,
                            data[i + 10] == 1 ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1).trim();
                }
            }
            i = end;
        }
        // A frame header: 11 sync bits, the version, layer III, then the bitrate index.
        for (; i + 2 < data.length && bitrate == 0; i++) {
            int index = (data[i + 2] & 0xF0) >> 4;
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE6) == 0xE2 && index < 15) {
                bitrate = BITRATES[(data[i + 1] & 0x18) == 0x18 ? 0 : 1][index];
            }
        }
        if (bitrate > 0) {
            song = data;
        }
    }

    /** The byte of the song that the clock has reached. */
    private int position() {
        long length = song.length * 8L / bitrate;
        return (int) ((System.currentTimeMillis() - startTime) % length * bitrate / 8);
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (song == null || listeners.size() >= MAX_LISTENERS) {
                exchange.sendResponseHeaders(song == null ? 404 : 503, -1);
                exchange.close();
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            // A tenth of a second of what is on the air at a time, so the stream keeps time.
            long end = System.currentTimeMillis() + STREAM_SECONDS * 1000L;
            while (System.currentTimeMillis() < end) {
                int offset = position();
                out.write(song, offset, Math.min(bitrate * 125 / 10, song.length - offset));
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
            body = listeners.size() + "," + (song != null ? 1 : 0) + "," + peakListeners + ","
                    + MAX_LISTENERS + "," + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
        }
        byte[] page = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}
