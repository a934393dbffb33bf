package com.mivorio.dev603083.app925372;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service: plays a playlist's tracks, bound by the screens and started with their
 * actions.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
