/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistManagerStatus
 * both in the status field and in shared preferences, so other components can poll it through
 * readStatus and the is* helpers without binding to the service. The static currentPlaylist links
 * the jobs: a successful load or expand replaces it, while expand and save read it. Cancel intents
 * are handled in onStartCommand on the main thread, which marks the running loader or builder so
 * the worker job stops and reports a cancelled status.
 */
package com.mivorio.dev603083.app925372;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491212_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; an expand or save that runs before any
     * successful load finds null and ends in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError and the not-loaded broadcast send its current name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Holds the loader of the running load or save so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the builder of the running expand so that a cancel arriving on the main thread can
     * reach it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true, so every later load or expand handled by this instance reports a
     * cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so an existing file is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio491212_PlaylistManager.ACTION_LOAD, null, context, Audio491212_PlaylistManager.class);
        intent.putExtra(Audio491212_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio491212_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file task is cancelled or failed, the file is stale, missing or
     * unreadable; the status is set for all but the cancelled case.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before open, so the age is measured from when the load began; a file
                // timestamp later than this moment gives a negative age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.hasFailed())
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                // A cancelled load returns null with the status still LOADING; onHandleIntent then
                // sees the cancelled loader and sets CANCELLED_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return playlist;
                long age = now - playlistFile.timestamp;
                // A maxAge of 0 or below skips the check. With the one-day default of 86,400,000
                // ms, a file stamped two days earlier has an age of 172,800,000 and becomes STALE;
                // a future timestamp gives a negative age and is STALE as well.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }
                playlist = playlistFile.readPlaylist(this);
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist as current and
                // broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
     * PlaylistManagerStatus constant makes valueOf throw.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        // Reads the same preferences file and key that setStatus writes, so any caller holding a
        // context sees the status most recently committed by the worker.
        SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null && p.contains(PLAYLIST_STATUS))
            result = PlaylistManagerStatus.valueOf(p.getString(PLAYLIST_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Every action and broadcast name in this class begins with this string.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio491212_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on bad arguments or when save throws IOException; setStatus runs first so the
        // error broadcast carries ERROR_SAVING.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the job's next step;
     * every shown call to this method runs on the worker thread.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PLAYLIST_STATUS, status.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the name held in the status field, so callers set the failing status before calling
     * this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        // EXPANDING counts as loading here, and isSaving below counts it as saving too.
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it reaches only receivers in
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress is not
        // interrupted; a running or pending load is marked CANCELLED.
        if (status != PlaylistManagerStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the job the
        // worker is running now instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist result;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns because cancellation is set from the main
                    // thread while the load runs.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (result != null) {
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING without opening any
                    // file.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                // Fill the current playlist with the tracks from the given resource arrays
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expand works on the playlist from the last successful load or expand; with none,
                // the job ends in ERROR_EXPANDING and an error broadcast with no id.
                result = currentPlaylist;
                if (result != null) {
                    String playlistId = result.id;
                    // Each resource-id extra defaults to 0 when absent, and all four arrays are
                    // read below, so callers supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra still passes this test, and with the flag set
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, result.id);
                        playlist = null;
                        return;
                    } else if (result != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and title here and the remaining metadata
                            // below, so the expanded playlist keeps the identity and timestamps of
                            // the current one.
                            playlistExpander = new Playlist.PlaylistBuilder(result.id, result.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);
                                Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.timestamp = result.timestamp;
                                expander.loadedAt = result.loadedAt;
                                expander.expiry = result.expiry;
                                expander.source = result.source;
                                expander.owner = result.owner;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build marks the builder; the id saved before
                    // building goes into the error broadcast.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist becomes current before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the expanded one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio491212_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast and replaces that status with
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid; with no current
                // playlist or an empty filename the status goes straight to ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // All cancel work happens in onStartCommand, so nothing is left to do when the queued
            // cancel intent arrives.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Key within the PREFS_NAME preferences file that holds the status name.
     */
    private static final String PLAYLIST_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev603083.app925372.Audio491212.PlaylistManager";
    private static final String PREFIX = "com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.";
    /**
     * Extra keys use this separate prefix, so unlike the action names they do not start with
     * getPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app925372.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio491212_PlaylistManager() {
        super("Audio491212_PlaylistManager");
    }
}
