/*
 * Calls the playlist manager IntentServices' onHandleIntent on the test thread and records each
 * local broadcast they send, so the tests can check saving, age-limited loading, expanding RSS
 * feeds into episodes, cancelling an expansion and the stored status. The nested Manager answers
 * string-array lookups from a static field, so a test sets Manager.arrays before sending the
 * resource ids 1 to 4 that send puts in every request. Feeds come from a JDK HttpServer on the
 * loopback address, which tearDown stops. Broadcasts arrive only when the main looper runs, so
 * send idles it before any assertion reads heard.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives the playlist managers with the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action, extra and broadcast names are built from these prefixes: for example, a save
     * request's action is A09 + "action.SAVE" and its file name goes in EXTRA + "FILENAME".
     */
    static final String APP = "com.mivorio.dev603083.app925372.";
    static final String EXTRA = APP + "PlaylistManager.extra.";
    static final String A09 = APP + "Audio491209.PlaylistManager.";
    static final String RSS = "<rss><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://e/1.mp3\"/></item>"
            + "<item><title>Two</title><description>Second</description><enclosure url=\"http://e/2.mp3\"/></item>"
            + "</channel></rss>";

    /** Audio491209's manager reading the track arrays of the test: array id n is arrays[n - 1]. */
    public static class Manager extends Audio491209_PlaylistManager {
        /**
         * Static, so the instance Robolectric builds sees what listToExpand sets; rows 0 to 3 are
         * the files, titles, descriptions and track types named by ids 1 to 4 in send.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // Wraps the real assets, display metrics and configuration, so every other lookup
            // behaves as usual and only getStringArray is redirected.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // With listToExpand's arrays, TITLES_RES_ID 2 returns {"Clip 1", "Feed"}; an
                    // id of 0 or above arrays.length throws ArrayIndexOutOfBoundsException.
                    return arrays[id - 1];
                }
            };
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /** The managers' broadcasts heard, as "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_SAVED null", ... */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps the text after "broadcast.", whose length is 10, plus the STATUS extra: an
            // action ending in broadcast.PLAYLIST_NOT_LOADED with status STALE is recorded as
            // "PLAYLIST_NOT_LOADED STALE".
            heard.add(action.substring(action.indexOf("broadcast.") + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
    };
    private Manager manager;
    private HttpServer server;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Registers the five broadcast suffixes for each of the four managers, so a broadcast from
        // any manager in any test is recorded.
        for (String screen : new String[] {"Audio491209", "Audio491212", "Audio491217", "Audio501153"}) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(APP + screen + ".PlaylistManager.broadcast." + action);
            }
        }
        // IntentFilter.match fails for an intent carrying a category the filter lacks, so the
        // default category is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs the service's onCreate; after that the tests call onHandleIntent on this
        // instance themselves instead of starting the service.
        manager = Robolectric.buildIntentService(Manager.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            // server is null in tests that serve no feed; a delay of 0 closes it without waiting
            // for open exchanges.
            server.stop(0);
        }
    }

    private void send(String action, String filename, long maxAge) {
        // Only the action, filename and maxAge differ between calls; SAVE_AFTER_EXPANDING is
        // always true, and resource ids 1 to 4 map onto Manager.arrays rows 0 to 3.
        Intent intent = new Intent(A09 + "action." + action, null, app, Manager.class)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        // Because onHandleIntent runs on the test thread, the manager's work is finished when it
        // returns; idling the main looper then delivers what it broadcast.
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Serves RSS at /feed; onRequest runs before the answer. Returns the feed's url. */
    private String serveFeed(Runnable onRequest) throws Exception {
        // Port 0 lets the system choose a free port, and the returned url reads that port back
        // from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", exchange -> {
            // Runs on the server's thread before any byte is sent, so a test can act while the
            // manager is still waiting for the feed.
            onRequest.run();
            byte[] body = RSS.getBytes(StandardCharsets.UTF_8);
            // Giving the body length up front sends the response with that fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/feed";
    }

    private Playlist listToExpand(String feedUrl) {
        // Two entries: a bundled clip of type file and the served feed of type feed, with empty
        // descriptions; the tests expect a fetched feed to give 1 + 2 = 3 tracks and one that
        // cannot be fetched to leave 1.
        Manager.arrays = new String[][] {{"a491209_morning.ogg", feedUrl}, {"Clip 1", "Feed"}, {"", ""}, {"file", "feed"}};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "test/feeds";
        builder.description = "Podcasts";
        Playlist list = builder.build();
        // The current playlist is what EXPAND works on, so it has to be set before the request is
        // sent; the cancel test later compares against this same object.
        Audio491209_PlaylistManager.setCurrentPlaylist(list);
        return list;
    }

    @Test
    public void savedPlaylistLoadsWhileFreshButNotOnceStale() {
        Playlist list = PlaylistTest.playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        list.setCurrentIndex(1);
        Audio491209_PlaylistManager.setCurrentPlaylist(list);
        // maxAge 0 is passed here as elsewhere where the age does not matter to the test; SAVE
        // writes the current list to saved.json.
        send("SAVE", "saved.json", 0);
        // Clearing the current list means the playlist read back below can only have come from the
        // LOAD.
        Audio491209_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day, and the file written moments ago is younger than that.
        send("LOAD", "saved.json", 86400000L);

        Playlist loaded = Audio491209_PlaylistManager.getCurrentPlaylist();
        assertEquals("[PLAYLIST_SAVED null, PLAYLIST_LOADED null]", heard.toString());
        assertEquals("test/list", loaded.id);
        assertEquals("audio", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Clip 2", loaded.getItem(1).title);

        // Backdating the file by two days makes it older than the one-day limit, so the same LOAD
        // now yields the third broadcast, NOT_LOADED with STALE, and stores that status.
        app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        send("LOAD", "saved.json", 86400000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(2));
        assertEquals(PlaylistManagerStatus.STALE, Audio491209_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void missingFileIsNotLoaded() {
        send("LOAD", "missing.json", 0);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", heard.toString());
    }

    @Test
    public void aFileCutShortIsALoadError() throws Exception {
        // The JSON stops inside a string, so the file exists but cannot be parsed, and the test
        // expects ERROR_LOADING rather than the NOT_FOUND a nonexistent file gives.
        Files.write(app.getFileStreamPath("cut.json").toPath(), "{\"id\": \"test/li".getBytes(StandardCharsets.UTF_8));
        send("LOAD", "cut.json", 0);
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", heard.toString());
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, Audio491209_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void expandingTurnsAFeedIntoItsEpisodesAndSavesTheList() throws Exception {
        listToExpand(serveFeed(() -> { }));
        send("EXPAND", "expanded.json", 0);

        // SAVED follows EXPANDED because send always sets SAVE_AFTER_EXPANDING to true.
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", heard.toString());
        Playlist expanded = Audio491209_PlaylistManager.getCurrentPlaylist();
        assertEquals("test/feeds", expanded.id);
        assertEquals("Podcasts", expanded.description);
        // The screen that owns the list stays its owner, so the player's notification opens it.
        assertEquals(app.getClass().getName(), expanded.owner);
        assertEquals(3, expanded.size());
        // Index 0 is the bundled clip, so index 2 is the second RSS item, whose enclosure url
        // becomes the track url with stream type REMOTE.
        AudioItem episode = expanded.getItem(2);
        assertEquals("http://e/2.mp3 REMOTE Two Second", episode.url + " " + episode.streamType + " " + episode.title + " " + episode.description);
    }

    @Test
    public void cancelDuringExpansionKeepsTheListAndReportsIt() throws Exception {
        Intent cancel = new Intent(A09 + "action.CANCEL", null, app, Manager.class);
        // The server thread hands CANCEL to onStartCommand while onHandleIntent is still waiting
        // for the feed on the test thread, so the cancel arrives in the middle of the expansion.
        Playlist list = listToExpand(serveFeed(() -> manager.onStartCommand(cancel, 0, 2)));
        send("EXPAND", "expanded.json", 0);

        // Only an ERROR broadcast is heard and the current list is the same object afterwards, so
        // a cancelled expansion neither replaces nor saves the list.
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
        assertSame(list, Audio491209_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesTheOtherTracks() throws Exception {
        // No context handles /gone, so the JDK server answers 404 and the feed cannot be fetched.
        listToExpand(serveFeed(() -> { }).replace("/feed", "/gone"));
        send("EXPAND", "expanded.json", 0);
        assertEquals(1, Audio491209_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        Audio491209_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand; only an ERROR broadcast with
        // ERROR_EXPANDING is expected.
        send("EXPAND", "expanded.json", 0);
        assertEquals("[ERROR ERROR_EXPANDING]", heard.toString());
    }

    /** The other managers save the current list and load it back as the screens ask them to. */
    @Test
    public void otherManagersSaveAndLoad() {
        Playlist list = PlaylistTest.playlist(2, Playlist.RepeatMode.OFF);
        Audio491212_PlaylistManager.setCurrentPlaylist(list);
        Audio491217_PlaylistManager.setCurrentPlaylist(list);
        // Audio501153's manager names its accessors setPlaylist and getPlaylist; the other two use
        // setCurrentPlaylist and getCurrentPlaylist.
        Audio501153_PlaylistManager.setPlaylist(list);
        Audio491212_PlaylistManager a12 = Robolectric.buildIntentService(Audio491212_PlaylistManager.class).create().get();
        Audio491217_PlaylistManager a17 = Robolectric.buildIntentService(Audio491217_PlaylistManager.class).create().get();
        Audio501153_PlaylistManager a53 = Robolectric.buildIntentService(Audio501153_PlaylistManager.class).create().get();
        // SAVE intents are built by hand with only a filename; LOAD intents come from each
        // manager's createLoadIntent.
        a12.onHandleIntent(new Intent(APP + "Audio491212.PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", "a12.json"));
        a17.onHandleIntent(new Intent(APP + "Audio491217.PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", "a17.json"));
        a53.onHandleIntent(new Intent(APP + "Audio501153.PlaylistManager.action.SAVE").putExtra(EXTRA + "FILENAME", "a53.json"));
        a12.onHandleIntent(Audio491212_PlaylistManager.createLoadIntent(app, "a12.json"));
        a17.onHandleIntent(Audio491217_PlaylistManager.createLoadIntent(app, "a17.json"));
        a53.onHandleIntent(Audio501153_PlaylistManager.createLoadIntent(app, "a53.json"));
        // One idle after all six calls delivers the broadcasts in the order they were sent: three
        // SAVED, then three LOADED.
        ShadowLooper.idleMainLooper();

        assertEquals("[PLAYLIST_SAVED null, PLAYLIST_SAVED null, PLAYLIST_SAVED null, "
                + "PLAYLIST_LOADED null, PLAYLIST_LOADED null, PLAYLIST_LOADED null]", heard.toString());
        for (Playlist loaded : new Playlist[] {Audio491212_PlaylistManager.getCurrentPlaylist(),
                Audio491217_PlaylistManager.getCurrentPlaylist(), Audio501153_PlaylistManager.getPlaylist()}) {
            // assertNotSame shows each manager replaced its current list with one read back from
            // the file instead of keeping the saved object.
            assertNotSame(list, loaded);
            assertEquals("Clip 2", loaded.getItem(1).title);
        }
        assertEquals(PlaylistManagerStatus.FRESH, Audio501153_PlaylistManager.readStatus(app));
    }
}
