/*
 * Drives AudioCacheService through Robolectric against an HTTP server on the loopback address that
 * serves a 3000-byte audio body at /song.mp3 and an HTML page at /page.mp3. setUp starts the cache
 * service without an intent and records every cache broadcast; tests then call its methods or
 * onStartCommand directly. Robolectric only records service starts, so the helper services the
 * cache asks for (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) run only
 * when runNext pulls their start intent and builds them from it. await polls a condition while
 * idling the main looper, which is what delivers the posted broadcasts; tearDown destroys every
 * service started and stops the server.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** The cache service with its downloader, loader, saver and updater, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action, broadcast and extra name used here, e.g. P +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev603083.app925372.";
    /**
     * Body of /song.mp3, filled below with (byte) i, so SONG[256] is 0 again; a copy that drops or
     * shifts bytes fails assertArrayEquals.
     */
    private static final byte[] SONG = new byte[3000];

    static {
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller built by start, for tearDown to destroy; setUp's cache service is always
     * index 0, which the restarting tests remove first.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Each received broadcast in arrival order; received() filters them by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Written on a server pool thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, read back into base; backlog 0 asks for the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Requests are handled on pool threads while the test thread sits in await.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of 3000 gives the client a Content-Length to read against.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // A non-audio type on an .mp3 path; refusedPageIsAnError expects the ERROR broadcast
            // to name text/html.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 6 is the length of "<html>".
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // An intent carrying a category matches only a filter that lists it, so without this the
        // CATEGORY_DEFAULT broadcasts would not arrive.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // No intent, so only onCreate runs; each test starts its own work.
        cache = start(AudioCacheService.class, null);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services)
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * With an intent the service also gets onStartCommand (flags 0, start id 1), as after
     * startService; without one it is only created.
     */
    private <T extends Service> T start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        services.add(controller);
        if (intent != null)
            controller.startCommand(0, 1);
        return controller.get();
    }

    /** The next start of the named service, waited for; earlier starts of others are dropped. */
    private Intent nextStart(String className) throws InterruptedException {
        // One-element array so the lambda can hand the matched intent back.
        Intent[] found = new Intent[1];
        await(() -> {
            // getNextStartedService removes each start it returns, so starts of other classes
            // passed over here are gone for later calls.
            while ((found[0] = shadowOf(app).getNextStartedService()) != null) {
                if (found[0].getComponent().getClassName().equals(className))
                    return true;
            }
            return false;
        });
        return found[0];
    }

    private <T extends Service> T runNext(Class<T> cls) throws InterruptedException {
        return start(cls, nextStart(cls.getName()));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms for up to 10 s, idling the main looper each round so broadcasts and
        // handler posts from worker threads are delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The STATUS extra of each STATUS_CHANGE broadcast received, or the FILE extra of others. */
    private List<String> received(String action) {
        // E.g. "AudioCache.broadcast.STATUS_CHANGE" reads extra.STATUS, while
        // "AudioCache.broadcast.ERROR" reads extra.FILE.
        String extra = P + (action.endsWith("STATUS_CHANGE") ? "extra.STATUS" : "extra.FILE");
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action))
                values.add(intent.getStringExtra(extra));
        }
        return values;
    }

    private Intent cacheIntent(String action, String url) {
        // An explicit intent to the cache service with the action P + "AudioCache.action." +
        // action and the URL in extra.FROM_URI.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
    }

    @Test
    public void downloadLandsInTheCacheThenIsFoundThereAndDeleted() throws Exception {
        String url = base + "/song.mp3";
        cache.switchFile("main.dat");
        // A component named Player, wrapped below in a service PendingIntent; its start after the
        // download shows autoplay fired.
        Intent play = new Intent().setComponent(new ComponentName(app, "Player"));
        cache.onStartCommand(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)), 0, 2);
        // The cache only asked for FileDownloader; this runs it.
        runNext(FileDownloader.class);
        await(() -> !received("AudioCache.broadcast.DOWNLOADED").isEmpty());

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("AudioCache.broadcast.STATUS_CHANGE"));
        assertEquals("audio/*", acceptHeader);
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.available);
        // Downloads land in the audio folder of the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), new File(item.path).getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.resolveCachePath(item.path)).toPath()));
        assertNotNull(nextStart("Player"));
        // Finishing a download queues a save of the current cache file, main.dat.
        assertEquals("main.dat", nextStart(AudioCacheSaver.class.getName()).getStringExtra(P + "extra.FILENAME"));

        // A URL already cached returns true without queueing and sends ALREADY_IN_CACHE once the
        // looper runs.
        assertTrue(cache.download(url, false, false, null));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        // An empty URL is refused.
        assertFalse(cache.download("", false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(cacheIntent("DELETE", url), 0, 3);
        await(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(new File(item.path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void refusedPageIsAnError() throws Exception {
        String page = base + "/page.mp3";
        cache.download(page, false, false, null);
        runNext(FileDownloader.class);
        await(() -> cache.getCacheItem(page).state == CacheItem.CacheState.ERROR);
        assertTrue(received("AudioCache.broadcast.ERROR").get(0).contains("text/html"));
    }

    @Test
    public void savedFileLoadsBackAndMergedFileIsFoldedInAndDeleted() throws Exception {
        cache.switchFile("saved.dat");
        cache.setStatus("a", CacheItem.CacheState.QUEUED);
        cache.setProgress("a", 1234);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        runNext(AudioCacheSaver.class);
        await(() -> received("AudioCache.broadcast.SAVED").size() == 1);

        AudioCacheMap old = new AudioCacheMap();
        old.setPath("b", "/music/b.mp3");
        old.setAvailable("b", true);
        old.save(app, "old.dat", new CancelState());

        // Destroys setUp's service so the values below must come back from saved.dat, not from
        // memory.
        services.remove(0).destroy();
        AudioCacheService.registerCache("saved.dat", null);
        cache = start(AudioCacheService.class, null);
        cache.switchFile("saved.dat");
        // Switching to an existing file queues a loader.
        runNext(AudioCacheLoader.class);
        await(() -> received("AudioCache.broadcast.LOADED").size() == 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("a").state);
        assertEquals(1234, cache.getCacheItem("a").progress);

        // Merging loads old.dat into the current map through another loader, which then deletes
        // old.dat; entry a must survive the merge.
        cache.mergeCache("old.dat");
        runNext(AudioCacheLoader.class);
        await(() -> !app.getFileStreamPath("old.dat").exists());
        assertTrue(cache.isCached("b"));
        assertTrue(cache.hasItem("a"));
    }

    @Test
    public void entriesMadeBeforeTheFirstFileAndDuringASaveAreKept() throws Exception {
        // Entry made before any file is chosen; it must survive switchFile.
        cache.setStatus("a", CacheItem.CacheState.QUEUED);
        cache.switchFile("kept.dat");
        assertTrue(cache.hasItem("a"));

        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Thread.sleep(2);
        // Changed after the save was asked for but before the saver ran; the ONLY_IF_CHANGED
        // request below must still treat the map as changed and queue another saver.
        cache.setStatus("a", CacheItem.CacheState.DOWNLOADING);
        runNext(AudioCacheSaver.class);
        await(() -> received("AudioCache.broadcast.SAVED").size() == 1);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertNotNull(nextStart(AudioCacheSaver.class.getName()));
    }

    @Test
    public void deleteEndingAfterDestroyUpdatesItsMap() throws Exception {
        File song = new File(app.getCacheDir(), "a.mp3");
        assertTrue(song.createNewFile());
        // Kept so the map can be checked after its service is gone.
        AudioCacheMap map = cache.cache;
        map.setPath("a", song.getPath());
        map.setAvailable("a", true);
        assertTrue(cache.deleteFile("a"));
        // The delete runs on after the service is destroyed; its map must still be updated.
        services.remove(0).destroy();
        await(() -> !received("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(map.isCached("a"));
    }

    @Test
    public void cancelWithoutExtrasStopsTheDownloader() {
        // A CANCEL with no extras must stop the downloader itself.
        FileDownloader downloader = start(FileDownloader.class, new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void updaterRecordsADownloadOfAnotherCacheFile() throws Exception {
        String url = base + "/song.mp3";
        // The download is queued while other.dat is current, then main.dat becomes current before
        // it runs, so the finished download is written to other.dat by AudioCacheUpdater.
        cache.switchFile("other.dat");
        cache.download(url, false, false, null);
        cache.switchFile("main.dat");
        runNext(FileDownloader.class);
        runNext(AudioCacheUpdater.class);
        await(() -> received("AudioCache.broadcast.DOWNLOADED").size() == 1);

        // The current map (main.dat) never learns of the URL.
        assertFalse(cache.hasItem(url));
        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "other.dat", new CancelState());
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(other.getCachePath(url)).toPath()));
    }
}
