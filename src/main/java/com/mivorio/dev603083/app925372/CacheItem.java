package com.mivorio.dev603083.app925372;

/**
 * One entry of the audio cache: the state shown for the track, whether its downloaded file may
 * be used, where that file is, and the saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean available;
    public String path = "";
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field, so a caller can change the copy without changing the stored entry or
     * EMPTY.
     */
    CacheItem(CacheItem other) {
        state = other.state;
        available = other.available;
        path = other.path;
        progress = other.progress;
    }

    /** The shared entry for a key the cache does not hold; never change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
