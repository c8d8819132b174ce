package com.telretra.amharicaudiobible;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the remote hosts of the sample data (the podcast feed and the remote audio
 * files), which can't be had here. It serves the files of stubs/host on localhost:PORT, the
 * address that the track arrays name.
 */
public class RemoteHost {

    public static final int PORT = 18089;

    private final HttpServer server;

    private RemoteHost(HttpServer server) {
        this.server = server;
    }

    /** Serves the files of the given folder until stop() is called. */
    public static RemoteHost start(File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> serveFile(exchange, folder));
        server.start();
        return new RemoteHost(server);
    }

    public void stop() {
        server.stop(0);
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
}
