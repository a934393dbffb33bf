package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, play order and repeat mode. The screens and
 * the playback service share one object when they hold the same list.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where the list came from: AUTOMATIC is built by the app from its track arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the list moves on: the user asked (MANUAL) or the current track finished. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Made lazily by initRandom and shared by all playlists, so every shuffle draws from one
     * sequence.
     */
    private static Random random;

    /** Identifies the list; lists with the same id are the same list ({@link #matches}). */
    public String id;
    public String title;
    public String description;
    public String author;
    public String artworkUrl;
    public String category;
    /** Asset folder of the asset tracks; null when their paths start at the assets root. */
    public String folder;
    /** Class name of the screen that shows this list. */
    public String owner;
    public PlaylistSource source;
    public PlaylistOrder order;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the list's file was written and when the list was read from it (ms); 0 if never. */
    public long timestamp;
    public long loadedAt;
    /** When the list goes out of date (ms); 0 for never. An expansion keeps it. */
    public long expiry;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex does not check the range, and getCurrentItem then
     * gives null.
     */
    private int currentIndex = -1;
    /** Item indices in shuffled play order, made by {@link #shuffle}. */
    private List<Integer> shuffled;

    Playlist(PlaylistBuilder builder) {
        id = builder.key;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        artworkUrl = builder.artworkUrl;
        category = builder.category;
        folder = builder.folder;
        owner = builder.owner;
        source = builder.source;
        order = builder.order;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        loadedAt = builder.loadedAt;
        expiry = builder.expiry;
        // Copied, so items the builder adds after build() stay out of this playlist.
        items = new ArrayList<>(builder.items);
    }

    /** Makes the random source of {@link #shuffle} once. */
    static void initRandom() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether some of the tracks are feeds that the playlist manager has to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        int tracks = resources.getStringArray(filesRes).length;
        // Counted by the files array: types needs at least as many entries, index-aligned with it.
        for (int i = 0; i < tracks; i++) {
            if (AudioItem.StreamType.of(types[i]) == AudioItem.StreamType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current item's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The url of the item at index, which is also its key in the offline cache. */
    public String getUrl(int index) {
        // Unlike getItem, an index out of range throws IndexOutOfBoundsException.
        return items.get(index).url;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals lets a null url match an item whose url is null.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order; with no current track that is the first one. A
     * finished track plays again under ONE_TRACK; past the last track the list starts again only
     * under ALL_TRACKS. Returns false, and keeps the current track, when there is no next one.
     */
    public boolean next(AdvanceReason reason) {
        // Repeating one track applies only to a finished track with a valid current index; a
        // MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // With no current track, indexOf gives -1 and position becomes 0, the first track in play
        // order. Example: with three tracks in sequence and current 2, position 3 equals the size,
        // so it wraps to 0 under ALL_TRACKS and stops otherwise.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position == playOrder.size()) {
            // Position 0 here means the list is empty, where even ALL_TRACKS has nothing to wrap
            // to.
            if (repeatMode != RepeatMode.ALL_TRACKS || position == 0) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track comes the last one under
     * ALL_TRACKS, else the first one again. Returns false only for an empty list.
     */
    public boolean previous() {
        List<Integer> playOrder = playOrder();
        if (playOrder.isEmpty()) {
            return false;
        }
        // With no current track, indexOf gives -1 and position -2, so the same rule picks the last
        // or the first track.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Makes a new random play order of all the items; it starts with the current one. */
    public void shuffle() {
        initRandom();
        shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Indices are shuffled, not items, so the items keep their order and their indices.
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
            // Removal is by value; remove(int) would drop the element at that position instead.
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
    }

    /** The same list: the same id. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Plays in the same shuffled order, as a list does that shares its shuffle with this one. */
    public boolean sameOrderAs(Playlist other) {
        // Objects.equals compares element by element; two lists never shuffled (both null) count
        // as the same order.
        return Objects.equals(shuffled, other.shuffled);
    }

    /** Item indices in play order. */
    private List<Integer> playOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            // The shuffle is made once and kept, so next and previous walk a stable order until
            // shuffle() redraws it.
            if (shuffled == null) {
                shuffle();
            }
            return shuffled;
        }
        // Built anew on each call, so it always covers the current item count.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Work done on the playlist managers' thread, which another thread may cancel. */
    abstract static class Job {
        /** Written directly by the managers to cancel. */
        public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }

        /**
         * Only a pending job starts, so a job cancelled before it ran stays cancelled and its work
         * loop ends at once.
         */
        synchronized void start() {
            if (isPending()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
        }

        /** Ends running work; a cancelled job stays cancelled. */
        synchronized void finish(PlaylistLoader.LoaderState end) {
            // Synchronized like cancel(), so a cancel cannot land between the check and the write
            // and then be overwritten.
            if (isRunning()) {
                state = end;
            }
        }
    }

    /**
     * Saves a playlist as JSON to a file of the app's private storage, and opens such a file and
     * reads the playlist back.
     */
    public static class PlaylistLoader extends Job {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the opened file was last written (ms). */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        /** A loader that opens a file. */
        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; one that holds no JSON fails the loader. */
        public void open(Context context, String filename) throws IOException {
            start();
            // lastModified gives 0 for a missing file. openFileInput then throws
            // FileNotFoundException, and the finally block still marks the loader FAILED.
            timestamp = context.getFileStreamPath(filename).lastModified();
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the charset that save writes.
                json = new JSONObject(text.toString("UTF-8"));
            } catch (JSONException e) {
                // Not a playlist file: json stays null and the loader fails.
            } finally {
                // Runs on every path, including an IOException, so the loader never stays RUNNING.
                finish(json != null ? LoaderState.DONE : LoaderState.FAILED);
            }
        }

        /** The playlist of the opened file, loaded now. */
        public Playlist readPlaylist(Context context) {
            // Call only after open() ended DONE; json is null otherwise.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("title", null));
            builder.description = json.optString("description", null);
            builder.author = json.optString("author", null);
            builder.artworkUrl = json.optString("artworkUrl", null);
            builder.category = json.optString("category", null);
            builder.folder = json.optString("folder", null);
            builder.owner = json.optString("owner", null);
            // valueOf throws IllegalArgumentException when one of these keys is missing or holds
            // an unknown name.
            builder.source = PlaylistSource.valueOf(json.optString("source"));
            builder.order = PlaylistOrder.valueOf(json.optString("order"));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
            builder.timestamp = timestamp;
            builder.loadedAt = System.currentTimeMillis();
            // Items come back in saved order, so the saved currentIndex still points at the same
            // track.
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("url"), AudioItem.StreamType.of(item.optString("type")),
                        item.optString("title", null), item.optString("description", null));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                builder.items.add(audioItem);
            }
            Playlist loaded = builder.build();
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }

        /** Writes the playlist to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The type is written as its token, which StreamType.of reads back in
                    // readPlaylist.
                    items.put(new JSONObject().put("url", item.url).put("type", item.streamType.token)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // Enums are written by name, and null values are left out.
                JSONObject list = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("artworkUrl", playlist.artworkUrl).put("category", playlist.category)
                        .put("folder", playlist.folder).put("owner", playlist.owner)
                        .put("source", playlist.source).put("order", playlist.order)
                        .put("repeatMode", playlist.repeatMode).put("currentIndex", playlist.currentIndex)
                        .put("items", items);
                out.write(list.toString().getBytes(StandardCharsets.UTF_8));
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // Wrapped so that callers handle one exception type for every failed save.
                throw new IOException(e);
            } finally {
                // DONE is set before this block runs. finish() only changes a RUNNING job, so
                // FAILED applies only when writing threw.
                finish(LoaderState.FAILED);
            }
        }
    }

    /**
     * Builds a playlist: from the screen's track arrays, or empty with only its key and modes. Made
     * with a playlist's id and title, it is the playlist managers' expander ({@link #addTracks}).
     */
    public static class PlaylistBuilder extends Job {
        /** The list's storage key, which becomes its id. */
        public String key;
        public String title;
        public String description;
        public String author;
        public String artworkUrl;
        public String category;
        public String folder;
        public String owner;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public long loadedAt;
        public long expiry;
        final List<AudioItem> items = new ArrayList<>();

        /** The owner is the context's class until the caller names another. */
        public PlaylistBuilder(Context context) {
            // getClass() of the context, so a screen passing itself records its own subclass.
            owner = context.getClass().getName();
        }

        /** The expander of the playlist with this id and title. */
        public PlaylistBuilder(String id, String title) {
            // Sets no owner; the items come from addTracks.
            key = id;
            this.title = title;
        }

        /** Adds one track per entry of the index-aligned file, title, description and type arrays. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Counted by files: the other arrays need at least as many entries.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], AudioItem.StreamType.of(types[i]), titles[i], descriptions[i]));
            }
            return this;
        }

        /**
         * Adds the tracks of the index-aligned arrays: a feed track becomes the episodes of the
         * feed, each other track one item. A feed that cannot be fetched or read adds no episodes,
         * so the other tracks still play offline; a cancel stops the expansion before the next
         * track or feed entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            start();
            // Checked before each track, so a cancel keeps the tracks added so far in items.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.StreamType type = AudioItem.StreamType.of(types[i]);
                if (type != AudioItem.StreamType.FEED) {
                    items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                    continue;
                }
                try {
                    addEpisodes(files[i]);
                } catch (IOException | XmlPullParserException e) {
                    // Left out until a later refresh can fetch it.
                }
            }
            // Has no effect after a cancel, since finish() only changes a RUNNING job.
            finish(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /** Adds a remote item for each RSS item with an enclosure: its url, title and description. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(in, null);
                String url = null, title = null, description = null;
                // The cancel check runs at each parse event, so a long feed stops part way and
                // keeps the episodes added so far.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        // Reset at each item so that a url, title or description of the channel or
                        // of an earlier item is not carried over.
                        url = title = description = null;
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                        // nextText moves to the end tag of the title. The channel's own title is
                        // read too, but it is reset at the next item.
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name) && url != null) {
                        items.add(new AudioItem(url, AudioItem.StreamType.REMOTE, title, description));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public synchronized void cancel() {
            // Takes the lock that start() and finish() hold, so a change from RUNNING to DONE
            // cannot overwrite the cancel.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }
}
