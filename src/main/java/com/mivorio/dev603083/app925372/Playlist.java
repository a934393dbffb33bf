package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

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

    private final List<AudioItem> items;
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
        items = new ArrayList<>(builder.items);
        if (order == PlaylistOrder.SHUFFLE) {
            shuffle();
        }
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
        return items.get(index).url;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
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
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position == playOrder.size()) {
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
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) {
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
        return Objects.equals(shuffled, other.shuffled);
    }

    /** Item indices in play order. */
    private List<Integer> playOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            if (shuffled == null) {
                shuffle();
            }
            return shuffled;
        }
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Builds a playlist: from the screen's track arrays, or empty with only its key and modes. */
    public static class PlaylistBuilder {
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
        final List<AudioItem> items = new ArrayList<>();

        /** The owner is the context's class until the caller names another. */
        public PlaylistBuilder(Context context) {
            owner = context.getClass().getName();
        }

        /** Adds one track per entry of the index-aligned file, title, description and type arrays. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], AudioItem.StreamType.of(types[i]), titles[i], descriptions[i]));
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }
}
