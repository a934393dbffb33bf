/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService for playback and a bound
 * AudioCacheService for downloads. The playlist is either built directly from resource arrays or
 * loaded and expanded by the Audio491209_PlaylistManager service; the result comes back as a local
 * broadcast, and PlaylistManagerReceiver then replaces the playlist, hands it to the playback
 * service and redraws the list. AudioServiceReceiver keeps the controls in step with playback
 * broadcasts, and CacheSyncTask checks each cache entry in the background. onStart binds the
 * services and registers the receivers, and onStop saves the playlist and releases all of them, so
 * the two must stay paired. Setting a track as a ringtone, notification or alarm sound goes
 * through a write-settings step and then a storage-permission step, which share pendingRequestCode
 * and pendingTrackIndex.
 */
package com.mivorio.dev603083.app925372;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio491209 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private static boolean showDefaults = true;
	/**
	 * With pendingTrackIndex, records which sound request (ringtone, notification or alarm code)
	 * is waiting on a permission step; -1 means none. Both are set together, carried across the
	 * system settings screen and the permission prompt, and reset to -1 on cancel, denial or
	 * completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491209_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Lower-cases the type name and appends a suffix, so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeColor, and the share
     * actions pass it to AppInfo.getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * True when the resource track list has to be expanded by the playlist manager rather than
     * built directly; restored from saved state and checked in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private int rotation = -1;
    /**
     * When true, the next service connection or playlist refresh plays track 0; an autoPlayTrack
     * request takes priority and clears it too.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is used at
     * most once and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean activityRetained;
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * Registered through LocalBroadcastManager in onStart and removed in onStop, so it only
	 * updates the controls while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action  = intent.getAction();
			// Broadcasts are ignored unless the service holds a playlist matching this one, so
			// activity for another list, or any broadcast before the service is bound, leaves
			// these controls untouched.
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.STATE");
				intent.getIntExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws on a null or unknown name, so every STATE_CHANGED broadcast
				// must carry a valid PlaybackState name in the STATE extra.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// A new track is loading: its title is shown, the pause button replaces play, and
				// position and elapsed time are reset before the duration is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				// updatePlaybackUi reads duration and position from the service and starts the
				// once-a-second progress poll.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Pausing makes the elapsed time blink; every other state calls stopBlinking,
				// which leaves the time visible.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				case Stopped:
					// Stopped can arrive after onStop has cleared seekBar, so the view is looked
					// up again before resetting it.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared only when it shows real text; the no_track placeholder
					// is left in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Every state change redraws all rows so each row's playing or paused mark follows
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			} else if ("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED".equals(action)) {				
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum set from
					// getDuration, and TimeFormatter turns it into the elapsed-time label.
					int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app925372.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {				
				String text = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the no_track string. Non-empty text is blanked when the
				// service is stopped and the title already shows something other than the
				// placeholder, so a stopped player does not show fresh now-playing text.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev603083.app925372.broadcast.ERROR".equals(action)) {				
				// A null message leaves the current title as it is.
				String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
		
	}

	/**
	 * Any cache broadcast (status change, deletion, load) redraws the rows at once and then starts
	 * a fresh sync pass, which may redraw them again when it finds changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			startCacheSync();
		}
	}

	/** Runs a new cache-sync pass over the list, cancelling one that is still running. */
	private void startCacheSync() {
		// cancel(true) stops the previous pass at its next isCancelled check, and a cancelled task
		// does not get onPostExecute, so only the newest pass can refresh the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// Must be set before execute, because doInBackground reads the playlist and both services
		// through this reference.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}
	
	/**
	 * Walks the playlist on a worker thread and compares each item's cache entry with the file on
	 * disk and with what the playback service is doing, writing corrections back to the cache
	 * service. It returns a Boolean that says whether any row changed, and onPostExecute redraws
	 * the list only in that case.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio491209 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsDataSetChanged = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// When caching is disabled every available entry is marked unavailable and every
				// DOWNLOADED entry is reset to NONE. Queued downloads are started again only when
				// NetworkUtils.canDownloadNow allows it.
				boolean cachingEnabled = NetworkUtils.isCachingEnabled();
				boolean autoCache = NetworkUtils.canDownloadNow();
				if (activity.audioService != null) {
					// Only when the service holds this playlist is a current item compared against.
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					final AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					// The loop ends early once the task is cancelled; corrections already written
					// stay in the cache service.
					for (int i = 0; i < n && !this.isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						// Cache entries are keyed by url, so two items with the same url share one
						// entry.
						final String key = item.url;
						final boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							// An available item is marked unavailable unless caching is enabled and
							// its file still exists; it is never marked available again here.
							if (cacheItem.available) {
								if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.path))) {
									activity.audioCacheService.setAvailable(key, false);
									needsDataSetChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.isCachedFilePresent(cacheItem.path)) {
									activity.audioCacheService.setAvailable(key, true);
								} else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								needsDataSetChanged = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry is sent for download only if the item is cacheable
							// and not a live stream.
							if (autoCache && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.streamType.isLive()) {
									activity.audioCacheService.enqueueDownload(item.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!sameList || !isCurrent)) {
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								needsDataSetChanged = true;
							}
						}
						// The current item's mark is set after the out-of-date check above:
						// STREAMING or PLAYING by isStreaming while playing, PAUSED while paused;
						// a stopped service leaves the mark as it is.
						if (sameList && isCurrent) {
							if (activity.audioService.isPlaying()) {
								boolean streaming = activity.audioService.isStreaming();
								if (streaming) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
								}
								needsDataSetChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								needsDataSetChanged = true;
							}
						}
					}
				} else {
					// Without a bound playback service only availability is checked; playback
					// marks are left alone.
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !this.isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String key = item.url;
						if (activity.audioCacheService.hasItem(key)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							if (cacheItem.available) {
								if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.path))) {
									activity.audioCacheService.setAvailable(key, false);
									needsDataSetChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && activity.isCachedFilePresent(cacheItem.path)) {
									activity.audioCacheService.setAvailable(key, true);
								} else {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								needsDataSetChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(needsDataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsDataSetChanged = (Boolean) result;
			// A cancelled, empty or unchanged pass does not redraw; the recycler view may also be
			// missing.
			if (!this.isCancelled() && needsDataSetChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}					
			}
		}
	}	

	/**
	 * serviceBound is true from onServiceConnected until disconnect or onStop; serviceBinding is
	 * true from a bind request until onStop. onStart binds only when both are false, and onStop
	 * unbinds when either is true, so a bind that has not yet connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * The list on screen; replaced by loaded or expanded playlists, and by the service's matching
	 * playlist object when the service connects.
	 */
	private Playlist playlist;
	private AudioCacheController cacheController;
	/**
	 * Set from bindService's return in onStart and true again on connect; onStop unbinds only when
	 * it is true.
	 */
	private boolean cacheBound;

	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track info dialog, saved with the state and
	 * restored after the dialog is laid out.
	 */
	int trackInfoScrollY;
	
	/**
	 * Contents of the track info dialog (id 2), filled by showTrackInfo or the file and asset
	 * callbacks and saved across recreation; empty or null fields hide their section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) shows; saved as
	 * "GettingTrackInfo" so a recreated activity can resume the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * These flags gate the context-menu entries and the share menu item; all start true and
	 * nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Toggled on each blink tick; the tick applies the old value before flipping it.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	/**
	 * Null until the options menu is created and when the refresh item is removed;
	 * startRefreshSpin falls back to refreshAnimating while it is null.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	/**
	 * Whether the refresh action stays in the options menu; true for expandable playlists.
	 */
	private boolean refreshNeeded;
	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	boolean showingTrackInfo;
	
	/**
	 * Built on the thread that creates the activity, and used to move dialog updates from task
	 * callbacks onto that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate; every receiver in this class is registered and unregistered through it.
	 */
	private LocalBroadcastManager localBroadcaster;

	private CacheSyncTask cacheSyncTask;
	
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Adopts the bound playback service, reconciles its playlist with ours and runs any pending
	 * auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder hands over the service through serviceRef, and get() may give null, so
			// audioService is checked before each use below.
			audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Playback paused before this activity bound still shows the blinking elapsed time.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes ours. A matching one is
				// adopted instead, so the activity and the service share one Playlist object with
				// the service's current index; any other playlist is left with the service and
				// ours is only displayed.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startTrackIndex = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested track wins over playFirstPending; both requests are cleared so they
				// run only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// Both icons are drawn from the saved preferences, not from the service.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at the shared cache file, this activity's own file
	 * is merged into it, and a sync pass runs; the order lets the merged entries be checked in the
	 * same pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");

			audioCacheService.mergeCache("Audio491209_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioCacheService is kept here; onStop clears it when it unbinds.
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time label: the first tick hides it (blinkVisible starts
	 * false), the second shows it, and so on until stopBlinking leaves it visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}				
		}			
	});

	/**
	 * Polls the service once a second and reposts itself only while the service reports playing,
	 * so the poll ends by itself after pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}			
	};
	
	/**
	 * From API 23 WRITE_SETTINGS must be granted on a system screen; on earlier versions it is
	 * granted at install, so the check always passes.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}		
	}
	
	/**
	 * Back from the write-settings screen: the result code is not used and the permission is
	 * checked again directly. When granted and a request is waiting, the storage-permission step
	 * runs next; when not, the waiting request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
	 * phone. The ringtone entry is hidden and refused on such devices.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * The view is looked up once and then cached; before the layout has it, the call does nothing.
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * With the refresh item present its action view is expanded now; otherwise refreshAnimating is
	 * set and onCreateOptionsMenu starts the spin once the item exists.
	 */
	private void startRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;			
		} else {
			refreshAnimating = true;
		}
	}
	
	private void stopRefreshSpin() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}
	
	/**
	 * The pause button shows only when playing is true and the service holds this playlist;
	 * otherwise play shows. Exactly one of the two is visible whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Compares with Playlist.matches rather than by identity; false with no service or no
	 * playlist. Almost every service-driven UI update is gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}
		return playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * seekBar is looked up again on each call because onStop sets it to null.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {			
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The maximum is the service duration, so positions from broadcasts and from
					// the poll map straight onto the bar.
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when no title view is cached
					// yet, no text is set, or the placeholder is showing, so an error message or
					// now-playing text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPosition = audioService.getPosition();
					String currentTime;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						currentTime = TimeFormatter.format(seekPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setTimeCurrent(currentTime);
					seekPosition = audioService.getDuration();
					String totalTime;
					if (seekPosition != -1) {
						totalTime = TimeFormatter.format(seekPosition);
					} else {
						totalTime = "0:00";
					}
					setTimeTotal(totalTime);
					// Starts the once-a-second poll only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A drag seeks the service only when it holds this playlist; the elapsed-time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);									
							}
							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});				
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Only stops the blinker once the time view is known; the label is then left visible.
	 */
	private void stopBlinking() {
		if (progressBlinker != null) {
			if (timeCurrentView != null) {
				progressBlinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * False for null and for the url stored in lastHtml, which onError records when a status page
	 * turns out not to be one or cannot be reached. For example, once a stream's url has failed as
	 * UNREACHABLE, the next info request for it skips the fetch and shows the item's own details.
	 */
	private boolean isNewHtml(String newHtml) {
		if (newHtml == null) {
			return false;
		}
		if (newHtml.equals(lastHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * False without a bound cache service or with a null or empty path; otherwise the path is
	 * resolved by the cache service and checked on disk.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.resolveCachePath(path)).exists();
	}
	
	/**
	 * Builds "title (artist, album, year) url", leaving out empty parts. Example: title "A", year
	 * "1999", no artist or album, url "u" gives "A (1999) u". With no title the url alone is used,
	 * and all of it goes into the listening_to string; with neither, the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				String titleWithDetails = item.title;
				// Example with artist "B", year "1999" and no album: "A" becomes "A (B, 1999)";
				// with album "C" only it becomes "A (C)".
				if (hasArtist || hasAlbum || hasYear) {
					titleWithDetails += " (";
					if (hasArtist) {
						titleWithDetails += item.artist;
						if (hasAlbum) {
							titleWithDetails += ", " + item.album;
						}
						if (hasYear) {
							titleWithDetails += ", " + item.year;
						}
					} else {
						if (hasAlbum) {
							titleWithDetails += item.album;
							if (hasYear) {
								titleWithDetails += ", " + item.year;
							}
						} else if (hasYear) {
							titleWithDetails += item.year;
						}
					}
					titleWithDetails += ")";
				}
				// The url is appended after a space when the item has one.
				if (item.hasUrl()) {
					if (titleWithDetails.length() > 0) {
						titleWithDetails += " ";
					}
					titleWithDetails += item.url;
				}
				nowPlayingText = titleWithDetails;
			} else if (item.url != null && item.url.length() > 0) {
				nowPlayingText = item.url;
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}
	
	/**
	 * Applies the order to our playlist and to the service's, shuffling ours first. The service's
	 * list is shuffled only when sameOrderAs finds its order differs from ours, so a list already
	 * in our order is not shuffled again. The choice is then saved to preferences, where
	 * getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder playlistMode, String toastMessage) {
		if (playlist != null) {
			playlist.order = playlistMode;
			if (playlistMode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.order = playlistMode;
			if (playlistMode == Playlist.PlaylistOrder.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.sameOrderAs(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, playlistMode.name());
				// commit writes synchronously, so a getShuffleMode call straight after sees the
				// new value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Sets the repeat mode on the service and on our playlist, redraws the icon and saves the
	 * choice for getRepeatMode; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Codes 1 to 3 are used both as pending request codes and as runtime permission request codes,
	 * so onRequestPermissionsResult can tell which sound type to set; 50 marks the write-settings
	 * screen result.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Keys in the getPrefs preferences file, holding enum names.
	 */
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * First step when WRITE_SETTINGS is missing: stores the request and asks the user. OK opens
	 * the system write-settings screen for this package and onActivityResult continues; the
	 * negative button or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}			
		};
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev603083.app925372"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	
	/**
	 * Second step: needs WRITE_EXTERNAL_STORAGE. When it is already granted, the request code is
	 * mapped to a RingtoneManager type, the sound is set at once and the pending request is
	 * cleared. Otherwise the permission is requested with the same code, after an explanation
	 * dialog when the system asks for one, and onRequestPermissionsResult finishes the job.
	 */
	private void requestSetSoundPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {	
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested
				// once the user confirms it.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}			
				};
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The pending code set at the top of this method is used as the
							// permission request code.
							ActivityCompat.requestPermissions(Audio491209.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_CODE_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}		
	}
	
	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int labelResId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResId);
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone when setting a ringtone; each failure shows a toast. When all pass,
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				// An out-of-range index gives null here, so it ends in an error toast rather than
				// an exception.
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.streamType.isLive()) {				
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {				
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent svc = new Intent(this, SetRingtoneService.class);
					svc.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_ITEM", item);
					svc.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					svc.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(svc);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();															
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}		
	}
	
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * volatile so a write from whichever thread runs the live-info callback is seen by the next
	 * isNewHtml check.
	 */
	private volatile String lastHtml;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when no title view exists, and is
	 * compared with the no_track string to tell placeholder from real text.
	 */
	private String statusText;
	
	/**
	 * 0 accepts a saved playlist whatever its age; a larger value accepts it only up to that age
	 * in milliseconds, and an older one comes back not loaded.
	 */
	private void loadPlaylistWithin(long loadMillisecs) {
		// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
		// expansion.
		Intent svc = new Intent("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.action.LOAD", null, this, Audio491209_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491209_playlist.json");
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMillisecs);
		startService(svc);
	}
	
	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
	 * the active color; OFF and any other value show the plain drawable in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
	}
	
	/**
	 * SHUFFLE only changes the tint and keeps the current drawable; every other value sets the
	 * shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}		
	}

	/**
	 * Marks the track current in our playlist, takes the item at the same position from the
	 * adapter and, when both it and the service exist, hands the playlist to the service and sends
	 * it a play command for that index. startService keeps the service running past an unbind;
	 * when not yet bound, the same intent is also used to bind, and onServiceConnected updates the
	 * UI.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
			audioService.setAutoResume(false);
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", trackIndex);
			startService(svc);
			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);				
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	@Override
	public void onItemClick(int position) {
		// A negative position, such as a row no longer in the adapter, is ignored.
		if (position < 0) {
			return;
		}		
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Play resumes at the playlist's current index (0 without a playlist). Previous and next go to
	 * the service only when it holds this playlist; otherwise they just move the current index and
	 * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startTrackIndex = 0;
					Intent playSvc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playSvc.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playSvc.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
					startService(playSvc);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The menu item id is the track position and the group id is the action, as set in
	 * onCreateItemContextMenu. Groups 1 to 3 set a sound through the permission steps, 4 shares, 6
	 * shows track info, and 11 to 19 act on the cache and on playback; an id of -1 or an unknown
	 * group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_CODE_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, trackIndex);
					}
					return true;
				}				
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_CODE_NOTIFICATION, trackIndex);					
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, trackIndex);
					}
					return true;
				}				
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSetSoundPermission(REQUEST_CODE_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM, trackIndex);
					}
					return true;
				}				
				break;
			case 4:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								// With nothing to describe, the share text names the app instead.
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();							
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
					return true;
				}				
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.streamType.isLive();
						pendingTrackInfoItem = audioItem;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
						// pendingTrackInfoItem.
						showDialog(3);
					}
				}
				return true;
			// Download, then play: builds a play command for AudioService carrying the track,
			// playlist id, manager prefix, title and a PendingIntent that reloads the playlist
			// file, and hands it to the cache service to fire when the download completes. Each
			// PendingIntent gets its own IdGenerator request code, because PendingIntents with the
			// same request code and an equal intent would be the same one.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent svc = new Intent("com.mivorio.dev603083.app925372.audio.action.PLAY", null, this, AudioService.class);
						svc.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", trackIndex);
						svc.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							svc.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						svc.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_MANAGER_PREFIX", Audio491209_PlaylistManager.getActionPrefix());							
						if (trackTitle != null && !trackTitle.isEmpty()) {
							svc.putExtra("com.mivorio.dev603083.app925372.extra.TITLE", trackTitle);
						}							
						Intent loadIntent = Audio491209_PlaylistManager.createLoadIntent(this, "Audio491209_playlist.json");
						svc.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));							
						PendingIntent pendingIntent = PendingIntent.getService(this, requestId, svc, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								Intent cacheSvc = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheSvc.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", audioItem.url);
								cacheSvc.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", true);
								cacheSvc.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheSvc);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues the download without playing afterwards; without a bound cache service the
			// request goes to it as an intent.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.url);
						} else {
							Intent svc = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", audioItem.url);
							svc.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", false);
							startService(svc);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Both groups simply play the track at this position.
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this track is the current one in the service's matching
			// playlist.
			case 16:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startTrackIndex = 0;
					audioService.setAutoResume(false);
					Intent pauseSvc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseSvc);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startTrackIndex = 0;
					audioService.setAutoResume(false);
					Intent stopSvc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopSvc);
				}
				break;
			// For the current track the service seeks to 0 and the stored progress is reset; for
			// any other track only the stored progress is reset, and only with a bound cache
			// service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startTrackIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
						}
						update = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
							update = true;
						}
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly or through an intent when the cache service is not
			// bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.url);
						} else {
							Intent svc = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							svc.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", audioItem.url);
							startService(svc);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	private void expandPlaylist() {
		// Stores a new, empty playlist built from the saved modes as the manager's current one,
		// then asks the manager to expand the resource arrays into it and save the result to the
		// playlist file. The answer comes as PLAYLIST_EXPANDED or ERROR, and both stop the spin
		// started here.
		Intent svc = new Intent("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491209_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = "Audio491209/playlist_925372_603083_491209";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.order = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.owner = this.getClass().getName();
		Audio491209_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491209_track_files);
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491209_track_titles);
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491209_track_descriptions);
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491209_track_types);
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491209_playlist.json");
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svc);
		startRefreshSpin();
	}
	
	/**
	 * Hands the new playlist to the service while keeping its place. The callers have already made
	 * it this.playlist, so unless the service holds that very list, the new list must match the
	 * service's, or nothing is handed over. The current index is found by item and then by url.
	 * The service's playback state is copied over before the switch.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Without a bound service or a playlist nothing happens; a service with no playlist simply
		// takes the new one.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initRandom();
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// Used when the service list's index does not point at the service's current
					// item. For example, if that item's url is now at position 3 of the new list,
					// the index becomes 3; a track found neither by item nor by url leaves the
					// index unchanged.
					if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = playlist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}					
				}
				playlist.playbackState = audioService.getPlaybackState();
			}

			// startTrackIndex is reset each time a playlist is handed over, as in the other
			// hand-over points.
			audioService.setPlaylist(playlist);
			audioService.startTrackIndex = 0;
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is) to this activity's own preferences, where
	 * refreshPlaylistView reads it back, together with the playback state and current track.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A named file shared by the repeat and shuffle settings, separate from the getPreferences
	 * file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
		"com.mivorio.dev603083.app925372.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF and valueOf never returns null, so the fallbacks below apply
	 * only when getPrefs returns null; a stored name that is not a RepeatMode makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeName = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistOrder getShuffleMode() {
		Playlist.PlaylistOrder playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String playlistModeName = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistOrder.valueOf(playlistModeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.order;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	/**
	 * Both are replaced by applyToolbarColors, which onCreate calls.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private AudioServiceReceiver receiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * statusText is updated before the view lookup, so comparisons with the placeholder work even
	 * when the layout has no title view.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * -1 takes the active color from the toolbar theme; any other value is used as is. The
	 * inactive color is derived from the theme and the active color, or equals the active color
	 * when no theme is set. Playback buttons and time labels get the active color and the shuffle
	 * and repeat indicators the inactive one, until the icon updates tint them again.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int baseThemeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
			if (baseThemeResId != 0) {
				this.activeColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, baseThemeResId));
			}
		} else {
			this.activeColor = swatchColor;
		}		
		this.inactiveColor = this.activeColor;
		int baseThemeResId = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
		if (baseThemeResId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, baseThemeResId), this.activeColor);
		}
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(this.activeColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(this.activeColor);
		}
		v = (ImageView)findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView)findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(activeColor);
		}
	}

	/**
	 * themePrimary of -1 leaves the controls' background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int themePrimary, int swatchColor) {
		if (themePrimary != -1) {
			toolbarColor = themePrimary;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchColor);
	}

	/**
	 * Order matters: the controls stub is inflated before its buttons are looked up, the recycler
	 * view is set up before anything can call refreshPlaylistView, and saved state is restored
	 * before the playlist source is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio491209_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own root.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

	      recyclerView = (RecyclerView)findViewById(R.id.recycler);
	      recyclerView.setHasFixedSize(true);
	      layoutManager = new LinearLayoutManager(this);
	      recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean needsLoad = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info request that was running when the state was saved makes the load below
			// accept the saved playlist whatever its age (a maximum age of 0).
			needsLoad = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		playFirstPending = false;
		// When the manager is already expanding, no new load starts; on a fresh start
		// expandability is worked out again, and the spin shows while the manager loads or
		// expands.
		if (Audio491209_PlaylistManager.isExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio491209_track_types, R.array.Audio491209_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio491209_PlaylistManager.isLoadingOrExpanding(this)) {
				startRefreshSpin();
			}
		} else {
			// An expandable list is loaded from its saved file, accepting any age (0) while track
			// info was showing or being fetched and otherwise at most one day (86,400,000 ms); a
			// list that is not expandable is built straight from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio491209_track_types, R.array.Audio491209_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistWithin(needsLoad || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.key = "Audio491209/playlist_925372_603083_491209";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio491209_track_files, R.array.Audio491209_track_titles, R.array.Audio491209_track_descriptions,
						R.array.Audio491209_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.order = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		applyToolbarColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpin();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);					
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled so its callback cannot post dialogs to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
	    case R.id.refresh:
	    	{
				// The list position is saved before the expansion replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
	    	}
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackName = audioService.getTrackTitle();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlayingText = buildNowPlayingText(currentItem);
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(send);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		// The list position is saved each time the activity leaves the foreground.
		super.onPause();
		savePlaybackPosition();
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String titleToUse = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(titleToUse);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted because scrollTo has no effect before the view is
						// laid out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}								
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}		
			}
			return;
		}
		if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.streamType.isLive()) {
					if (isNewHtml(item.url)) {
						pendingTrackInfoItem = item;
						LiveTrackInfoTask.ResultCallback downloadListener = new LiveTrackInfoTask.ResultCallback() {
							@Override
							public void onTrackInfoLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}

							// Only these two codes are recorded; other errors leave the url
							// eligible for a new fetch.
							@Override
							public void onError(String url, int code) {
								// A status page that is not one, or cannot be had, is not fetched
								// again (see isNewHtml).
								if (code == LiveTrackInfoTask.NOT_A_STATUS_PAGE || code == LiveTrackInfoTask.UNREACHABLE) {
									lastHtml = url;
								}
							}
						};
						LiveTrackInfoTask liveTask = new LiveTrackInfoTask(downloadListener);
						trackInfoTask = liveTask;
						liveTask.execute(item.url);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					// The result may arrive off the main thread, so the dialog work is posted
					// through the handler; a null result falls back to the item's title with empty
					// details.
					InfoCallback downloadListener = new InfoCallback() {
						@Override
						public void onInfoLoaded(final TrackInfo audioInfo) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (audioInfo != null) {
											trackInfoTitle = audioInfo.title;
											trackInfoAlbum = audioInfo.album;
											trackInfoArtist = audioInfo.artist;
											trackInfoYear = audioInfo.year;
										} else {
											trackInfoTitle = item.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
										}
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened relative to the playlist folder: folder "music" and url
					// "a.mp3" open "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(downloadListener);
						trackInfoTask = assetTask;
						try {
							String relativePath = item.url;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								relativePath = folder + "/" + relativePath;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(relativePath);
							assetTask.execute(assetFileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}										
								});
							}
							return;
						}
					} else {
						FileTrackInfoTask fileTask = new FileTrackInfoTask(downloadListener);
						trackInfoTask = fileTask;
						fileTask.execute(item.url);						
					}
					return;									
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}										
				});
			}
		}
	}
	
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the task state at once and posts the dialog switch. Live metadata puts the song
		// title under the item title after a blank line and fills the status section with online
		// state, listeners and bitrate; empty metadata, compared by identity with
		// StreamMetadata.empty(), shows the title alone.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String text = metadata.getSongTitle();
						if (text.length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + text;
						} else {
							trackInfoTitle = item.title;
						}
						int resId = metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						text = getString(resId);
						text += lineSeparator;
						text += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_max_listeners, metadata.maxListeners);
						text += lineSeparator;
						text += getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoShoutcast = text;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);		
				}
			});
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					subItem = subMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subItem = subMenu.findItem(R.id.repeat_mode_all);
					break;
				case OFF:
				default:
					subItem = subMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_RINGTONE:
		case REQUEST_CODE_NOTIFICATION:
		case REQUEST_CODE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				switch (requestCode) {
				case REQUEST_CODE_RINGTONE:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_NOTIFICATION:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_ALARM:
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;				
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expanded playlist is expanded again and a saved one is reloaded if at most
		// 24 h old; an older one comes back not loaded and is expanded again.
		if (playlistExpandable) {			
			// Only expandable playlists are refreshed on return, and what happens depends on the
			// status the manager stored.
			AdManager.refresh();
			PlaylistManagerStatus status = Audio491209_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylistWithin(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause sets it
		// back to false.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent svc = new Intent("com.mivorio.dev603083.app925372.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
			bindService(svc, this.playbackConnection, Context.BIND_AUTO_CREATE);
			// cacheBound takes bindService's return value, so onStop unbinds only a bind that was
			// accepted.
			cacheBound = bindService(new Intent("com.mivorio.dev603083.app925372.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev603083.app925372.AudioCache.broadcast.STATUS_CHANGE");
			f.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.DELETED");
			f.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.LOADED");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcaster.registerReceiver(cacheReceiver, f);
		}
		if (this.receiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev603083.app925372.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			if (receiver != null) {
				localBroadcaster.registerReceiver(receiver, f);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev603083.app925372.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcaster.registerReceiver(setRingtoneReceiver, f);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcaster.registerReceiver(playlistManagerReceiver, f);
			}
		}
		updatePlaybackUi();
	}
	
	/**
	 * LOADED and EXPANDED replace the playlist with the manager's, keep the saved repeat and
	 * shuffle settings over the file's, hand the list to the service and redraw; LOADED also saves
	 * it back. NOT_LOADED starts an expansion, and an ERROR stops the spin only for a failed
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service's list
				// with the old one; true also when the service has no playlist.
				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.PlaylistOrder savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio491209_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.order = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
            		updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
	           		savePlaylist();
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved file that is missing, too old or unreadable leads to a fresh expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.PlaylistOrder savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio491209_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.order = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
            		updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startTrackIndex = 0;
					}
				}
				// The spin stops even when the manager returned no playlist.
				stopRefreshSpin();
			} else if ("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws when the status extra is not a PlaylistManagerStatus name.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpin();
						break;
					default:
						break;
					}	
				}
			}
			
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev603083.app925372.SetRingtoneService.ERROR".equals(action);
			}
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();	
		if (playlistExpandable && !Audio491209_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(this.playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcaster.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (receiver != null) {
			localBroadcaster.unregisterReceiver(receiver);
			receiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;		
		seekBar = null;
		stopRefreshSpin();
		stopBlinking();
	}

	/**
	 * The manager reads the playlist from its static current slot, so setCurrentPlaylist has to
	 * run before the save command is sent.
	 */
	private void savePlaylist() {
		Intent svc = new Intent("com.mivorio.dev603083.app925372.Audio491209.PlaylistManager.action.SAVE", null, this, Audio491209_PlaylistManager.class);
		svc.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491209_playlist.json");
		Audio491209_PlaylistManager.setCurrentPlaylist(playlist);
		startService(svc);
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, starts a
	 * sync pass, scrolls back to the saved row, and consumes any pending auto-play once a playlist
	 * and service are both present.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491209));
        } else {
        	AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
        }
		startCacheSync();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// restore track position in list
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		// An auto-play request runs only if the service is stopped, or paused on another playlist,
		// so a service playing any track is not interrupted; the request is used up either way.
		if (autoPlayTrack >= 0) {
			boolean playlistMatches = playlist.matches(audioService.getPlaylist());
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
			if (canAutoPlay) {					
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			playFirstPending = false;
		} else if (playFirstPending) {
			boolean playlistMatches = playlist.matches(audioService.getPlaylist());
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistMatches);
			if (canAutoPlay) {					
				playTrack(0);
			}
			playFirstPending = false;
		}		
	}
	
	/**
	 * Leaving by the home key or a similar hint does nothing extra here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
}
