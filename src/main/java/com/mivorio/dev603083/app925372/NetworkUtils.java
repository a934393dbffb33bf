package com.mivorio.dev603083.app925372;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The network and cache checks of the cache service and the screens. They take no context:
 * AudioCacheService hands over the application's when it is created.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // The application context is kept, so this static field holds no activity. Every check
        // needs init to have run first.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isOnline() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // Null when there is no active network.
        return info != null && info.isConnected();
    }

    /** A cached file may be used: the cache directory is there. */
    public static boolean isCachingEnabled() {
        String directory = AudioCacheMap.getDirectory();
        return directory != null && new File(directory).isDirectory();
    }

    /** A queued download may start now: online, on a network not billed by use. */
    public static boolean canDownloadNow() {
        // isOnline comes first, so meteredness is asked only of a connected network.
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }
}
