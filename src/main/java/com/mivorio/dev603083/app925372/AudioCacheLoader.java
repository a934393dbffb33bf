package com.mivorio.dev603083.app925372;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map on a worker thread, registers the map with
 * AudioCacheService under the file name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app925372.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.";

    /** The running load's signal, cancelled when the service is torn down. */
    private volatile CancelSignal canceller;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        AudioCacheMap cache = new AudioCacheMap();
        // Published before loading so onDestroy can cancel this load; each request gets a fresh
        // signal, so an earlier cancel cannot stop a later request.
        CancelSignal cancel = canceller = new CancelState();
        String result;
        try {
            cache.load(this, filename, cancel);
            // A load cut short holds only part of the file, so it is not registered.
            if (cancel.isCancelled()) {
                result = "CANCELLED";
            } else {
                // Registered first: the service's LOADED handler looks the map up by name.
                AudioCacheService.registerCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Cleared before broadcasting, so a later onDestroy does not cancel a load that has
        // already finished.
        canceller = null;
        Intent done = new Intent(BROADCAST + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras go back, so the receiver learns the file name and whether to
        // merge.
        done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
