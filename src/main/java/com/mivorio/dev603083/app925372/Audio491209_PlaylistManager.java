/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts and a status kept both in a field and in private
 * shared preferences. A successful load or expand puts the result in the static currentPlaylist,
 * which later expand and save requests, or other code through getCurrentPlaylist, read, so expand
 * and save need a playlist loaded or set first. Cancel requests are caught in onStartCommand on
 * the main thread, where they flag the shared loader and builder that the worker checks after its
 * steps. Static helpers read the stored status, so other components can ask what the service is
 * doing without binding to it.
 */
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

public class Audio491209_PlaylistManager extends IntentService {

    /**
     * Extras holding the resource IDs of the four string arrays (file URLs, titles, descriptions,
     * track types) that an expand request turns into tracks; a missing extra reads as 0.
     */
    private static final String	EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.FILES_RES_ID";
    private static final String	EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.TITLES_RES_ID";
    private static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String	EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions handled by this service; like the expand and save actions below, they begin with
     * ACTION_PREFIX.
     */
    private static final String	ACTION_LOAD = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.action.LOAD";
    private static final String	ACTION_CANCEL = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.action.CANCEL";

    /**
     * FILENAME is read from requests and echoed in broadcasts, STATUS and PLAYLIST_ID are only
     * sent in broadcasts, and MAX_AGE_MILLISECS and SAVE_AFTER_EXPANDING are only read from
     * requests.
     */
    private static final String	EXTRA_FILENAME = "com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME";
    private static final String	EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app925372.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String	EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app925372.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String	EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app925372.PlaylistManager.extra.PLAYLIST_ID";
    private static final String	EXTRA_STATUS = "com.mivorio.dev603083.app925372.PlaylistManager.extra.STATUS";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this app process get them;
     * each carries the default category.
     */
    private static final String	BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String	BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String	BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String	BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String	BROADCAST_ERROR = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that keeps the last status under the STATUS key.
     */
    private static final String	PLAYLISTMANAGER_PREFERENCES = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager";
    /**
     * Every action and broadcast name in this class begins with this prefix, though the extra keys
     * do not, so a receiver can test a name against it.
     */
    private static final String	ACTION_PREFIX = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.";
    private static final String  PLAYLISTMANAGER_PREFERENCES_STATUS = "STATUS";

	private static final String	ACTION_EXPAND = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE = "com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.action.SAVE";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * static helpers see the copy stored in preferences instead.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the running load or save; onStartCommand and onDestroy reach it from the main
     * thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder for the running expand, cancelled from the main thread the same way.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so the last loaded or expanded playlist outlives this service instance and is there
     * for later requests.
     */
    private static Playlist	currentPlaylist;
    private LocalBroadcastManager broadcastManager;	// local broadcast manager

    public Audio491209_PlaylistManager() {
        // Name handed to IntentService for its worker thread.
        super("Audio491209_PlaylistManager");
    }

    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds a load request whose max age is 0, which loadPlaylist treats as accepting a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status saved by setStatus, returning UNKNOWN when nothing has been stored yet;
     * being static, it works without a running service instance.
     */
    static PlaylistManagerStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLISTMANAGER_PREFERENCES_STATUS)) {
                String statusName = prefs.getString(PLAYLISTMANAGER_PREFERENCES_STATUS, PlaylistManagerStatus.UNKNOWN.name());
                playlistManagerStatus = PlaylistManagerStatus.valueOf(statusName);
            }
        }
        return playlistManagerStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Like isExpanding, these read the stored status, so they reflect the last request of any
     * service instance, including one that has since stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled, except during a save, since savePlaylist
        // reuses playlistLoader for writing.
        if (status != PlaylistManagerStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            // Status goes to LOADING, loadPlaylist then sets FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING, and the result is checked for cancellation before anything is
            // broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requests without this extra get a one-day limit; createLoadIntent always sends
                // 0, meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even when a playlist was read, so a cancelled load never
                    // replaces currentPlaylist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Broadcast intent here to notify anyone interested
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes here only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast intent here to notify anyone interested
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, which tells receivers why nothing was
                            // loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Get the playlist to expand
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expand works on whatever the last load, expand or setCurrentPlaylist left; with
                // none it reports ERROR_EXPANDING.
                final Playlist thisPlaylist = getCurrentPlaylist();
                if (thisPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = thisPlaylist.id;

                    // Expand the playlist items from the resource arrays
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after the expand needs a non-empty filename and SAVE_AFTER_EXPANDING
                    // set; a missing filename still reads the flag, and savePlaylist then rejects
                    // the null name with ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = "".equals(sFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before the expand work starts ends the request here
                    // with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = null;
                        if (thisPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The builder gets the current id and title and then the rest of
                                // its metadata below, so the expanded playlist keeps the current
                                // one's details and takes its tracks from the four arrays.
                                playlistExpander = new Playlist.PlaylistBuilder(thisPlaylist.id, thisPlaylist.title);
                                if (playlistExpander != null)       {
                                    String[] playlistUrls = r.getStringArray(filesResId);
                                    String[] playlistTrackTitles = r.getStringArray(titlesResId);
                                    String[] playlistTrackDescriptions = r.getStringArray(descriptionsResId);
                                    String[] playlistTrackTypes = r.getStringArray(trackTypesResId);
                                    playlistExpander.description = thisPlaylist.description;
                                    playlistExpander.author = thisPlaylist.author;
                                    playlistExpander.artworkUrl = thisPlaylist.artworkUrl;
                                    playlistExpander.category = thisPlaylist.category;
                                    playlistExpander.owner = thisPlaylist.owner;
                                    // The arrays go to addTracks in the order files, titles,
                                    // descriptions, types.
                                    playlist = playlistExpander.addTracks(playlistUrls, playlistTrackTitles, playlistTrackDescriptions, playlistTrackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrived while tracks were being added
                    // still wins over the built playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is swapped for the expanded
                        // result below.
                        AudioService.onPlaylistExpanded(thisPlaylist);
                        if (playlist != null) {
                            // Broadcast intent here to notify anyone interested
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same request, so the status moves on from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, sFilename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // A null current playlist or an empty or missing filename ends as ERROR_SAVING
                // inside savePlaylist.
                final Playlist thisPlaylist = getCurrentPlaylist();
                String sFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(thisPlaylist, sFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is a flag that will be checked in onStartCommand, rather than here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the loader and builder while the worker is still busy with an earlier
            // request instead of waiting its turn.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first so broadcastError reports the new status, and commit() writes
     * synchronously, so getStoredStatus in other components sees the value before the caller goes
     * on.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLISTMANAGER_PREFERENCES_STATUS, status.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Now is taken before open, so time spent opening does not count toward the age.
                // With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
                // age exceeds the limit, so the status is STALE and null is returned; a timestamp
                // later than now gives a negative age, also STALE unless maxAgeMillis is 0 or
                // less.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If the loader is cancelled without failing, the status stays LOADING and null is
                // returned; onHandleIntent then sees the cancel and reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age =  now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Use current playlist
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reached from save requests and after an expand; it replaces playlistLoader with one wrapping
     * the playlist, which is why onDestroy leaves the loader alone while SAVING.
     */
    private void savePlaylist(Playlist thisPlaylist, String sFilename) {
        if (thisPlaylist == null || sFilename == null || "".equals(sFilename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(sFilename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(thisPlaylist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, sFilename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    // Broadcast intent here to notify anyone interested
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(sFilename, null);
                }
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status field as it stands, so each caller calls setStatus first;
     * the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String sFilename, String playlistId) {
        // Broadcast intent here to notify anyone interested
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (sFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, sFilename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
