package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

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
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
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
        task.execute(new String[] {url});
        task.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void liveTaskReadsTheFiguresAndSongTitleOfTheStreamsStatusPage() throws Exception {
        HttpServer server = statusServer("<html><body>12,1,30,100,9,128,Band - Song, live</body></html>");
        try {
            runLiveTask("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        } finally {
            server.stop(0);
        }
        assertEquals(1, heard.size());
        StreamMetadata metadata = (StreamMetadata) heard.get(0);
        assertEquals("Band - Song, live", metadata.getSongTitle());
        assertEquals("12 1 30 100 9 128", metadata.currentListeners + " " + metadata.online + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners
                + " " + metadata.bitrate);
    }

    @Test
    public void liveTaskReportsAPageThatIsNotAStatusPageAndAServerThatIsGone() throws Exception {
        HttpServer server = statusServer("<html><body>Not here</body></html>");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        try {
            runLiveTask(url);
        } finally {
            server.stop(0);
        }
        runLiveTask(url);
        assertEquals(4, heard.size());
        assertEquals(url + " -1", heard.get(0));
        assertSame(StreamMetadata.empty(), heard.get(1));
        assertEquals(url + " -3", heard.get(2));
        assertSame(StreamMetadata.empty(), heard.get(3));
    }

    @Test
    public void assetTaskReadsTheTagsOfABundledClip() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/a491209_morning.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Clip one");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Clips");
        final TrackInfo[] loaded = new TrackInfo[1];
        AssetInfoTask task = new AssetInfoTask(new InfoCallback() {
            @Override
            public void onInfoLoaded(TrackInfo info) {
                loaded[0] = info;
            }
        });
        task.execute(new AssetFileDescriptor[] {afd});
        task.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Clip one / Sox / Clips", loaded[0].title + " / " + loaded[0].artist + " / " + loaded[0].album);
        assertNull(loaded[0].year);
    }
}
