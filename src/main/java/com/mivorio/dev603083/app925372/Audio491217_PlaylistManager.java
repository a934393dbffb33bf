/*
 * Runs playlist load, expand and save requests sent as intents, one at a time on the IntentService
 * worker thread, and reports each outcome to other components through local broadcasts. Load reads
 * a playlist file, can reject it by age, and stores it in the static current playlist. Expand
 * rebuilds that current playlist with tracks from four string-array resources and can chain into a
 * save, while save writes the current playlist to a named file. Each step records a
 * PlaylistManagerStatus in a volatile field and in private SharedPreferences, so the static
 * helpers can query progress without a service instance. A cancel intent is acted on in
 * onStartCommand, before it is queued, by flagging the service and cancelling the active loader or
 * builder; the worker checks these once its step ends.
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

public class Audio491217_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev603083.app925372.Audio491217.PlaylistManager";

	private static final String ACTION_PREFIX = "com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX	+ "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX	+ "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX	+ "action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev603083.app925372.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * This action is sent by the PlaylistManager if loading a playlist
	 * succeeds to inform other Services, Activities, etc. that a new playlist
	 * is available.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * This action is sent by the PlaylistManager when expanding a playlist
	 * completes.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * This action is sent by the PlaylistManager when saving a playlist
	 * completes.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Written on the worker thread and read by broadcastError and onDestroy. setStatus mirrors
	 * every change into SharedPreferences under the key "STATUS".
	 */
	private volatile PlaylistManagerStatus	status = PlaylistManagerStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistBuilder	playlistExpander;

	/**
	 * Static, so it outlives a single service instance. It is replaced on a successful load, on a
	 * successful expand, or through setCurrentPlaylist, and both expand and save read from it.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean	cancelled;
	
	private LocalBroadcastManager broadcastManager;

	public Audio491217_PlaylistManager() {
		super("Audio491217_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, because that check runs only for
	 * values above zero.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD,
							null, context,
							Audio491217_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		PlaylistManagerStatus newStatus;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// now is sampled before open, so the time spent opening the file does not
					// count toward the age.
					final long age = now - playlistLoader.timestamp;
					// With a one-day limit, a file stamped two hours ago gives an age of about
					// 7,200,000 ms and loads normally. A timestamp in the future gives a negative
					// age and is treated as STALE, just like one older than a day.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistManagerStatus.STALE);
						return null;
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
				// Returns null without changing status when the loader was cancelled, which
				// onHandleIntent reports as CANCELLED_LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistManagerStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistManagerStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Because the value comes from preferences,
	 * it can report the last status written by an instance that has since been destroyed.
	 */
	static PlaylistManagerStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistManagerStatus storedStatus = PlaylistManagerStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				final String storedStatusName = preferences.getString("STATUS",
						PlaylistManagerStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is no longer a
				// PlaylistManagerStatus constant.
				storedStatus = PlaylistManagerStatus.valueOf(storedStatusName);
			}
		}
		return storedStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio491217_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and the filename is broadcast. A null playlist, a null
	 * or empty filename, or an IOException all end with ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean wasSaved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				wasSaved = true;
				setStatus(PlaylistManagerStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (wasSaved) {
				final Intent intent = new Intent();

				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);

				return;
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns. The
	 * in-memory field is set first because broadcastError reads it.
	 */
	private void setStatus(final PlaylistManagerStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor prefsEdit = preferences.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Sends whatever status was last set, so callers must call setStatus before this. The filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistManagerStatus status = getStatus(contextWrapper);
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager. onCreate runs before any intent
		// is handled, so it is never null there.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write can finish. Any running or
		// pending expansion is still cancelled.
		if (status != PlaylistManagerStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread while the worker may be busy, which is why cancellation
			// is handled here and not in onHandleIntent. The cancel intent is still passed to
			// super and queued, where it does nothing.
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
		return super.onStartCommand(intent, flags, startId);
	}

	private void expandPlaylist(final boolean saveAfterExpanding, final String filename,
			final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		// Set before the null check, so a missing source playlist still moves through EXPANDING to
		// ERROR_EXPANDING.
		setStatus(PlaylistManagerStatus.EXPANDING);

		// Takes a snapshot of the static field so the rest of the method works on a single
		// playlist even if the field is reassigned.
		final Playlist sourcePlaylist = currentPlaylist;
		if (sourcePlaylist == null) {
			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}

		final String playlistId = sourcePlaylist.id;
		Playlist expandedPlaylist = null;
		final boolean isCancelled = cancelled;
		
		if (isCancelled) {
			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
			broadcastError(null, sourcePlaylist.id);
			return;
		} else if (sourcePlaylist != null) {
			final Resources resources = getResources();
			if (resources != null) {
				
				// The builder is stored in a field so onStartCommand and onDestroy can cancel it
				// while addTracks and build run.
				playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
				if (playlistExpander != null) {
					
					// The four resource ids come from intent extras that default to 0. Each must
					// name a string-array resource, or getStringArray throws
					// Resources.NotFoundException.
					final String[] files = 
							resources.getStringArray(filesResId);
					final String[] titles = 
							resources.getStringArray(titlesResId);
					final String[] descriptions = 
							resources.getStringArray(descriptionsResId);
					final String[] trackTypes = 
							resources.getStringArray(trackTypesResId);
					
					final Playlist.PlaylistBuilder expander = playlistExpander;
					expander.author = sourcePlaylist.author;
					expander.description = sourcePlaylist.description;
					expander.artworkUrl = sourcePlaylist.artworkUrl;
					expander.category = sourcePlaylist.category;
					expander.owner = sourcePlaylist.owner;

					expandedPlaylist = expander.addTracks(files, titles,
							descriptions, trackTypes).build();
				}
			}
		}

		// A cancel that arrives during the build is caught here, even though build may still have
		// returned a playlist, and that result is then discarded.
		if (playlistExpander != null && playlistExpander.isCancelled()) {
			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}

		if (expandedPlaylist != null) {
			setStatus(PlaylistManagerStatus.EXPANDED);
			// AudioService receives the pre-expansion playlist, and the static current playlist is
			// swapped to the expanded one only afterwards.
			AudioService.onPlaylistExpanded(sourcePlaylist);
			if (expandedPlaylist != null) {
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(intent);
			}

			// The save runs on the same worker pass, so the status moves from EXPANDED to SAVING
			// and then to SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else {
			setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long defaultMaxAge = DateUtils.DAY_IN_MILLIS; //one day in milliseconds
				// The one-day default applies only when the intent has no max-age extra. Intents
				// from createLoadIntent carry 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over any result. A playlist that loaded successfully is
					// still reported as CANCELLED_LOADING and is not stored as current.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only on this success path,
							// so a failed or stale load keeps the previous playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, telling receivers why
						// nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because only the empty string is excluded.
				// With the flag set, savePlaylist then rejects the null filename and reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				expandPlaylist(saveAfterExpanding, filename, filesResId,
						titlesResId, descriptionsResId, trackTypesResId);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment. If none has been loaded or
				// set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
