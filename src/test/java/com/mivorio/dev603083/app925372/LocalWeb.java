/*
 * Runs a loopback HTTP server and makes it the JVM's HTTP proxy, so every http request is answered
 * here whatever host it names. The path alone chooses the answer: a generated RSS feed, a fixed
 * status page, or zero-filled audio. Tests can hold audio answers halfway with holdAudio and let
 * them finish with releaseAudio, and close undoes the proxy settings.
 */
package com.mivorio.dev603083.app925372;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The web of the screens' example hosts, served on 127.0.0.1 as the HTTP proxy the app's
 * connections go through: a podcast feed for each feed.xml, a Shoutcast status page for 7.html,
 * and audio bytes for anything else.
 */
final class LocalWeb implements AutoCloseable {
    static final String STATUS_PAGE = "<html><body>12,1,40,100,25,128,Morning Show</body></html>";
    /**
     * Audio bodies are 65536 zero bytes; this length is also how serve recognises an audio answer
     * to gate.
     */
    static final int AUDIO_BYTES = 64 * 1024;

    private final HttpServer server;
    /** How many episodes each feed has. */
    volatile int episodes = 2;
    /** While set, audio answers stop halfway until it is counted down. */
    private volatile CountDownLatch audioGate;

    LocalWeb() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so an answer held at the gate does not
        // block other requests.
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
            StringBuilder feed = new StringBuilder("<rss version=\"2.0\"><channel><title>Mivorio Podcast</title>");
            for (int n = 1; n <= episodes; n++) {
                feed.append(episode(folder, n));
            }
            body = feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
        } else if (path.endsWith("/7.html")) {
            body = STATUS_PAGE.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
        } else {
            body = new byte[AUDIO_BYTES];
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        }
        // The length is declared up front, so a held answer looks to the client like a stalled
        // download, not a finished one.
        exchange.sendResponseHeaders(200, body.length);
        // The volatile field is read once, so a releaseAudio that clears it mid-answer cannot
        // change which branch this answer takes.
        CountDownLatch gate = audioGate;
        if (gate != null && body.length == AUDIO_BYTES) {
            // Sends the first 32768 bytes and flushes them so the client receives them before the
            // wait.
            exchange.getResponseBody().write(body, 0, body.length / 2);
            exchange.getResponseBody().flush();
            try {
                // Waits at most five seconds, then sends the rest whether or not the gate was
                // opened.
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
        } else {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /** Audio answers stop halfway from now on, until {@link #releaseAudio}. */
    void holdAudio() {
        audioGate = new CountDownLatch(1);
    }

    void releaseAudio() {
        // Frees every answer waiting on this latch, then clears the field so later answers are
        // sent whole. Needs a prior holdAudio.
        audioGate.countDown();
        audioGate = null;
    }

    private static String episode(String folder, int n) {
        return "<item><title>Episode " + n + "</title><description>Show notes " + n + "</description>"
                + "<enclosure url=\"http://media.example.com" + folder + "episode" + n
                + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    @Override
    public void close() {
        // Clears the proxy so later connections in the same JVM no longer route to the stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
