/*
 * Runs LiveTrackInfoTask against a local HTTP server that handles only /7.html, first while the
 * server is up and then after it has stopped, and records what the task passes to its callback. In
 * each run the test expects onError with the url and a code, followed by StreamMetadata.empty()
 * through onTrackInfoLoaded. get() waits for the background work, and idling the main looper then
 * runs the callbacks.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /** What the live task told its callback, in order. */
    final List<Object> heard = new ArrayList<>();

    /** A Shoutcast server whose status page 7.html has the given body. */
    private static HttpServer statusServer(final String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html has a handler; a request for any other path gets the JDK server's 404.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the response stream in try-with-resources ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private void runLiveTask(String url) throws Exception {
        LiveTrackInfoTask task = new LiveTrackInfoTask(new LiveTrackInfoTask.ResultCallback() {
            @Override
            public void onTrackInfoLoaded(StreamMetadata metadata) {
                heard.add(metadata);
            }

            @Override
            public void onError(String html, int code) {
                heard.add(html + " " + code);
            }
        });
        // The task takes its url as the single element of its varargs array.
        task.execute(new String[] {url});
        // get() blocks until the background work is done; the result callbacks are posted to the
        // main looper, which the next line idles so they run before this method returns.
        task.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveTaskReportsAPageThatIsNotAStatusPageAndAServerThatIsGone() throws Exception {
        HttpServer server = statusServer("<html><body>Not here</body></html>");
        // The task is given the /live path on the server's port, not the status page itself.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            runLiveTask(url);
        } finally {
            server.stop(0);
        }
        // The server is stopped now, so this run cannot connect, and the test expects code -3
        // instead of the -1 from the first run.
        runLiveTask(url);
        assertEquals(4, heard.size());
        assertEquals(url + " -1", heard.get(0));
        // assertSame shows the task hands over the shared empty() instance after each error rather
        // than a new object.
        assertSame(StreamMetadata.empty(), heard.get(1));
        assertEquals(url + " -3", heard.get(2));
        assertSame(StreamMetadata.empty(), heard.get(3));
    }
}
