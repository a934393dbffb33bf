package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type (preference "player_type"), STREAM when none is stored. */
    @SuppressWarnings("deprecation")
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is no PlayerType name, so
        // the names must stay stable.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
