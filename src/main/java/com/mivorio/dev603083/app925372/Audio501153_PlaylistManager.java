package com.mivorio.dev603083.app925372;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class. Runs in a separate thread. Used for saving, loading, importing (expanding) and maintaining playlists.
 */
public class Audio501153_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.";

    // Service actions supported by PlaylistManager
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts sent by PlaylistManager
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Broadcast data keys
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev603083.app925372.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev603083.app925372.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Service action data keys
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app925372.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SharedPreferences used by PlaylistManager
    public static final String PREF_NAME = "com.mivorio.dev603083.app925372.Audio501153.PlaylistManager";

    // SharedPreferences keys
    public static final String PREF_KEY_STATUS = "STATUS";

    private volatile PlaylistManagerStatus status;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled = false;

    private static Playlist playlist = null;
    private LocalBroadcastManager broadcastManager;

    public Audio501153_PlaylistManager() {
        super("Audio501153_PlaylistManager");
        this.status = PlaylistManagerStatus.UNKNOWN;
    }

    /**
     * Create an Intent to load a playlist
     * @param context Context
     * @param filename Filename of the file containing the playlist
     * @return An Intent to load the playlist file with the given filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501153_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns the staleness check off in loadPlaylist, so a file of any
        // age is accepted. Intents built elsewhere without this extra get the one-day default in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * FOR INTERNAL USE ONLY<br/>
     * Load playlist from the file with the given filename.
     * @param filename Filename of the file containing the playlist
     * @param maxAgeMs Number of milliseconds in the past from now
     * @return null if playlist is too old or if the load failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            fileTask.open(this, filename);
            // A failed read (a file that holds no playlist) is an ERROR_LOADING. A cancelled read
            // returns null without changing the status; onHandleIntent then reports it as
            // CANCELLED_LOADING.
            if (fileTask.hasFailed()) {
                updateStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
            if (fileTask.isCancelled() || fileTask.hasFailed()) {
                return null;
            }
            // The time is taken before the read, so the age is measured from when the request
            // started, not from when reading finished.
            long age = now - fileTask.timestamp;
            // A negative age means the file's timestamp lies in the future. Such a file is treated
            // as stale, as is one older than maxAgeMs. For example, with maxAgeMs 86400000, a file
            // written 25 hours earlier gives an age of 90000000 and is rejected.
            if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
                updateStatus(PlaylistManagerStatus.STALE);
                return null;
            } else {
                playlist = fileTask.readPlaylist(this);
                updateStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            updateStatus(PlaylistManagerStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Read the most recent status update from SharedPreferences<br/>
     * Read only, so context can be any ContextWrapper
     * @param context Must implement ContextWrapper
     * @return Current status of PlaylistManager or PlaylistManagerStatus.UNKNOWN if not found
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistManagerStatus constant.
            status = PlaylistManagerStatus.valueOf(
                    preferences.getString(PREF_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @return Prefix for PlaylistManager actions, broadcasts and preferences
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set the current playlist.
     * @param playlist
     */
    static void setPlaylist(Playlist playlist) {
        Audio501153_PlaylistManager.playlist = playlist;
    }

    /**
     * FOR INTERNAL USE ONLY<br/>
     * Save playlist to the file with the given filename.
     * @param playlist Updated playlist
     * @param filename Name of the file to write to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename is rejected before SAVING is written, so the stored status
        // goes straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistManagerStatus.SAVING);
        fileTask = new Playlist.PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }
        try {
            fileTask.save(this, filename);
            updateStatus(PlaylistManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * FOR INTERNAL USE ONLY<br/>
     * Save status to SharedPreferences
     * @param status Current status
     */
    private void updateStatus(PlaylistManagerStatus status) {
        // The field is set before the preferences are written, because broadcastError and the
        // not-loaded broadcast read this.status for EXTRA_STATUS right afterwards.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so a readStatus from another component sees the new
                // state as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * FOR INTERNAL USE ONLY<br/>
     * Report that an error occurred
     * @param filename Pass a filename if a load or save error occurred
     * @param playlistId Pass a playlist ID if an expand error occurred
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The current playlist or null if none has been set yet
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Is the PlaylistManager currently expanding a playlist?
     * @param context
     * @return true if in the EXPANDING state
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Is the PlaylistManager currently loading or expanding a playlist?
     * @param context ContextWrapper used to read the status preferences
     * @return true if in the LOADING or EXPANDING state
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Is the PlaylistManager currently saving or expanding a playlist?
     * @param context ContextWrapper used to read the status preferences
     * @return true if in the SAVING or EXPANDING state
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Acquire broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Tidy up
     */
    @Override
    public void onDestroy() {
        // A save in progress is left alone so the playlist file is not cut off midway. Only loads,
        // which are pending or running, are marked cancelled.
        if (status != PlaylistManagerStatus.SAVING
                && fileTask != null
                && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Execute the requested file task
     * @param intent The request sent to the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING, not as a playlist that was not loaded.
                if (cancelled
                        || (fileTask != null && fileTask.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())
                ) {
                    updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist == null) {
                    // Broadcast that playlist couldn't be loaded
                    Intent requestExpand = new Intent();
                    requestExpand.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    requestExpand.addCategory(Intent.CATEGORY_DEFAULT);
                    requestExpand.putExtra(EXTRA_STATUS, status.name());
                    requestExpand.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(requestExpand);
                } else {
                    // loadedPlaylist is valid so broadcast confirmation
                    final Intent playlistLoaded = new Intent();
                    playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Publish the loaded playlist
                    playlist = loadedPlaylist;
                    playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                    playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistManagerStatus.EXPANDING);
                // A snapshot of the static field is taken, so a setPlaylist call from another
                // thread does not change what is expanded partway through.
                final Playlist currentPlaylist = playlist;
                String playlistId = "";
                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String filename = "";
                boolean save = false;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, since only the empty string is excluded.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (currentPlaylist == null) {
                    // Nothing to expand
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // The cancelled flag is not cleared here. If it is set, the cancellation is
                // reported once and nothing is expanded.
                if (cancelled) {
                    // Report the cancellation without expanding
                    updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistBuilder = new Playlist.PlaylistBuilder(
                                currentPlaylist.id, currentPlaylist.title);
                        if (playlistBuilder != null) {
                            // The resource IDs default to 0 when an extra is missing.
                            // getStringArray throws Resources.NotFoundException for an ID that
                            // does not exist.
                            String[] filesArray = res.getStringArray(filesId);
                            String[] titlesArray = res.getStringArray(titlesId);
                            String[] descriptionsArray = res.getStringArray(descriptionsId);
                            String[] trackTypesArray = res.getStringArray(trackTypesId);
                            playlistBuilder.author = currentPlaylist.author;
                            playlistBuilder.artworkUrl = currentPlaylist.artworkUrl;
                            playlistBuilder.category = currentPlaylist.category;
                            playlistBuilder.description = currentPlaylist.description;
                            playlistBuilder.owner = currentPlaylist.owner;
                            expandedPlaylist = playlistBuilder.addTracks(
                                    filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }
                // The builder can be cancelled from onStartCommand while addTracks is running.
                // That check comes before the null test, so a cancellation is not reported as
                // ERROR_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // Check whether the expansion was cancelled
                    updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    // Report the failed expansion
                    updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    updateStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is handed the playlist as it was before expansion, not
                    // expandedPlaylist.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publish the expanded playlist
                        playlist = expandedPlaylist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // Saving happens after the EXPANDED broadcast, so the status moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written before savePlaylist checks its arguments. If the static
                // playlist is null, the status moves straight on to ERROR_SAVING.
                updateStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // No code here as cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Handle cancellation requests
     * @param intent The request sent to the service
     * @param flags See IntentService documentation
     * @param startId See IntentService documentation
     * @return See IntentService documentation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel request reaches a task
        // that onHandleIntent is still running on the worker thread. The cancel intent itself
        // still goes to super and is queued, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set once and never reset, so every later LOAD or EXPAND on this service instance
            // reports a cancellation until the service is destroyed and recreated.
            cancelled = true;
            if (fileTask != null) {
                // Cancel the running file task directly
                fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                // Expanding can be cancelled directly
                playlistBuilder.cancel();
            }
            // This stops the service without waiting for the queued work. onDestroy then cancels
            // any task still marked pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
