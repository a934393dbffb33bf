package com.mivorio.dev603083.app925372;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences (by
 * name) for the screens' static queries and send it with their ERROR and PLAYLIST_NOT_LOADED
 * broadcasts (extra STATUS).
 */
public enum PlaylistManagerStatus {
    /**
     * Stored by name: renaming or removing a constant breaks valueOf on statuses already stored.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
