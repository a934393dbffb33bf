package com.mivorio.dev603083.app925372;

/**
 * How the screens play their tracks; the user's choice in {@link PodcastPreferences}.
 */
public enum PlayerType {
    /** Through the playback service, streaming remote tracks. */
    STREAM
}
