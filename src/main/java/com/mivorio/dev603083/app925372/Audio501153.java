/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps their download
 * state in step with a bound AudioCacheService. onCreate builds the playlist from resource arrays
 * or asks a playlist manager service to load or expand it, and the manager's answers come back as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * four receivers, and onStop saves the playlist, unbinds and unregisters them, so the service
 * references are usable only between those two calls. The playlist field, the audioService and
 * audioCacheService references and the pending permission and track info fields are shared by the
 * callbacks, receivers and menu handlers. Repeat and shuffle modes are kept in a private
 * preferences file and pushed into the playlist, the service and the indicator icons together.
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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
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

public class Audio501153 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Opens the named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys. It is a
     * different store from getPreferences(MODE_PRIVATE), which savePlaybackState and refreshList
     * use for the list scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app925372.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Answers every cache status, delete and load broadcast the same way: the list is redrawn so
     * row badges show the new cache state, then a fresh sync pass reconciles the cache entries
     * with the stored files and the player.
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
        // cancel(true) asks the running pass to stop. Its loop checks isCancelled on each track
        // and its onPostExecute skips the redraw once cancelled, so only the newest pass updates
        // the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the playlist and both services through this reference in doInBackground,
        // so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Turns the player service's broadcasts into seek bar, time, title and button updates.
     * Registered for five actions in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before any UI changes, so this screen
            // never shows progress for a list it doesn't display.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.STATE");

                intent.getIntExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);

                // The extra must hold the exact name of a PlaybackState constant; valueOf throws
                // on any other string, null included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // A new track is loading: take its title from the service, show the pause
                    // button and restart the seek bar and current time from zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // updatePlayerUi resets the seek bar maximum to the new duration and starts
                    // the once-a-second progressUpdater.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // The play button shows again and the current time starts blinking until the
                    // next Preparing, Playing or Stopped state.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    // The title is blanked only when it holds real text; the no_track placeholder
                    // is left in place, so a stop after an empty state keeps showing it.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the row marked as current follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the units of seekBar's maximum, which updatePlayerUi sets
                // from audioService.getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app925372.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. If the player is
                // stopped and the title holds real text, the new text is replaced with a blank, so
                // a stopped player shows no stale track name.
                if ((playingText == null) || (playingText.length() == 0)) {
                    playingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    playingText = "";
                }
                setTrackTitle(playingText);
            } else if (!"com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev603083.app925372.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager service's results: a loaded file, a missing file, an expanded
     * playlist or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // had no playlist or was playing the old copy of this list. Only then is the
                // service moved over to the new instance.
                boolean isPlayingMirror = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes come from preferences, not from the loaded file, so a mode the user
                // picked after the file was written still applies.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static field instead of the
                // broadcast; null means nothing usable was produced, and the screen keeps its
                // current list.
                Playlist playlist = Audio501153_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio501153.this.playlist = playlist;
                    Audio501153.this.playlist.repeatMode = repeatMode;
                    Audio501153.this.playlist.order = shuffleMode;
                    // Copies the service's current track and playback state into the new playlist
                    // when the service is playing a matching list, then hands that playlist to the
                    // service.
                    mergeLoadedPlaylist(Audio501153.this.playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the list back to the file straight away so the stored copy carries
                    // the current repeat and shuffle modes.
                    savePlaylist();
                    if (isPlayingMirror) {
                        audioService.setPlaylist(Audio501153.this.playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updatePlayerUi();
                    // updatePlayerUi shows the paused position, but blinking has to be restarted
                    // separately because the blink timer isn't part of that method.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build it from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but with no save here, because
                // expandPlaylist asked the manager to save after expanding, and no updatePlayerUi
                // call.
                boolean isPlayingMirror = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist playlist = Audio501153_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio501153.this.playlist = playlist;
                    Audio501153.this.playlist.repeatMode = repeatMode;
                    Audio501153.this.playlist.order = shuffleMode;
                    mergeLoadedPlaylist(Audio501153.this.playlist);
                    refreshList();
                    updateModeIcons();
                    if (isPlayingMirror) {
                        audioService.setPlaylist(Audio501153.this.playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                // The refresh progress started by expandPlaylist stops whether or not the
                // expansion produced a playlist.
                hideRefreshAction();
            } else if (!"com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds "audio" + "_" + "event", which is "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_" + "event";
    }

    /**
     * Checks each precondition in turn, each failure shows a toast and returns, then passes the
     * item, its folder and the type to SetRingtoneService. getRingtoneTypeName throws for any type
     * other than the ringtone, notification and alarm types, so callers must pass one of those
     * three. Example: on a device with no phone radio, TYPE_NOTIFICATION gets through while
     * TYPE_RINGTONE stops at the telephony check.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex is checked first so getItem is never called with an index outside the list.
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no finite file to store, so it can't become a ringtone, notification
        // or alarm sound.
        if (item.streamType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Permission request codes, also stored in pendingPermissionCode: 1 maps to TYPE_RINGTONE, 2
     * to TYPE_NOTIFICATION and 3 to TYPE_ALARM, both in requestRingtonePermission and in
     * onRequestPermissionsResult.
     */
    private final static int permissionRequestRingtone = 1;
    private final static int permissionRequestNotificationSound = 2;
    private final static int permissionRequestAlarmSound = 3;

    /**
     * -1 in either field means no request is pending. Both are always set together and cleared
     * together.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * @param permRequestType permission request type (1=Ringtone, 2=Notification sound, 3=Alarm sound)
     * @param trackIndex      index of the track to use
     */
    private void requestRingtonePermission(final int permRequestType, final int trackIndex) {
        // Stored before anything else because the answer may come back later through the rationale
        // dialog, onRequestPermissionsResult or onActivityResult, and those paths need the type
        // and track.
        pendingPermissionCode = permRequestType;
        pendingTrackIndex = trackIndex;

        // Three paths: explain and then ask, ask straight away, or, when storage write is already
        // granted, set the sound at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // should provide UI that communicates to the user why permission is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Reads the stored code rather than the parameter; the two
                                        // are equal unless another request overwrote the field
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio501153.this, requestPermissions, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining, or any other button, drops the pending
                                        // request so a later grant can't set a sound nobody asked
                                        // for.
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission
                String[] requestPermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The answer arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, requestPermissions, permRequestType);
            }
        } else {
            // we have permission
            switch (permRequestType) {
                // A code other than the three known ones sets nothing; the pending state is
                // cleared below either way.
                case permissionRequestRingtone:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case permissionRequestNotificationSound:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case permissionRequestAlarmSound:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the permission state
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system screen that grants permission to change system settings, needed
     * on Android M and later before a sound can be set. The type and track are kept in the pending
     * fields so onActivityResult can resume once the user comes back.
     */
    private void requestWriteSettingsPermission(final int permRequestType, final int trackIndex) {
        pendingPermissionCode = permRequestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User chose OK button
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI tells the settings screen which app's switch to
                                // show.
                                intent.setData(Uri.parse("package:com.mivorio.dev603083.app925372"));
                                // Request code 50 is the value onActivityResult checks for this
                                // screen.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * @param requestCode int requestCode
     * @param resultCode  int resultCode
     * @param intent      Intent intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // resultCode isn't consulted; canWriteSettings checks the real grant after the user
            // returns from the settings screen.
            case 50:
                if (canWriteSettings()) {
                    // Resume setting the pending ringtone type
                    if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                        // Chains into the storage permission step, which may show its own
                        // rationale dialog or request before the sound is finally set.
                        requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    // Clear any pending state that would allow us to set ringtone after permission
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Fills the fields onPrepareDialog shows in the track info dialog. Artist, album and year are
     * always blanked here, so onPrepareDialog hides those sections, and the description comes from
     * the item itself.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // Null and the StreamMetadata.empty() instance both take the plain branch, which shows the
        // item's own title and no listener block.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String newline = System.getProperty("line.separator");
            // Example: an item titled "Station" with song title "Song A" gives "Station", a blank
            // line, then "Song A"; an empty song title leaves just "Station".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;

            // Five lines: online status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, with no line break after the last.
            StringBuilder sb = new StringBuilder();
            sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            shoutcastInfo = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a track info lookup finishes, and directly for a live stream whose URL isn't
     * looked up. The pending task and item are cleared first, so a recreation after this point
     * won't start the lookup again.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, which was created with the activity, so it
            // runs on that thread even when a background task's callback calls this method.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next
                    // showDialog(PROGRESS_DIALOG) recreates it and onPrepareDialog starts a new
                    // lookup.
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    // A new track's info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.url);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Builds a share line from a track. Example: title "Song", artist "A", year "1999" and URL "u"
     * give "Song (A, 1999) u" inside the listening_to string. With no title only the URL is used,
     * and with neither the result is "", which callers replace with the app name.
     */
    private String describeTrack(AudioItem item) {
        String describeText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The brackets are added only when at least one of artist, album or year is
                // present, and the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // The URL is appended after a space so a shared message carries both the
                // description and the link to the track.
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                describeText = title;
            } else {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    describeText = item.url;
                }
            }
        }

        // An empty description returns "" and is not wrapped in listening_to.
        return describeText.length() > 0 ? getString(R.string.listening_to, describeText) : "";
    }

    /**
     * Syncs the player controls with the service. The seek bar is looked up again on each call
     * because onStop clears the cached reference. When the service is playing this playlist, the
     * maximum, position, times and title come from the service, and progressUpdater is started if
     * it plays; otherwise everything resets to zero and the no_track placeholder.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded only the progress is reset; the maximum, times and title
                // keep whatever they last held.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // The maximum is the duration, so every setProgress and seekTo in this class
                    // uses the units getDuration returns.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no title view yet or it shows the
                    // placeholder, so text from a NOW_PLAYING_TEXT broadcast isn't overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    String currentTimeText;
                    // -1 means the service can't report a position, shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int duration = audioService.getDuration();
                    String totalTimeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every second for as long as the service
                        // reports that it plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // The listener is replaced on each call, so only one is ever attached.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the progressUpdater and broadcast updates
                        // call setProgress with fromUser false, so they don't send seeks back to
                        // the player.
                        if (fromUser) {
                            if (audioService != null) {
                                // While the service plays another playlist, a drag moves the time
                                // text but sends no seek.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The list is redrawn so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks the view up once and caches it; a layout without it makes the call do nothing.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing. onSaveInstanceState saves it and other
     * methods compare it with the no_track placeholder.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play shows when the player is idle or busy with another playlist; pause shows only while
        // this playlist plays. Exactly one of the two is visible whenever both views exist.
        boolean showPlay = !isPlaying || !isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time visible, so a stop during the hidden half of a blink
        // doesn't leave it invisible.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons are drawn from the stored preferences, not from the playlist or the service.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * One Toast is reused, so repeated mode taps replace the message on screen instead of queueing
     * a new toast each time.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;

    private Toast toast = null;

    /**
     * Set only by onCreateOptionsMenu and only when needRefresh is true; null before the menu
     * exists, which is why showRefreshAction may have to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Asks onCreateOptionsMenu to start the refresh progress once the refresh item exists. Saved
     * and restored across recreation.
     */
    private boolean progressOnRefresh;
    /**
     * Keeps the refresh item in the options menu; true only for a playlist the manager can expand.
     */
    private boolean needRefresh;
    /**
     * -1 until onCreate resolves the theme color; it is used when the app name fills an empty
     * share message.
     */
    int accentColor = -1;

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean retainingConfig;

    /**
     * True when the resource arrays describe a playlist the manager loads and expands; it decides
     * between loadPlaylist and building the list in memory, and whether onStop and onRestart talk
     * to the manager.
     */
    private boolean playlistExpandable;

    private CacheSyncTask cacheSyncTask;

    /**
     * This screen's list. It may be replaced by the service's own instance when the two match, so
     * both then share the current index and order.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private int toolbarColor;

    /**
     * Both colors start the same and are recomputed by applyThemeColors; activeIconColor is the
     * one shown for an inactive repeat or shuffle mode.
     */
    private int normalIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * Last title text shown; compared with the no_track placeholder to tell real text from the
     * empty state.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is issued and serviceBound once connected. onStart
     * binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches that decide which context-menu and options-menu entries exist; none is changed in
     * this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    // Whether the current time is hidden in the blinking (paused) state
    private boolean timeHidden = false;

    /**
     * Display rotation captured in onCreate; lockScreenOrientation uses it to choose the normal or
     * reversed orientation.
     */
    private int displayRotation = -1;
    /**
     * autoPlayTrack is the track index asked for by the launching intent, and -1 means none. Both
     * are consumed once by onServiceConnected or refreshList.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Asks the manager to read the saved playlist file. The answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, the second leading to expandPlaylist. onCreate passes 0 as the
     * maximum age while track info is shown or being fetched, and 24 hours otherwise.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.action.LOAD", null, this, Audio501153_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager service. The refresh
     * progress runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
     */
    private void expandPlaylist() {
        // Start expansion service
        Intent intent = new Intent("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501153_PlaylistManager.class);

        // An empty playlist carrying the key, modes and owner is handed to the manager first, so
        // its expansion fills a list that already has this screen's settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();
        // The manager reads this static slot, so it has to be filled before startService.
        Audio501153_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501153_track_files);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501153_track_titles);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501153_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501153_track_types);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded list to the file, which is why the EXPANDED
        // handler doesn't save it again.
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private boolean isPlayingCurrentPlaylist() {
        // False with no service or no playlist; otherwise matches decides whether the service's
        // list is this screen's list.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Created with the activity on its main thread; track info results and fallbacks are posted
     * here so dialog calls run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connect the controls are synced first, then the playlists are reconciled, then any
     * auto-play request runs. If the service has no playlist or an empty one it receives this
     * screen's list; if its list matches this one, the screen adopts the service's instance so
     * both see the same current track. setAutoResume(false) goes with both handovers.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    audioService.setPlaylist(Audio501153.this.playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                } else if (Audio501153.this.playlist.matches(playlist)) {
                    // Adopting the service's instance keeps its current index and playback state,
                    // which the adapter then shows.
                    Audio501153.this.playlist = playlist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit track from the launching intent wins over the plain pending flag,
                // which starts from track 0; both are cleared after use so a reconnect won't
                // replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Initialize buttons for the current mode
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * On connect the service is pointed at its data file, merges this screen's cache key, then a
     * sync pass runs, so the pass sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile(CACHE_FILE);
            audioCacheService.mergeCache(CACHE_KEY);
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Both the bound flag and pendingLoadTask are cleared when the cache service goes
            // away.
            pendingLoadTask = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Moves the seek bar and time every 1000 ms and reposts itself only while the service still
     * reports that it plays, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // SeekBar keeps progress within its range, so an unknown position of -1
                        // shows as the start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position, so onContextItemSelected reads it as the track
     * index, and the group id picks the action. The ringtone entry is offered only on a device
     * with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position holds an item; other entries still
                // appear under a generic header.
                menu.add(trackItemInfo, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(trackItemRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(trackItemNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(trackItemAlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(trackItemShare, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play gives the service this playlist first, so it starts here even if the service was on
        // another list, beginning at the playlist's current index or at 0 with no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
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
            // With the service on this playlist, the step goes to the service; otherwise only the
            // list's own current index moves and the list is redrawn, with nothing played.
            if (isPlayingCurrentPlaylist()) {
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
            if (isPlayingCurrentPlaylist()) {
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
            // Shuffle toggles between two orders, and repeat cycles OFF, then ONE_TRACK, then
            // ALL_TRACKS, then back to OFF, each change with a toast.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same content layout onCreate uses.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running track info lookup is cancelled so its callback doesn't reach a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the playlist's current index, then plays only when the adapter yields an item at that
     * position and the service exists; otherwise just the index moves. The position is used both
     * as an adapter position and as a playlist index, so the two must line up.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle finds the view again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // syncs the controls; when bound, they are synced at once.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True when the URL differs from the last one remembered as bad
        boolean isNew = (html != null) && !html.equals(lastBadHtml);

        return isNew;
    }

    /** Holds the screen in the orientation it was created in, from the display's rotation then. */
    void lockScreenOrientation() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The reversed orientation is chosen for a 180 degree rotation, or for 270 in landscape
        // and 90 in portrait. Example: landscape with ROTATION_90 gives
        // SCREEN_ORIENTATION_LANDSCAPE, while ROTATION_270 gives the reversed landscape.
        boolean reverse = displayRotation == Surface.ROTATION_180 || displayRotation == (landscape ? Surface.ROTATION_270 : Surface.ROTATION_90);
        if (landscape) {
            setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    void unlockScreenOrientation() {
        // Called when the track info dialog is dismissed or cancelled, returning orientation to
        // the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** New track info is shown from its top. */
    void setInfoHtml() {
        trackInfoScrollY = 0;
    }

    private boolean cachedFileExists(String path) {
        // False without a bound cache service or with an empty path; otherwise the path is
        // resolved by the service and checked on the file system.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.resolveCachePath(path)).exists();
    }

    private boolean canWriteSettings() {
        // Check for permission to write system settings, needed to change the ringtone
        boolean allowedToSetRingtone = true;
        // Before Android M no separate grant is needed, so the result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasNeededPermission = Settings.System.canWrite(this);

            if (!hasNeededPermission) {
                allowedToSetRingtone = false;
            }
        }
        return allowedToSetRingtone;
    }

    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present, so only an explicit
        // PHONE_TYPE_NONE hides and blocks the ringtone option.
        return (telMan == null) || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String PLAYLIST_FILENAME = "Audio501153_playlist.json";
    private static String CACHE_FILE = "audio_cache.dat";
    private static String CACHE_KEY = "Audio501153_cache.dat";
    private static String PLAYLIST_KEY = "Audio501153/playlist_925372_603083_501153";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of the saved playlist file.
     */
    private final static long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L; // 24 hours

    private AudioCacheController pendingLoadTask;

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, as with an empty or unlaid list,
            // becomes 0. refreshList scrolls back to this row.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Written only when a playlist exists, from its playback state and current
                        // index.
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * URL of the live stream remembered as bad, compared by isNewBadHtml and carried across
     * recreation in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. Saved across recreation so onCreate knows a lookup was
     * running; showTrackInfo and cancellation clear it.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Text for the track info dialog, filled by fillTrackInfo and saved across recreation so the
     * dialog reopens with the same content.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the info dialog: 0 for new info, or the saved offset after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog is open; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button id; the cancel
        // listener covers back presses and touches outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Create the track info and progress dialogs
     *
     * @param id id of the dialog to create
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Indeterminate dialog shown during a lookup. Cancelling it cancels the task and
            // clears the pending item, so the lookup isn't restarted.
            case PROGRESS_DIALOG: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dlg;
            }
            case TRACK_INFO_DIALOG: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag stops onSaveInstanceState from marking the dialog
                            // as open.
                            showingTrackInfo = false;
                            unlockScreenOrientation();
                        }
                    })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                                unlockScreenOrientation();
                            }
                        });
                return builder.create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Update the dialog that we are about to show
     *
     * @param id     id of dialog about to be shown
     * @param dialog the dialog that will be shown
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each of the five sections is shown only when its text is non-empty; otherwise
                // its heading, divider and text are all hidden. The title falls back to the
                // track_has_no_title string.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the text has a
                            // height to scroll through.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }

                }
                break;
            }
            case PROGRESS_DIALOG: {
                // Start task here
                final AudioItem item = pendingItem;
                if (item != null) {

                    // A live stream whose URL is the remembered bad one skips the network and
                    // shows its info with empty metadata.
                    if (item.streamType.isLive()) {
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;

                            LiveTrackInfoTask.ResultCallback callback = new MetadataResultCallback(this, item);
                            LiveTrackInfoTask liveTask = new LiveTrackInfoTask(callback);
                            pendingTask = liveTask;
                            liveTask.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        InfoCallback callback = new TrackInfoDialogCallback(this, item);
                        if (item.isAsset()) {
                            // Give asset info
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String fromUri = item.url;
                                // Example: folder "tracks" and URL "a.mp3" open the asset
                                // "tracks/a.mp3"; a null or empty folder opens "a.mp3" as is.
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(fromUri);
                                assetTask.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                // When the asset can't be opened, the pending state is cleared and
                                // a fallback runnable is posted in place of a lookup result.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    Runnable r = new TrackInfoFallback(this, item);
                                    handler.post(r);
                                }
                            }
                        } else {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(item.url);
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so an error toast is
                    // posted.
                    if (handler != null) {
                        Runnable r = new TrackInfoErrorToast(this);
                        handler.post(r);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501153_activity_title);

        ViewStub myControls = (ViewStub) findViewById(R.id.music_controls);
        if (myControls != null) {
            myControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place instead of giving it a new
            // one.
            myControls.setInflatedId(View.NO_ID);
            if (myControls.inflate() == null) {
                myControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean needShowTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A lookup was running before recreation; this forces a reload with a maximum age of
            // 0.
            needShowTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnRefresh = savedInstanceState.getBoolean(STATE_PROGRESS_ON_REFRESH);

            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);

            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent callerIntent = getIntent();
        if (callerIntent != null) {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = callerIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            callerIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        if (!Audio501153_PlaylistManager.isLoading(this)) {
            // Show track list
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501153_track_types, R.array.Audio501153_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: when the info dialog was open, the age limit is 0; otherwise it is
                // 86,400,000 ms, and an older file leads to PLAYLIST_NOT_LOADED and a fresh
                // expansion.
                loadPlaylist(showingTrackInfo || needShowTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS);
            } else {
                // A playlist the resources describe fully is built in memory with the stored modes
                // and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Audio501153_track_files, R.array.Audio501153_track_titles, R.array.Audio501153_track_descriptions, R.array.Audio501153_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.owner = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A playlist load is already running
            if (savedInstanceState == null) {
                // These flags are set here only on a fresh start, since after recreation they were
                // restored from the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio501153_track_types, R.array.Audio501153_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio501153_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Read once here; lockScreenOrientation uses this value even after the device turns.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon color from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; if progress was asked for before
        // the menu existed, it starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnRefresh) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void refreshList() {
        // Does nothing until onCreate has set up the list view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and given the new playlist afterwards, so
        // scroll state and row views survive a reload.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501153));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Restore the previous scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isAlreadyServicePlaylist = playlist.matches(servicePlaylist);
                    // Auto-play starts only when the player is stopped, or paused on another
                    // playlist. Example: with the service paused on this same list, the request is
                    // used up without playing so the paused track stays as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyServicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isAlreadyServicePlaylist = playlist.matches(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyServicePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is running, which is how onCreate detects an
        // interrupted lookup.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the open dialog, since the field holds only the
                // offset it last restored.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_PROGRESS_ON_REFRESH, progressOnRefresh);

        outState.putBoolean(STATE_NEED_REFRESH, needRefresh);

        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to expandable playlists. After a stop the manager's last status decides:
        // EXPANDED rebuilds the list again, SAVED reloads it with the 24 hour limit, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio501153_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound at most once per start; cacheBound takes bindService's return,
        // so a failed bind is never unbound in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev603083.app925372.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent("com.mivorio.dev603083.app925372.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so each start registers it exactly once.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app925372.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.LOADED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev603083.app925372.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the player service connects, so it usually shows the empty state until
        // onServiceConnected syncs the controls again.
        updatePlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the platform asks for retained state during a configuration change; onPause
        // clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when the manager isn't already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio501153_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync pass is cancelled before the cache service is unbound, so its loop stops
        // through isCancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
        stopBlinking();
    }

    private void savePlaylist() {
        // Hands the playlist over through the manager's static slot, then asks it to write the
        // file; the PLAYLIST_SAVED answer needs no UI change.
        Intent intent = new Intent("com.mivorio.dev603083.app925372.Audio501153.PlaylistManager.action.SAVE", null, this, Audio501153_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio501153_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Prepares a newly loaded playlist for the service. If the service holds a list that neither
     * equals this screen's list nor matches the loaded one, nothing is handed over. Otherwise the
     * service's current track is located in the loaded list and made current there, its playback
     * state is copied and the loaded list is passed to the service.
     */
    private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initRandom();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        // Returning here leaves the service on its own list, so a load on this
                        // screen doesn't interrupt another playlist.
                        return;
                    }
                    // Keep the service's current track selected in the loaded playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is trusted only when the service's list still has the current item
                    // at that index; otherwise the item is searched for in the loaded list, first
                    // by identity and then by URL. Example: the service reports index 3, but the
                    // item there isn't the one playing; the playing item is found at 5, so the
                    // loaded list becomes current at 5.
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, from a track not found or no current item, fails isValidIndex, so the
                    // loaded list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the service list equals this screen's list, so the rows show
                // the player's state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Ids of the two managed dialogs, used by showDialog, onCreateDialog and onPrepareDialog.
     */
    final static int TRACK_INFO_DIALOG = 2;
    final static int PROGRESS_DIALOG = 3;

    /**
     * Context-menu group ids that onContextItemSelected dispatches on; the menu item id carries
     * the track index.
     */
    private final static int trackItemRingtone = 1;
    private final static int trackItemNotificationSound = 2;
    private final static int trackItemAlarmSound = 3;
    private final static int trackItemShare = 4;

    private final static int trackItemInfo = 6;

    private final static int trackItemPlay = 14;
    private final static int trackItemStream = 15;
    private final static int trackItemDownloadAndPlay = 11;
    private final static int trackItemCache = 12;
    private final static int trackItemCancelDownload = 13;

    private final static int trackItemDelete = 19;
    private final static int trackItemReset = 18;

    private final static int trackItemStop = 17;
    private final static int trackItemPause = 16;

    /**
     * Name of the preferences file that holds the repeat and shuffle modes.
     */
    private final static String USER_PREFS_NAME = "com.mivorio.dev603083.app925372.AudioActivity";
    /**
     * Bundle keys for the state onSaveInstanceState writes and onCreate reads back.
     */
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_LAST_BAD7 = "LastBad7Html";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String STATE_PROGRESS_ON_REFRESH = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own preferences written by savePlaybackState; the list index is read
     * back by refreshList.
     */
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_LIST_INDEX = "listIndex";
    private final static String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Extras read from the launching intent.
     */
    private final static String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistOrder order = getShuffleMode();
                MenuItem selectedOrderMenuItem = shuffleMenu.findItem(order == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedOrderMenuItem != null) {
                    selectedOrderMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int selectedModeMenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        selectedModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        selectedModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedModeMenuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selectedModeMenuItem = repeatMenu.findItem(selectedModeMenuItemId);
                if (selectedModeMenuItem != null) {
                    selectedModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // The share text is built in order of preference: the service's current title and
                // URL, then a description of this playlist's current track, then a line naming the
                // app.
                String playingText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // The no_track placeholder counts as no title, so it is never shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.url;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    playingText = describeTrack(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll row is saved before the list is rebuilt, so refreshList can scroll
                // back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            // The repeat menu items act only when a playlist exists; the toolbar indicator changes
            // the mode without that check.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must match a RepeatMode constant, and OFF is the default for a
            // missing key; the fallbacks after this run only when no preferences object was
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * OFF shows the plain repeat icon in activeIconColor; ONE_TRACK shows the single-repeat icon
     * and ALL_TRACKS the plain icon, both ending in normalIconColor, because the filter after the
     * switch replaces any earlier one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the icon and stores it. The menu
     * passes a null message, so only the toolbar indicator shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit makes the new mode readable at once by getRepeatMode, which the icons and
                // menus call.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must match a PlaylistOrder constant; SEQUENTIAL is the default for a
            // missing key.
            order = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeIconColor; SHUFFLE keeps the current drawable in
     * normalIconColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        // This playlist is reshuffled each time SHUFFLE is chosen, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            // The service's list is shuffled only when its order differs from this playlist's, so
            // a service sharing this instance, or already holding the same order, isn't shuffled
            // twice.
            if ((order == Playlist.PlaylistOrder.SHUFFLE) && ((playlist == null) || !servicePlaylist.sameOrderAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(order);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode and expandPlaylist read.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case permissionRequestRingtone: {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case permissionRequestNotificationSound: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case permissionRequestAlarmSound: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the permission state
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The item id is the track index from onCreateItemContextMenu; -1, or any group not
        // handled here, goes to the base class.
        if (itemId != -1) {
            final int menuGroupId = item.getGroupId();
            Intent intent;
            switch (menuGroupId) {
                case trackItemDownloadAndPlay: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.streamType.isLive()) {
                            // IdGenerator gives each PendingIntent its own request code, so two
                            // downloads in flight don't share and overwrite one PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;

                            // PendingIntent used when downloading and playing the downloaded track.
                            Intent downloadAndPlay = new Intent("com.mivorio.dev603083.app925372.audio.action.PLAY", null, this, AudioService.class);
                            downloadAndPlay.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", itemId);
                            downloadAndPlay.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                downloadAndPlay.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_ID", playlist.id);
                            }
                            downloadAndPlay.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_MANAGER_PREFIX", Audio501153_PlaylistManager.getActionPrefix());

                            String title = playlistItem.title;
                            if (title != null && !title.isEmpty()) {
                                downloadAndPlay.putExtra("com.mivorio.dev603083.app925372.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio501153_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            downloadAndPlay.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, downloadAndPlay, 0);

                            // Start download now for download and play
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent with the same autoplay PendingIntent
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.url, false, true, autoPlayIntent);
                                } else {
                                    // AudioCacheService not yet bound, so send the intent directly
                                    Intent cacheIntent = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", playlistItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Shown when no PendingIntent could be created for the play
                                // request.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues the track for caching without playing it; live streams and items that
                // can't be cached are skipped.
                case trackItemCache: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if ((playlistItem != null) && playlistItem.isCacheable() && !playlistItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playlistItem.url);
                            } else {
                                // AudioCacheService not yet bound, so send the intent directly
                                intent = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", playlistItem.url);
                                intent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case trackItemCancelDownload: {
                    // Cancelling needs the bound service, since no intent path is used for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.url);
                        }
                    }
                    break;
                }
                case trackItemPlay:
                case trackItemStream: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case trackItemInfo: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if ((playlistItem != null)) {
                            playlistItem.streamType.isLive();
                            // The pending item is set before showDialog because onPrepareDialog
                            // reads it to start the lookup.
                            pendingItem = playlistItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                }
                case trackItemReset: {
                    boolean changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        // For the track the service is on, playback seeks to 0 and the saved
                        // progress is zeroed; for another track only the saved progress is zeroed.
                        // The list is redrawn only when something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case trackItemPause: {
                    // Pause and stop act only on the track the service is currently on in this
                    // playlist; other rows ignore them.
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case trackItemStop: {
                    if ((audioService != null) && (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it isn't bound.
                case trackItemDelete: {
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(playlistItem.url);
                            } else {
                                // AudioCacheService not yet bound, so send the intent directly
                                intent = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", playlistItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case trackItemRingtone: {
                    if (ringtoneEnabled) {
                        // Write-settings access comes first; once granted, onActivityResult
                        // resumes with the storage permission step, and then setAsRingtone runs.
                        if (canWriteSettings()) {
                            requestRingtonePermission(permissionRequestRingtone, itemId);
                        } else {
                            requestWriteSettingsPermission(permissionRequestRingtone, itemId);
                        }
                    }
                    break;
                }
                case trackItemNotificationSound: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(permissionRequestNotificationSound, itemId);
                        } else {
                            requestWriteSettingsPermission(permissionRequestNotificationSound, itemId);
                        }
                    }
                    break;
                }
                case trackItemAlarmSound: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(permissionRequestAlarmSound, itemId);
                        } else {
                            requestWriteSettingsPermission(permissionRequestAlarmSound, itemId);
                        }
                    }
                    break;
                }
                case trackItemShare: {
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(itemId);
                            if (playlistItem != null) {
                                // An empty description falls back to a line naming the app, as the
                                // toolbar share does.
                                String shareText = describeTrack(playlistItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void applyThemeColors(int iconColor) {
        // -1 means no color was given: the color comes from the toolbar theme, and an unresolved
        // theme reference, 0, keeps the current normalIconColor.
        if (iconColor == -1) {
            int index = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (index != 0) {
                iconColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, index));
                this.normalIconColor = iconColor;
            }
        } else {
            this.normalIconColor = iconColor;
        }

        // activeIconColor equals the normal color unless the toolbar theme yields a derived
        // inactive color.
        activeIconColor = normalIconColor;
        int index = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (index != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, index), normalIconColor);
        }

        ImageView playButon = (ImageView) findViewById(R.id.play);
        if (playButon != null) {
            playButon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButon = (ImageView) findViewById(R.id.pause);
        if (pauseButon != null) {
            pauseButon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalIconColor);
        }
        TextView currentTimerView = (TextView) findViewById(R.id.time_current);
        if (currentTimerView != null) {
            currentTimerView.setTextColor(normalIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get activeIconColor here; updateRepeatIcon and updateShuffleIcon later
        // recolor them for the current modes.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimerView = (TextView) findViewById(R.id.time_total);
        if (totalTimerView != null) {
            totalTimerView.setTextColor(normalIconColor);
        }
    }

    @Override
    protected void setContentView() {
        // Gives the base class the layout it shows.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks reachability through the shared checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names are read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no toolbar color was found; the controls keep their background, but the icon
        // colors are still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Collapses the refresh item's action view and clears any deferred request.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnRefresh = false;
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is kept in progressOnRefresh and run by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressOnRefresh = false;
        } else {
            progressOnRefresh = true;
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have a name, and any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // Brings the cache state of the playlist's tracks in line with the player and the stored files
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background pass reads the playlist and both
         * services through it.
         */
        Audio501153 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageReady = NetworkUtils.isCachingEnabled();
                boolean canDownload = NetworkUtils.canDownloadNow();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist playing, isCurrent is only ever used together with
                    // playingThis, so no track is treated as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on each track lets a newer pass or onStop end this one
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    // An available entry is marked unavailable when caching is off
                                    // or its file has gone.
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.path))) {
                                        activity.audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the entry read before the updates above, so
                                // a reset made in this same iteration isn't seen. Example: a
                                // DOWNLOADED entry just reset to NONE still compares as
                                // DOWNLOADED, so neither branch below runs for it.
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable() && !track.streamType.isLive()) {
                                        activity.audioCacheService.enqueueDownload(track.url);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused, such
                                        // as a stopped one, keeps its stored state.
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only file availability is reconciled; playing marks are
                    // left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.available) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setAvailable(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Wrapped in a Boolean because the untyped AsyncTask passes an Object to
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; the list is redrawn only when this pass wasn't cancelled
            // and changed at least one entry.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
