/*
 * Marks one audio cache entry as downloaded in the background. It reads the cache map file named
 * in the request, records the key's path, availability and DOWNLOADED state, and writes the map
 * back. The outcome goes out as a local SAVED, CANCELLED or ERROR broadcast carrying the request's
 * extras. onStartCommand runs on the main thread for each start: on Android O and later it moves
 * the service to the foreground, and a cancel action trips the current CancelSignal before the
 * intent is queued. onHandleIntent then works through the queued requests one at a time on the
 * worker thread, sharing the canceller and foreground fields with onStartCommand and onDestroy.
 */
package com.mivorio.dev603083.app925372;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * Action for starting a cache save
     */
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev603083.app925372.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Action for cancelling a cache save
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev603083.app925372.AudioCacheUpdater.action.CANCEL";

    /**
     * A SET_DOWNLOADED request must carry all three extras; if any one is absent or empty, the
     * request ends with BROADCAST_ERROR before the cache file is read.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev603083.app925372.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev603083.app925372.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev603083.app925372.extra.PATH";

    // Broadcasts from this service
    public static final String BROADCAST_SAVED = "com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Set while a load or save runs, so a cancel request or onDestroy can stop the current one; it
     * may stay set after a request that failed or was cancelled.
     */
    private volatile CancelSignal canceller;

    /**
     * Set only after startForeground has run on Android O and later; each exit path checks it so
     * stopForeground is not repeated.
     */
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Used both for the channel created in onCreate and for the notification built in
     * onStartCommand, so the notification lands in that channel.
     */
    private static String channelId = "audio_cache";
    /**
     * Every request uses the same id, so each start replaces the one saving notification instead
     * of adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Assigned in onCreate, before any intent is handled, so both the broadcast helpers and the
     * save path can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Copies the triggering request's extras so receivers can tell which file name, key and path
     * were cancelled.
     */
    private void broadcastCancelled(Intent triggerIntent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_CANCELLED);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            notifyIntent.putExtras(triggerIntent.getExtras());
        broadcastManager.sendBroadcast(notifyIntent);
    }

    /**
     * Used for missing extras and for read or write failures; the request's extras are copied
     * through the Intent overload of putExtras.
     */
    private void broadcastError(Intent triggerIntent) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(BROADCAST_ERROR);
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (triggerIntent != null)
            notifyIntent.putExtras(triggerIntent);
        broadcastManager.sendBroadcast(notifyIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on each onCreate; creating a channel whose id already exists does not add a
            // second channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);

            // Set the Notification Channel for the Notification Manager.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Low importance with no badge, lights or vibration keeps the saving notification
            // quiet, and secret visibility keeps it off the lock screen.
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a load or save still running on the worker thread when the service is torn down,
        // for example after a cancel request called stopSelf.
        if (canceller != null) {
            canceller.cancel();
            canceller = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // Each extra is checked before the file is touched, so a malformed request never
                // reads or rewrites the cache file.
                if (audioCacheFileName == null || audioCacheFileName.length() == 0) {
                    broadcastError(intent);
                    if (foreground) {
                        stopForeground(true);
                        foreground = false;
                    }
                    return;
                }
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    if (foreground) {
                        stopForeground(true);
                        foreground = false;
                    }
                    return;
                }
                final String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() == 0) {
                    broadcastError(intent);
                    if (foreground) {
                        stopForeground(true);
                        foreground = false;
                    }
                    return;
                }
                AudioCacheMap cache = new AudioCacheMap();
                // Load the existing cache map from its file
                CancelSignal cancel = canceller = new CancelState();
                // A cancel during the load ends the request before any change is made, so the file
                // on disk keeps its old contents.
                try {
                    cache.load(this, audioCacheFileName, cancel);
                    if (cancel.isCancelled()) {
                        broadcastCancelled(intent);
                        canceller = null;
                        if (foreground) {
                            stopForeground(true);
                            foreground = false;
                        }
                        return;
                    }
                    // Cleared only on this path; when the file is missing, the catch below leaves
                    // the load canceller set until the save replaces it.
                    canceller = null;
                } catch (FileNotFoundException ignored) {
                    // No saved cache yet; continue with an empty map.
                }catch (IOException e) {
                    // Any other read failure ends the request with an error, so the file is not
                    // rewritten.
                    e.printStackTrace();
                    broadcastError(intent);
                    canceller = null;
                    if (foreground) {
                        stopForeground(true);
                        foreground = false;
                    }
                    return;
                }
                // Update the cache with the new path.
                cache.setPath(key, path);
                // Together with the path and state setters this marks the key as downloaded; the
                // save below persists all three.
                cache.setAvailable(key, true); // downloaded
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                    // A fresh CancelState for the save, so a cancel that arrives during the save
                    // is seen even though the load already finished.
                    cancel = canceller = new CancelState();
                    try {
                        cache.save(this, audioCacheFileName, cancel);
                        // After a cancelled save the canceller stays set until onDestroy or the
                        // next request replaces it.
                        if (cancel.isCancelled()) {
                            broadcastCancelled(intent);
                        } else {
                            canceller = null;
                            Intent done = new Intent();
                            done.setAction(BROADCAST_SAVED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // The SAVED broadcast carries the request's file name, key and path,
                            // as the other broadcasts do.
                            if (intent != null)
                                done.putExtras(intent.getExtras());
                            broadcastManager.sendBroadcast(done);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        broadcastError(intent);
                    }
                } else {
                    broadcastError(intent);
                }
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
        // Every request ends here, including ACTION_CANCEL, which needs no work on this thread
        // because onStartCommand already tripped the canceller.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On O and later every start is promoted to the foreground, cancel requests included,
            // before its intent is queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            final String action = intent.getAction();
            // Cancel is handled here on the main thread because the worker thread is still busy
            // with the earlier request; a queued cancel would only run after that request had
            // finished.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (canceller != null) {
                    canceller.cancel();
                }
                stopForeground(true);
                foreground = false;
                // stopSelf without a start id stops the service even while other requests are
                // queued, and onDestroy then trips the canceller again.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to IntentService, which queues it for
        // onHandleIntent and supplies the return value.
        return super.onStartCommand(intent, flags, startId);
    }

}
