package com.mivorio.dev603083.app925372;

/** Told on the main thread what a {@link FileTrackInfoTask} or {@link AssetInfoTask} read. */
public interface InfoCallback {
    /** The tags, or null when the source could not be read. */
    void onInfoLoaded(TrackInfo info);
}
