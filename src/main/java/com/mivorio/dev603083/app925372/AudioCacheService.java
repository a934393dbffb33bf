/*
 * Keeps a map from audio URLs to cached files. It downloads and deletes those files through helper
 * services and saves the map to named cache files. Requests arrive through binder calls or start
 * intents, and work goes out as service intents to the downloader, loader, saver and updater,
 * whose results come back as local broadcasts. Four inner receivers apply those results to the
 * current map and re-broadcast app-level events. The current map lives in cache, its file name in
 * currentFile, and a static registry hands maps between components by file name. Downloads in
 * flight keep the service in the foreground through a pending URL set and a counter, and a repeat
 * request for the file already being loaded or saved is dropped.
 */
package com.mivorio.dev603083.app925372;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * URLs whose download was started here or reported as downloading, and that have not yet
     * finished, been cancelled or failed. The set is created on first add and set back to null
     * when it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by each download that download() starts. Each finish, cancel or error for a pending
     * or current-file URL lowers it, and it is clamped at zero, so extra results cannot drive it
     * negative. Reaching zero saves the map if dirty and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Together with lastSaveTime this drives isDirty(). It is set on every item status change and
     * after a load or merge. lastSaveTime is set only when the saver confirms a save of
     * savingFile, and then to the time that save started, so a change made during it stays dirty.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * The time the running save was started. It is copied into lastSaveTime only when the saver
     * confirms that save.
     */
    private long saveStartTime;

    private com.mivorio.dev603083.app925372.AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private com.mivorio.dev603083.app925372.AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private com.mivorio.dev603083.app925372.AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private com.mivorio.dev603083.app925372.AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save is in flight, or empty. startSaving drops a second request for
     * the same name while it is set, and every saver result for that name clears it.
     */
    private String savingFile;
    /**
     * Name of the file being loaded, or empty. Loader CANCELLED, FILE_NOT_FOUND and ERROR results
     * for plain loads are acted on only when they name this file.
     */
    private String loadingFile;
    /**
     * Name that the current map belongs to. Download and cancel intents carry it, so a result can
     * be matched back to the map that was current when the work started.
     */
    private String currentFile = "";
    /**
     * File to load once the running save ends. Every saver result loads it and clears it, and
     * loadFile clears it when it loads that file directly.
     */
    private String nextFile = "";

    /**
     * Static, so every instance in the process shares it. It is created on first registration as a
     * ConcurrentHashMap, so lookups made from other threads can run alongside writes.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * A null or empty key is ignored. A null map removes the entry, so passing null is how a name
     * is unregistered.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null)
                    cacheRegistry.put(key, cache);
                else
                    cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything is registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getRegisteredCache(String key) {
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(key);
        }
        return null;
    }

    /**
     * Tells listeners of this service that sourceUri is now stored at destinationPath. It is sent
     * from the downloader receiver, the updater receiver and after a delete.
     */
    final void sendDownloaded(String sourceUri, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.TO_PATH", destinationPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves under the current name only when a status change is newer than the last confirmed
     * save. startSaving ignores an empty name, so with no current file nothing happens.
     */
    private void saveIfChanged() {
        if (isDirty())
            saveCache(currentFile);
    }

    /**
     * Generic failure event. FILE is empty because no item can be named.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The message goes in ERROR_MESSAGE and the URI in FILE, the reverse of the argument order.
     */
    final void sendErrorFor(String sourceUri, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE", destinationPath);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.FILE", sourceUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Records in private preferences that the cache file is gone, so mergeCache never asks to load
     * it again. apply writes in the background, and a null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reported after a cached file is removed, either by the delete task in deleteFile or through
     * the map's delete listener.
     */
    final void sendDeleted(String sourceUri, String destinationPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", sourceUri);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.TO_PATH", destinationPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent after a file has been loaded and made current, or after a file has been merged into the
     * current map.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports that a helper service cancelled the load or save of filename.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app925372.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The map is registered under the name before the saver is started, so it can be reached
     * through getRegisteredCache by the name passed in the intent. saveStartTime is taken here,
     * before the save runs, so a change made while the save runs is newer than the time copied on
     * SAVED and leaves the map dirty. The saver is started as a foreground service. A null map or
     * an empty name starts nothing.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length()>0 && cache != null) {
            // A repeat request for the file already being saved is dropped until a saver result
            // clears savingFile.
            if (!filename.equals(savingFile)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saveIntent.putExtra("com.mivorio.dev603083.app925372.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Always saves the current map, whichever name is passed.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * False for a null URL and whenever the pending set is null, which is what it becomes when
     * empty.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Creates the set when needed. Receivers set it back to null once it empties.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Built once and reused, so each progress update changes only the text and progress on the
     * same builder, and setOnlyAlertOnce keeps those updates silent. The channel id is the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: a save started at 1000 and confirmed at 2000 sets lastSaveTime to 1000. A change at
     * 1500 leaves lastActivityTime at 1500, which is above 1000, so the map is still dirty.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * If no map is registered under the name, the current map (with merge) or an empty map becomes
     * current at once and the file is loaded in the background. The LOADED handler then calls this
     * method again with merge true, which folds entries added in the meantime into the loaded map.
     * If a map is already registered, it takes over the listeners and becomes current, optionally
     * absorbing the previous map.
     */
    private void switchCurrentFile(String filename, boolean merge) {
        AudioCacheMap registeredCache = getRegisteredCache(filename);
        if (registeredCache == null) {
            if (!merge || cache == null)
                cache = new AudioCacheMap(deleteListener);
            // Whichever map becomes current reports its status changes to internalListener, which
            // marks the service dirty and re-broadcasts them.
            cache.statusListener = internalListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            registeredCache.deleteListener = deleteListener;
            registeredCache.statusListener = internalListener;
            if (merge && cache != null) {
                // Skips merging when the registered map is already the current one, so a map is
                // never merged into itself.
                if (registeredCache != cache)
                    registeredCache.mergeFrom(cache);
            }
            cache = registeredCache;
        }
        currentFile = filename;
    }

    /**
     * Dropped when the same name is already loading. The loader reports back through
     * AudioCacheLoaderReceiver, which applies a plain load only if its name is still currentFile.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length()>0) {
            if (!filename.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev603083.app925372.extra.FILENAME", filename);
                loadingFile = filename;
                startService(loadIntent);
                // A direct load makes a queued load of the same file after a save redundant, so
                // the queue is cleared.
                if (filename.equals(nextFile))
                    nextFile = "";
            }
        }
    }

    /**
     * Handles deletions that the map performs itself. Each result becomes a DELETED broadcast, or
     * an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, final boolean success) {
            if (success) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created with the instance, so the service has a map before onCreate runs. onCreate replaces
     * it if it was cleared or is AudioCacheMap.EMPTY, and onDestroy sets it to null.
     */
    AudioCacheMap   cache = new AudioCacheMap(deleteListener);

    private AudioCacheController.StatusListener externalListener;

    /**
     * Every status change in the current map passes through here. It stamps lastActivityTime,
     * which keeps isDirty true until a later confirmed save. It broadcasts STATUS_CHANGE with the
     * state's enum name, then forwards the change to externalListener when one is set.
     */
    private AudioCacheController.StatusListener internalListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newStatus) {
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev603083.app925372.extra.STATUS", newStatus.name());
            intent.putExtra("com.mivorio.dev603083.app925372.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.onStatusChanged(key, newStatus);
        }
    };

    /**
     * These setters write straight to the current map. With no map, as after onDestroy, they do
     * nothing.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setAvailable(String key, boolean available) {
        if (cache != null)
            cache.setAvailable(key, available);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null)
            cache.setState(key, status);
    }

    /**
     * Returns true whenever the URL is cached in the current map, whether or not a file is then
     * deleted. It returns false when there is no map, the URL is empty, the device is offline or
     * the item is not cached. With an empty stored path it returns true and changes nothing.
     */
    @Override
    public final boolean deleteFile(final String fromUri) {
        AudioCacheMap cache = this.cache;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtils.isOnline()) {
                if (cache.isCached(fromUri)) {
                    final String path = cache.getCachePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File destFile = new File(path);
                        if (destFile.exists()) {
                            // The callback uses the map, fromUri and path captured here, so the
                            // result applies to that item even if the current map changes or the
                            // service is destroyed before the task ends.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        cache.setAvailable(fromUri, false);
                                        cache.setState(fromUri, CacheItem.CacheState.READY);
                                        sendDeleted(fromUri, path);
                                    } else
                                        sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            });

                            // The delete runs in the task. The method returns true before the
                            // callback sees the result.
                            deleteTask.execute(path);
                            return true;
                        } else {
                            // File is not there: possibly deleted.
                            cache.setAvailable(fromUri, false);
                            // Leaves the item in the state a successful delete would, but sends no
                            // DELETED broadcast.
                            cache.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map exists, so callers get an item either way.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return cache != null && cache.hasItem(key);
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    @Override
    public final String getCachePath(String key) {
        // Returns an empty string, not null, when no map exists.
        return cache != null ? cache.getCachePath(key) : "";
    }

    /** The file a cache item's path names; a relative path is taken in the cache directory. */
    public final String resolveCachePath(String path) {
        // Example: with the directory set in onCreate to the app cache directory plus "audio",
        // "a.mp3" becomes that directory plus "/a.mp3", while "/sdcard/a.mp3" is returned
        // unchanged.
        return new File(path).isAbsolute() ? path : new File(AudioCacheMap.getDirectory(), path).getPath();
    }

    /**
     * Loads another cache file to fold into the current map. The MERGE_AND_DELETE flag makes the
     * LOADED handler merge the file, delete it and mark it not found. The load is skipped for the
     * current file and for names already marked. loadingFile is not set here, so cancel, error and
     * not-found results for plain loads do not match this load.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            // Files that were reported missing before are not loaded again.
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
                notFound = sp.getBoolean("notfound_" + filename, false);
            if (!notFound && !filename.equals(currentFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev603083.app925372.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev603083.app925372.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Before switching, the current map is registered under its own name and saved, so a later
     * switch back finds it in the registry instead of loading it again. With no current name yet,
     * the entries gathered so far are merged into the new file's map. With no map at all, a fresh
     * map is made. An empty URL or the current name changes nothing.
     */
    public final void switchFile(String url) {
        if (url.length() > 0) {
            if (cache != null) {
                if (url.equals(currentFile))
                    return;
                if (currentFile != null && currentFile.length() > 0) {
                    registerCache(currentFile, cache);
                    saveCache(currentFile);
                } else {
                    switchCurrentFile(url, true);
                    return;
                }
            }
            switchCurrentFile(url, false);
        }
    }

    /**
     * Plain download: a cached file with its copy on disk is not fetched again, and nothing
     * autoplays.
     */
    @Override
    public final boolean enqueueDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, is already cached with its file on disk, or a
     * download was started. It returns false for an empty URL, no map, or no network. force skips
     * only the on-disk check.
     */
    @Override
    public final boolean download(String url, boolean force, boolean autoPlay, PendingIntent  autoPlayIntent) {
        // A second request for a URL already in flight is absorbed here, so the counter,
        // notification and pending set are not bumped twice.
        if (isPending(url))
            return true;

        AudioCacheMap cache = this.cache;
        if (cache != null && url != null && url.length() > 0) {
            if (!force && cache.isCached(url)) {
                String destFile = cache.getCachePath(url);
                File destinationFile = new File(destFile);
                // If the file recorded for the item is gone, the method falls through and
                // downloads it again.
                if (destinationFile.exists()) {
                    cache.setState(url, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev603083.app925372.extra.TO_PATH", destFile);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isOnline()) {
                // startForeground is called for each download started, so the service is in the
                // foreground before the downloader service is started.
                Notification    notification = getNotificationBuilder().setContentText("").build();
                // Counted here and lowered by the receivers when the download ends. The foreground
                // state is dropped once the count reaches zero.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                // The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
                cache.setState(url, CacheItem.CacheState.QUEUED);

                // The directory is created before a path inside it is handed to the downloader.
                // mkdirs does nothing if the directory already exists.
                new File(cache.getDirectory()).mkdirs();
                // A fresh path is chosen and stored on the item before the intent reads it back
                // through getCachePath.
                String  destFile = cache.newFilePath(url);
                cache.setPath(url, destFile);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", url);
                downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.TO_PATH", cache.getCachePath(url));
                downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", autoPlay);
                // The current file name lets the receivers tell whether a result belongs to the
                // map that is current when the result arrives.
                downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader is always told not to overwrite. force only bypasses the cached
                // check above.
                downloadIntent.putExtra("com.mivorio.dev603083.app925372.extra.OVERWRITE", false);
                ArrayList<String>   mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev603083.app925372.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(downloadIntent);
                // Marked pending after the downloader is started. DOWNLOADING adds the URL again,
                // and the set ignores the duplicate.
                addPendingDownload(url);

                return true;
            }
        }

        return false;
    }

    /**
     * Only queued or running downloads are cancelled. The state is not changed here. The
     * downloader's CANCELLED broadcast sets it and releases the counter.
     */
    @Override
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = cache.getState(url);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev603083.app925372.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", url);
                cancelIntent.putExtra("com.mivorio.dev603083.app925372.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev603083.app925372.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder  onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioServiceBinder<>(this);
    }

    /**
     * In-process broadcaster for every event sent and received here. It is set in onCreate, so no
     * event can be sent before that.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Handles the downloader's results. A result is applied when it was started for the current
     * file or the current map holds the URL, and otherwise it changes no state here. Any
     * DOWNLOADED result for another file is also forwarded to the updater for that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String   action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while file A was current and finishing after a switch to
            // file B carries name A, so forCurrentCache is false.
            boolean forCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.mivorio.dev603083.app925372.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentCache || cache.hasItem(fromUri))) {
                    String destFile = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                    // From here isPending is true for the URL, so later download() calls for it
                    // return at once.
                    addPendingDownload(fromUri);
                    Intent downloadingBroadcast = new Intent();
                    downloadingBroadcast.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.DOWNLOADING");
                    downloadingBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingBroadcast.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", fromUri);
                    downloadingBroadcast.putExtra("com.mivorio.dev603083.app925372.extra.TO_PATH", destFile);
                    broadcaster.sendBroadcast(downloadingBroadcast);
                }
            }


            if ("com.mivorio.dev603083.app925372.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentCache || cache.hasItem(fromUri)) {
                        String destFile = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.TO_PATH");
                        cache.setAvailable(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the URL is removed from the pending set below, because after
                        // that isPending would be false.
                        boolean decrementDownloads = forCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            // Also makes isPending false for this URL, so the updater's later
                            // SAVED result for it does not lower the counter again.
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloaded(fromUri, destFile);

                        if (decrementDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                // Passing true removes the download notification along with the
                                // foreground state.
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map also took the download, so the file that
                    // owns the download records it too.
                    if (!forCurrentCache) {
                        // The download belongs to another cache file: let the updater record it there.
                        String destPath = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() && destPath != null && !destPath.isEmpty())
                        {
                                Intent updaterIntent = new Intent("com.mivorio.dev603083.app925372.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null)
                                    updaterIntent.putExtras(intent.getExtras());
                                updaterIntent.putExtra("com.mivorio.dev603083.app925372.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                updaterIntent.putExtra("com.mivorio.dev603083.app925372.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.mivorio.dev603083.app925372.extra.PATH", destPath);
                                // Started as a foreground service. Its SAVED, CANCELLED or ERROR
                                // broadcast comes back to AudioCacheUpdaterReceiver.
                                ContextCompat.startForegroundService(com.mivorio.dev603083.app925372.AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentCache || cache.hasItem(fromUri))) {
                    long progressValue = intent.getLongExtra("com.mivorio.dev603083.app925372.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app925372.extra.TOTAL_BYTES", 0);
                    // Only the last part of the path is shown. Example: "/data/cache/audio/x.mp3"
                    // gives "x.mp3", a path with only backslashes is split at the last one, and a
                    // missing path shows empty text.
                    String  filename = "";
                    String  path = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.TO_PATH");
                    if (path != null) {
                        filename = path;
                        int slashPos = filename.lastIndexOf('/');
                        if (slashPos < 0)
                            slashPos = filename.lastIndexOf('\\');
                        if (slashPos >= 0)
                            filename = filename.substring(slashPos + 1);
                    }

                    NotificationCompat.Builder  builder = getNotificationBuilder().setContentText(filename);
                    // Updates the ongoing notification in place, under the same id that
                    // startForeground used.
                    Notification notification = builder.setProgress((int)totalBytes, (int)progressValue, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.mivorio.dev603083.app925372.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentCache || cache.hasItem(fromUri))) {
                    // A cancelled item keeps its entry, and only its state changes.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    // Released the same way as for DOWNLOADED: the URL leaves the pending set and
                    // the counter drops, and at zero the map is saved if dirty and the foreground
                    // ends.
                    if (forCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentCache || cache.hasItem(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String  errorMessage = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE");
                    // The downloader's message is carried in FILE of the re-broadcast. Without a
                    // message, a generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.ERROR");
                        errorBroadcast.putExtra("com.mivorio.dev603083.app925372.extra.FILE", errorMessage);
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcaster.sendBroadcast(errorBroadcast);
                    } else
                        sendError();

                    if (forCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saver results count only for the name in savingFile, and results for any other name are
     * ignored. Each counted result clears savingFile so the next save of that name can start, then
     * loads a queued nextFile.
     */
    public class AudioCacheSaverReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String   action = intent.getAction();
            if ("com.mivorio.dev603083.app925372.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String  fileName = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Uses the start time, not the current time, so changes made while the save
                    // ran stay newer and keep isDirty true.
                    lastSaveTime = saveStartTime;
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra("com.mivorio.dev603083.app925372.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedBroadcast);
                    savingFile = "";
                    if (nextFile != null && nextFile.length()>0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    sendCancelled(fileName);
                    savingFile = "";
                    if (nextFile != null && nextFile.length()>0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    sendError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length()>0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load is applied only if its name is still the current file,
     * so a load overtaken by a switch is dropped. A MERGE_AND_DELETE load is folded into the
     * current map, and the loaded file is then deleted and never merged again.
     */
    public class AudioCacheLoaderReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String   action = intent.getAction();
            if ("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String  filename = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
                if (filename != null && filename.length()>0) {
                    boolean merged = false;
                    if (intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.MERGE_AND_DELETE", false))  {
                        if (!filename.equals(currentFile) ) {
                            // The loaded map is looked up by name in the static registry. If no
                            // map is registered under that name, nothing is merged and no LOADED
                            // is sent.
                            AudioCacheMap loadedCache = getRegisteredCache(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = internalListener;
                                // The current entries go into the loaded map. That map then
                                // becomes current and is registered under the current name, and
                                // the file's own name stops pointing to it below.
                                if (loadedCache != cache && cache != null)
                                    loadedCache.mergeFrom(cache);
                                cache = loadedCache;
                                registerCache(currentFile, cache);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted in the background and the result
                                // is ignored.
                                final File  cacheFile = getFileStreamPath(filename);
                                final String cacheFileName = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteCacheFileTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {

                                        }
                                    });
                                    deleteCacheFileTask.execute(cacheFileName);
                                }
                                // Marked so mergeCache skips this name from now on, even though
                                // the file may exist until the delete finishes.
                                markNotFound(AudioCacheService.this, filename);

                                // The registry entry for the merged name is dropped. The map stays
                                // reachable under currentFile.
                                if  (filename!= null && filename.length()>0 && cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping activity makes the merged map dirty, so the next save
                            // writes it under the current name.
                            lastActivityTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFile)) {
                            // The map registered under the name becomes current, keeping the
                            // entries added while the load ran.
                            switchCurrentFile(filename, true);
                            if (filename.equals(nextFile))
                                nextFile = "";
                            // Marking the map dirty right after the load means the next save
                            // writes it even with no further change.
                            lastActivityTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            // Cleared last, so a new load of the same name can start.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
                // A missing merge file is only marked, so mergeCache never asks for it again, and
                // nothing is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.MERGE_AND_DELETE", false))  {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // A missing file for a plain load reports a generic error, but only when it is
                    // the load in flight.
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.MERGE_AND_DELETE", false)) {
                    // Errors while merging are ignored.
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Results from the updater for downloads that belong to other cache files. DOWNLOADED is
     * broadcast unless the current map already took the download, and only a pending URL lowers
     * the counter.
     */
    public class  AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String   action = intent.getAction();
            if ("com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String  url = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.KEY");
                if (url != null && url.length() > 0) {
                    String destPath = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", false);
                    // Autoplay is sent here when the current map did not handle this download.
                    if (autoplay && !cache.hasItem(url)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // A pending URL here is one the downloader receiver did not release, because
                    // that path removes it. The updater's result then releases it and broadcasts
                    // DOWNLOADED.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloaded(url, destPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else if (!cache.hasItem(url)) {
                        sendDownloaded(url, destPath);
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String  url = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Only a pending URL is released. No event is broadcast for a cancelled
                    // update.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String  url = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Released the same way as for CANCELLED. Updater errors are not re-broadcast.
                    if (isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcaster, the map directory and NetworkUtils are set first, before any receiver is
     * registered or download() can run. Each receiver is created and registered only if it does
     * not exist yet. savingFile and loadingFile are reset, so no old name blocks a new save or
     * load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The map and the network checks have no context of their own.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());
        NetworkUtils.init(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels are needed from Android 8.0 (API 26). Below that, the channel id given to the
        // builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer supplies a map, but it may have been cleared. Attaching
        // internalListener makes the map's changes mark the service dirty.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = internalListener;

        if (downloaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev603083.app925372.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = this.new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, statusIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev603083.app925372.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = this.new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, statusIntentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = this.new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, statusIntentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.mivorio.dev603083.app925372.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = this.new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, statusIntentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()  {
        // Receivers are unregistered first, because their handlers read cache without a null check
        // and cache is set to null below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves while the map is still set. The listeners are then detached, so the map, which may
        // remain in the static registry, no longer calls into this service.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command is handled by its action. SAVE_CACHE and LOAD_CACHE fall back to the
        // current file when no name is given, and if the name is still empty, startSaving and
        // loadFile ignore it.
        String  action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app925372.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev603083.app925372.AudioCache.action.SAVE_CACHE")) {
            String  filename = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length()>0)
                    filename = currentFile;
            }

            // With ONLY_IF_CHANGED the save runs only while isDirty. Without it, the save always
            // runs, unless the same name is already saving.
            if (!intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.ONLY_IF_CHANGED", false) ||
                    isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev603083.app925372.AudioCache.action.LOAD_CACHE")) {
            String  filename = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length()>0)
                filename = currentFile;

            loadFile(filename);
        } else if (action.equals("com.mivorio.dev603083.app925372.AudioCache.action.SET_ITEM"))  {
            // Nothing to do.
        } else if (action.equals("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE from the intent becomes download's force flag.
            download(intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev603083.app925372.AudioCache.action.DELETE"))  {
            // The return value is not used. A failure shows only as a broadcast, or not at all.
            deleteFile(intent.getStringExtra("com.mivorio.dev603083.app925372.extra.FROM_URI"));
        }

        // Do not restart the service if it gets killed.
        return START_NOT_STICKY;
    }

}
