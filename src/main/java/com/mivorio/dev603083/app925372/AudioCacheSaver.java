package com.mivorio.dev603083.app925372;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file, on a worker
 * thread, and broadcasts SAVED, CANCELLED or ERROR with the request's FILENAME. Started in the
 * foreground, so it goes foreground at once, under the channel the cache service made.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app925372.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev603083.app925372.AudioCacheSaver.broadcast.";

    /** The running save's signal, cancelled when the service is torn down. */
    private volatile CancelSignal canceller;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started in the foreground must call startForeground soon after it starts. This
        // runs on the main thread, before the worker takes the intent.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_notification_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build());
        // IntentService queues the intent for onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CancelSignal running = canceller;
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under the name; the result then stays ERROR and the file
        // is not touched.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        CancelSignal cancel = canceller = new CancelState();
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename, cancel);
                // A cancel that comes during or after writing still reports CANCELLED, even though
                // the file has been written.
                result = cancel.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared before broadcasting, so a later onDestroy does not cancel a save that has
        // already finished.
        canceller = null;
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent back, whereas the loader returns all of the request's extras.
        done.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
