package com.mivorio.dev603083.app925372;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * The web of the screens' example hosts, served on 127.0.0.1 as the HTTP proxy the app's
 * connections go through: a podcast feed for each feed.xml, a Shoutcast status page for 7.html,
 * and audio bytes for anything else.
 */
final class LocalWeb implements AutoCloseable {
    static final String STATUS_PAGE = "<html><body>12,1,40,100,25,128,Morning Show</body></html>";
    static final int AUDIO_BYTES = 64 * 1024;

    private final HttpServer server;

    LocalWeb() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith("/feed.xml")) {
            String folder = path.substring(0, path.length() - "feed.xml".length());
            body = ("<rss version=\"2.0\"><channel><title>Mivorio Podcast</title>"
                    + episode(folder, 1) + episode(folder, 2) + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
        } else if (path.endsWith("/7.html")) {
            body = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
        } else {
            body = new byte[AUDIO_BYTES];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String episode(String folder, int n) {
        return "<item><title>Episode " + n + "</title><description>Show notes " + n + "</description>"
                + "<enclosure url=\"http://media.example.com" + folder + "episode" + n
                + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
