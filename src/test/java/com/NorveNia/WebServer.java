package com.NorveNia;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The outside servers on this machine: answers each path it was given on 127.0.0.1. As the JVM's
 * HTTP proxy it answers for any host the app names, so resource URLs reach it unchanged.
 */
class WebServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();

    WebServer() throws IOException {
        // Port 0 lets the system pick a free port; url() and asProxy() read the chosen one back
        // from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            // A path never registered gets a 404 with an empty body.
            byte[] body = page == null ? new byte[0] : (byte[]) page[2];
            if (page != null) {
                exchange.getResponseHeaders().set("Content-Type", (String) page[1]);
            }
            // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body
            // instead.
            exchange.sendResponseHeaders(page == null ? 404 : (Integer) page[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow page sends its first half, then the rest a second later.
                int half = page != null && page.length > 3 ? body.length / 2 : body.length;
                out.write(body, 0, half);
                // Flushing pushes the first half to the client before the pause.
                out.flush();
                if (half < body.length) {
                    sleep(1000);
                    out.write(body, half, body.length - half);
                }
            }
        });
        server.start();
    }

    WebServer serve(String path, int status, String contentType, byte[] body) {
        // A later call for the same path replaces the earlier page.
        pages.put(path, new Object[] {status, contentType, body});
        return this;
    }

    WebServer serveSlowly(String path, String contentType, byte[] body) {
        pages.put(path, new Object[] {200, contentType, body, true});
        return this;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The flag is restored, and the rest of the body is still written.
            Thread.currentThread().interrupt();
        }
    }

    WebServer serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Serves the outside servers that the app's playlists name: remote playlists, their tracks
     * (a bundled tone stands in for each) and the live streams' status pages.
     */
    WebServer outsideWorld() throws IOException {
        // The path is resolved against the working directory.
        byte[] tone = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                "src/main/assets/Audio110183/playlist_1/evening_tone.wav"));
        serve("/playlists/night.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:1,Owl\n"
                + "http://audio.norvenia.example/tracks/owl.wav\n#EXTINF:1,Nightjar\n/tracks/nightjar.wav\n");
        serve("/tracks/owl.wav", 200, "audio/x-wav", tone);
        serve("/tracks/nightjar.wav", 200, "audio/x-wav", tone);
        serve("/7.html", "text/html", "<html><body>12,1,30,100,25,128,Night Owls - Late Show</body></html>");
        return asProxy();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Routes the app's plain HTTP requests, whatever their host, to this server. */
    WebServer asProxy() {
        // These properties are JVM-wide and cover only plain http, so close() must clear them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
