package com.mivorio.dev603083.app925372;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache; AudioCacheService implements it. Keys are the tracks'
 * source URLs.
 */
public interface AudioCacheController {
    /** Told of every change of an item's state. */
    interface StatusListener {
        /**
         * With AudioCacheMap this is only called on a real change; setting the state an item
         * already has is silent.
         */
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }

    /** Saves the playback position of a track. */
    void setProgress(String key, int progress);

    void setAvailable(String key, boolean available);

    /**
     * Listeners hear of the new state through StatusListener.
     */
    void setStatus(String key, CacheItem.CacheState status);

    boolean deleteFile(String fromUri);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    boolean enqueueDownload(String url);

    boolean download(String url, boolean force, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String url);
}
