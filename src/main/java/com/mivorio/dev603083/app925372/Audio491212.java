/*
 * Shows one screen's audio playlist in a RecyclerView with transport controls. Playback runs
 * through a bound AudioService, and per-track download state comes from a bound AudioCacheService.
 * The playlist is either built at once from resource arrays or, when those resources need
 * expanding, requested from Audio491212_PlaylistManager and adopted when its PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast arrives. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves, unbinds and unregisters them again. Service broadcasts
 * and updateServiceState keep the seek bar, time labels, title and play/pause buttons in step,
 * while CacheRefreshTask reconciles cache entries off the main thread. Context-menu rows lead to
 * ringtone setting behind a permission chain, a track info dialog fed by background metadata
 * tasks, and cache download, delete and playback commands.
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

/**
 * The same instance is passed to AudioListAdapter as row-click and context-menu listener, and
 * registered as the click listener of each control button in onCreate, so list taps, long-press
 * menus and transport buttons all arrive at methods of this class.
 */
public class Audio491212 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean sEnabled = true;

    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent activity
     * can be reached for up navigation.
     */
    private static MivorioActivity.ParentChecker sNavHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means no accent colour has been chosen yet; onCreate then fills it from
     * AppInfo.getThemeColor, and the value is later passed to AppInfo.getAppName when share text
     * falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Set in onToolbarSwatchReady and used there to paint the music controls background.
     */
    private int toolbarColor;

    /**
     * Obtained in onCreate; all four receivers are registered with it in onStart and removed in
     * onStop, so they only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated in onCreateDialog for dialog 2 and null until then; onPrepareDialog fills its
     * fields and onSaveInstanceState reads the scroll view inside it.
     */
    private View trackInfoView;

    // Item whose track info is being fetched
    AudioItem pendingItem;

    // Used to save/restore track info dialog state during configuration changes
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's scroll view. It is read from the live view on save,
     * restored in onCreate with 0 as default, reapplied after the description is set, and reset to
     * 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata fetch, if any. The progress dialog's cancel listener and onDestroy
     * cancel it; showTrackInfo clears it when results arrive.
     */
    TrackInfoTask metadataTask;

    /**
     * Compared with a live item's URL in isDifferentFromLastBad; when they are equal the live
     * fetch is skipped and empty metadata is shown at once. The value survives recreation through
     * the saved instance state.
     */
    volatile String lastBadHtml;

    /**
     * Connection to the player service; its callbacks synchronise the service's playlist with this
     * screen's and start any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef; the code after this checks
            // audioService for null before using it.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so the seek bar, times, title and buttons reflect the service before any
            // playlist swap or auto-play below.
            updateServiceState();
            // A service already paused on this screen's list makes the elapsed time blink, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases: the service holds a non-empty list matching ours, so the screen adopts
            // the service's instance and both share one current index and order; the service holds
            // no list or an empty one, so it receives ours; or it holds a different non-empty
            // list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist asPlaylist = audioService.getPlaylist();
                if (asPlaylist != null && asPlaylist.size() != 0) {
                    if (playlist.matches(asPlaylist)) {
                        playlist = asPlaylist;
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance so row highlighting
                        // follows the same object the service advances.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(asPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack comes from the launch intent; playing it here and resetting it to
                // -1 makes it one-shot. Unlike refreshList, this path plays without checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from saved preferences once the service is known, since
            // setShuffleMode and setRepeatMode store their choice there.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * The pending ringtone request: type 1, 2 or 3 and the list index, or -1 when none. They
     * persist while the user visits the system write-settings screen so onActivityResult can
     * resume the request.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast created lazily by showToast and reused, so a new message replaces the text of the
     * one before.
     */
    private Toast toast = null;

    /**
     * iconColorOn tints active icons and labels, iconColorOff the inactive shuffle and repeat
     * indicators; both start as white with alpha 0xDF until applyToolbarTheme sets them.
     */
    private int iconColorOn = 0xDFFFFFFF;
    private int iconColorOff = 0xDFFFFFFF;

    /**
     * Null until built from resources in onCreate or adopted from a PlaylistManager broadcast;
     * onServiceConnected may replace it with the service's matching instance.
     */
    private Playlist playlist;

    /**
     * Set on connection and cleared only in onDestroy.
     */
    private AudioService audioService;

    /**
     * bindingRequested is set whenever bindService is called, so onStart does not bind twice
     * before the connection arrives, and onStop unbinds even if it never connected.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * At most one sync pass is kept here; startCacheSync cancels the previous one before starting
     * the next, and onStop cancels it.
     */
    private Audio491212.CacheRefreshTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These flags start true and nothing in this class changes them; they decide which
     * context-menu entries are offered and whether the toolbar share action stays.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between visible and invisible; stopBlinking always leaves
            // it visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters and nulls it, so repeated start/stop cycles never register one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Takes bindService's return value in onStart and is set true again on connection; onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;

    private AudioCacheController pendingCacheConnection;

    /**
     * Connection to the cache service; on connect it selects the shared cache file, merges this
     * screen's own cache file, then starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio491212_cache.dat");
            // The sync pass is started after switching and merging, so it scans the cache state
            // those calls leave behind.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCacheConnection = null;
        }
    };

    /**
     * Null until connected and again after onStop. Paths that find it null fall back to starting
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when Playlist.isExpandable says the track resources must be expanded by the
     * PlaylistManager service. Then the list arrives asynchronously, onRestart reloads or
     * re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is set; expanding its action view
     * shows refresh progress.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;

    /**
     * Records that progress was requested before the options menu existed; onCreateOptionsMenu
     * applies it when the refresh item becomes available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that creates the activity; used to post dialog work from
     * metadata callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Captured in onCreate; lockScreenOrientation uses it to choose between normal and reverse
     * orientations.
     */
    private int displayRotation = -1;

    /**
     * Track index requested through the launch intent, -1 for none; consumed once by
     * onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Builds the lower-case event name "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException. Callers pass only the three types listed.
     */
    private String getRingtoneTypeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * statusText keeps the text even when the view is missing, so it can be saved in
     * onSaveInstanceState and compared against later. The view is looked up once and cached until
     * playTrack or onStop drops the cache.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String statusText;

    /**
     * Moves the playlist cursor, then, only when the adapter has an item at that index and the
     * service object is held, hands the list to the service, starts it with the play action and
     * TRACK_INDEX extra, and refreshes or rebinds.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The cursor moves even when the play request below is not sent, so the list highlight
            // still follows the tap.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes updateServiceState see it as null and
                // replace the title with the service's track title.
                trackTitleView = null;
                if (serviceBound) {
                    updateServiceState();
                } else {
                    // Reached only when the service object is still held but serviceBound is
                    // false, such as after onServiceDisconnected; the play intent doubles as the
                    // bind intent.
                    bindingRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Called with -1 from onCreate and with the swatch's content colour from onToolbarSwatchReady.
     * A -1 argument makes the colour come from the toolbar theme; if no theme is found,
     * iconColorOn keeps its current value.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, themeRes));
                this.iconColorOn = accentColor;
            }
        } else {
            this.iconColorOn = accentColor;
        }

        // Without a toolbar theme the off colour equals the on colour, so the shuffle and repeat
        // indicators look the same whether active or not.
        this.iconColorOff = this.iconColorOn;
        int themeRes = ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            // The off colour is derived from the theme and the on colour through
            // ThemeUtils.getInactiveColor.
            this.iconColorOff = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), this.iconColorOn);
        }

        // Each view is looked up by id and skipped when absent, so the method works whether or not
        // the control bar was inflated.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColorOn);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColorOn);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the off colour; updateShuffleIcon and updateRepeatIcon
        // recolour them for their current mode.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColorOn);
        }
    }

    /**
     * The playlist is not put in the intent; it is handed over through
     * Audio491212_PlaylistManager.setCurrentPlaylist before the service is started with the save
     * action and file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.action.SAVE", null, this, Audio491212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491212_playlist.json");
        Audio491212_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the order to both this screen's list and the service's list, redraws the indicator,
     * stores the mode, and shows the toast when one is given. Menu items pass null for a silent
     * change; the toolbar button passes a message.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toast) {
        if (playlist != null) {
            playlist.order = shuffleMode;
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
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
            servicePlaylist.order = shuffleMode;
            // When the service holds the very list shuffled above, or one already in the same
            // order, sameOrderAs lets the code skip a second shuffle; otherwise the service list
            // is shuffled on its own.
            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE &&
                    (playlist == null || !servicePlaylist.sameOrderAs(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name; getSavedShuffleMode reads it back with
                // valueOf, which throws IllegalArgumentException for a name no longer in the enum.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Does nothing unless both the blinker and the time label exist; when it runs, the label is
     * left visible whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restarts
     * cache sync, restores the list position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times as context, click listener and context-menu
            // listener.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio491212));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        startCacheSync();
        // getPreferences is this activity's private file, separate from getPrefs;
        // savePlaybackState writes listIndex there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on a different list. For
            // example, a service paused on this same list gives isStopped false, isPaused true and
            // sameList true, so nothing is restarted and the user's paused track is kept.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // The && binds before ||: isStopped() || (isPaused() && !sameList).
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the off colour, ONE_TRACK the repeat-one icon in the on
     * colour, ALL_TRACKS the plain icon in the on colour; unknown values fall back to the OFF
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // primaryColor is applied and then immediately overridden by the SRC_IN filter on
                    // the next line, so only iconColorOn takes effect.
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    img.setColorFilter(primaryColor);
                    img.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable in the off colour; SHUFFLE keeps whatever drawable is
     * shown and only recolours it to the on colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(iconColorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(iconColorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to this list, redraws the indicator and stores
     * the mode name for getSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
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
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Named file read by the repeat and shuffle getters; it is separate from the activity-private
     * file holding the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev603083.app925372.AudioActivity", MODE_PRIVATE);
    }

    /**
     * prefs.getString supplies OFF as default, so the fallback to the playlist, service or OFF
     * runs only if getPrefs returns null. A stored name that no longer matches an enum constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * As with repeat mode, the saved string wins whenever preferences exist, defaulting to
     * SEQUENTIAL; the playlist and service fallbacks are reached only without preferences.
     */
    private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first completely visible row so refreshList can scroll back to it; when no row is
     * completely visible, NO_POSITION becomes 0. The playlist's playback state and current index
     * are saved alongside.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Caches the label on first use; the blinker toggles the same cached view.
     */
    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Posted on the seek bar so it runs on the main thread. It reschedules itself every 1000 ms
     * while the service reports playing and stops rescheduling once playback ends or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only while the service is connected and its playlist matches this screen's; the
     * controls and broadcast handling act on the service only under this condition.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again on every call, then either mirrors the service (when it is on
     * this list) or resets all controls to the idle state and redraws the rows.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so progress values and seekTo use the same
                    // units as getPosition and getDuration.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the cached view was dropped, no text is set,
                    // or the no-track placeholder is shown, so a now-playing or error text already
                    // set is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int current = audioService.getPosition();
                    String s;
                    if (current != -1) {
                        seekBar.setProgress(current);
                        s = TimeFormatter.format(current);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);

                    int total = audioService.getDuration();
                    s = "0:00";
                    if (total != -1) {
                        s = TimeFormatter.format(total);
                    }
                    setTotalTime(s);

                    // Starts the once-a-second progress updates only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by the code itself arrives
                        // with fromUser false and is ignored. The label updates even when the
                        // service is on another list, but the seek is sent only for this list.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so any playing or paused highlight is cleared.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Null HTML gives false, so a live item with a null URL skips the fetch and shows empty
     * metadata.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Exactly one of play and pause is visible. The flag is forced false when the service is on
     * another list, so this screen shows play while a different list plays.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }

    /**
     * Runs each time the menu is shown, checking the shuffle and repeat sub-items that match the
     * saved modes; unknown repeat modes check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(
                        getSavedShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A maxAge of 0 accepts a saved playlist whatever its age. onCreate uses 24 hours normally and
     * 0 while track info is being shown or fetched.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The request is answered asynchronously; PlaylistManagerReceiver listens for
        // PLAYLIST_LOADED, which adopts the list, and PLAYLIST_NOT_LOADED, which starts an
        // expansion instead.
        Intent intent = new Intent("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.action.LOAD", null, this, Audio491212_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491212_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the string "material".
        return sNavHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Inflates the main layout; onCreate then finds the control stub and the list inside it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class calls setContentView, so views exist once this returns.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491212_activity_title);

        // The control bar is inflated from a ViewStub before the buttons are looked up, since the
        // buttons live in the inflated layout. View.NO_ID leaves the inflated root's own id in
        // place instead of replacing it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // findViewById is used without a null check here, so the layout must contain the list
        // view.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean gettingInfo = false;
        // Restores the info dialog fields, the fetch in progress, the title text and the refresh
        // flags. A non-null pending item means a fetch was running, which affects the playlist age
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingItem != null;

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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is not already expanding, an expandable list is requested from the saved
        // file and a fixed list is built at once from resource arrays. If it is expanding, as when
        // the screen is recreated during a refresh, the result arrives by broadcast and only the
        // refresh state is restored.
        if (!Audio491212_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491212_track_types, R.array.Audio491212_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this fits in an int and is widened
                // to long. While track info is shown or fetched, 0 is used so any saved list is
                // accepted rather than replaced by a new expansion.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key is used by expandPlaylist, so lists built either way carry the same
                // identity.
                builder.key = "Audio491212/playlist_925372_603083_491212";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio491212_track_files, R.array.Audio491212_track_titles, R.array.Audio491212_track_descriptions, R.array.Audio491212_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Saved shuffle and repeat modes are applied before building, so the new list
                // starts in the user's last mode.
                resourceBuilder.order = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.owner = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With a saved state, the expandable and refresh flags were already restored above, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio491212_track_types, R.array.Audio491212_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if (Audio491212_PlaylistManager.isLoading(this)) {
                updateRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is captured once at creation; lockScreenOrientation uses this value, not
            // the rotation current when it runs.
            displayRotation = display.getRotation();
        }

        // Derives icon colours from the toolbar theme; onToolbarSwatchReady may recolour them
        // later.
        applyToolbarTheme(-1);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running. Its presence on restore makes
        // onCreate load the saved playlist whatever its age (maxAge 0).
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no value
        // is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched;
     * other ids go to the base class. These are managed dialogs, so showDialog builds each once
     * and onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel mark the dialog as closed, so a later
                                // recreation does not reopen it, and release the orientation lock.
                                showingTrackInfo = false;
                                unlockScreenOrientation();
                            }
                        });
                b = b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                        unlockScreenOrientation();
                    }
                });
                dialog = b.create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and clears its state.
                // removeDialog discards this instance, so the next showDialog(3) builds a fresh
                // one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, separator and text are shown together when its value is
        // non-empty and hidden together otherwise; a missing title shows the no-title string
        // instead of hiding.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = trackInfoTitle;
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                        // The scroll is posted so it runs after the new description has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the fetch. A null pending item means
            // the info cannot be had, so the dialog is removed on the next loop pass with a toast.
            final AudioItem item = pendingItem;
            // Live streams go to LiveTrackInfoTask unless the URL is null or equals lastBadHtml;
            // other items read tags from a packaged asset or from a file or URL. Each branch
            // records the task so cancellation can reach it.
            if (item != null) {
                if (item.streamType.isLive()) {
                    if (isDifferentFromLastBad(item.url)) {
                        pendingItem = item;
                        LiveTrackInfoTask liveTask = new LiveTrackInfoTask(new TrackInfoLoadCallback(this, item));
                        metadataTask = liveTask;
                        liveTask.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    final InfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        metadataTask = assetTask;
                        try {
                            // The playlist folder prefixes the asset name: folder "tracks" and url
                            // "a.mp3" open "tracks/a.mp3"; an empty or null folder leaves the name
                            // unchanged.
                            String fileName = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // file descriptor; the catch clears the fetch state and posts
                            // TrackInfoResetRunnable.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoResetRunnable(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                        metadataTask = fileTask;
                        fileTask.execute(item.url);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Holds the screen in the orientation of its saved display rotation while the track info
     * dialog shows; dismissing the dialog unlocks it.
     */
    void lockScreenOrientation() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape, rotation 180 or 270 selects reverse landscape; in portrait, 180 or 90
        // selects reverse portrait. For example, landscape with a saved ROTATION_270 requests
        // SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        boolean reverse = displayRotation == Surface.ROTATION_180 || displayRotation == (landscape ? Surface.ROTATION_270 : Surface.ROTATION_90);
        if (landscape) {
            setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(reverse ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    void unlockScreenOrientation() {
        // UNSPECIFIED hands orientation back to the system.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** The track info dialog has new text, so it opens scrolled to the top. */
    void setInfoHtml() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the metadata callbacks with a result. Task state is cleared at once; the dialog
     * changes are posted to the handler so they run on the main thread whatever thread called in.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Compared by identity, so only the shared StreamMetadata.empty() instance
                    // counts as no result.
                    if (result != null && result != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the track title is followed by two line separators
                        // and the song, e.g. "Radio", blank line, "Tune"; without one, the track
                        // title stands alone.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream statistics text: online or offline status, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        StringBuilder builder = new StringBuilder().append(getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)).append(newLine).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine).append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine).append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine).append(getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from a previous track do not
                    // show; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // fields.
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * The share action is kept as an icon when room allows, or removed; the refresh item is kept
     * only when needRefreshAction is set. Progress requested earlier is applied once the refresh
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh action view now if the item exists; otherwise progressWhenReady records
     * the request for onCreateOptionsMenu.
     */
    private void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending request, so a later menu
     * rebuild does not show progress again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes an empty list carrying the key, source, saved modes and owner through the
     * manager's static slot, then asks the service to expand the resource arrays into it and save
     * the result. The result arrives as PLAYLIST_EXPANDED; refresh progress starts at once.
     */
    private void expandPlaylist() {
        // Uses the application context so the request does not hold this activity.
        Intent intent = new Intent("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491212_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio491212/playlist_925372_603083_491212";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.owner = getClass().getName();
        Audio491212_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491212_track_files);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491212_track_titles);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491212_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491212_track_types);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491212_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshIcon();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If permission was
        // granted, the stored request resumes through the storage permission step; otherwise the
        // stored request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled fall through to the base class. The shuffle items never set the
        // flag, and the repeat items set it only when a playlist exists, so those cases also reach
        // super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers the service's current track: its title, when real, wrapped in the
            // listening_to string, followed by a space and its URL. Without a service track, the
            // playlist's current item goes through buildShareText; with neither, the app name is
            // shared.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + nowPlaying.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    listeningTo = buildShareText(nowPlaying);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // Stop is sent to the service even if it plays another list.
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only expandable lists are refreshed here. A manager status of EXPANDED triggers a new
     * expansion and SAVED a reload of the saved file with a one-day age limit; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!playlistExpandable) {
            return;
        }
        AdManager.refresh();
        PlaylistManagerStatus status = Audio491212_PlaylistManager.readStatus(this);
        if (status == PlaylistManagerStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistManagerStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, guarded by the player flags only; the cache binding's
        // result is kept so onStop knows whether to unbind it.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intentStart = new Intent("com.mivorio.dev603083.app925372.audio.action.START", null, this, AudioService.class);
            intentStart.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
            bindService(intentStart, playerConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = bindService(new Intent("com.mivorio.dev603083.app925372.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache status, deletion and load broadcasts redraw the list and start a new sync pass.
        if (cacheReceiver == null) {
            IntentFilter f = new IntentFilter("com.mivorio.dev603083.app925372.AudioCache.broadcast.STATUS_CHANGE");
            f.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.DELETED");
            f.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.LOADED");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, f);
        }
        // Player broadcasts cover state, now-playing text, position, track change and errors.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app925372.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev603083.app925372.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager broadcasts report loading, saving, expansion and errors.
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Refreshes the controls from whatever service state is held when the screen becomes
        // visible.
        updateServiceState();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause lets refreshList restore the list position after recreation.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Only this callback sets retainingInstance to true, and onPause resets it to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (this.playlistExpandable && !Audio491212_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindService was called in either case, so the player connection is unbound whether or
        // not it has connected yet.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start; refresh progress
        // and blinking are stopped so neither continues while hidden.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is interrupted and the pending item cleared before the base class
        // tears the activity down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A real accent colour paints the control bar background; the content colour then retints
     * icons and labels, and -1 makes applyToolbarTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int contentColor) {
        if (accentColor != -1) {
            this.toolbarColor = accentColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contentColor);
    }

    /**
     * Assumes telephony when the TelephonyManager is unavailable; PHONE_TYPE_NONE means the device
     * has no phone radio.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone needs telephony. Each failure shows a toast;
     * success hands the item, folder and tone type to SetRingtoneService.
     */
    private void setAsRingtone(final int index, final int toneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.streamType.isLive()) {
                String typeLabel = getRingtoneTypeLabel(toneType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_TYPE", toneType);
            startService(intent);
            return;
        }
        String typeLabel = getRingtoneTypeLabel(toneType);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "title (credits) url" wrapped in the listening_to string. For example, title "Song",
     * artist "A", no writer, producer "P" and url "u" give "Song (A, P) u". Without a title only
     * the URL is used; with neither, the result is empty so callers substitute the app name.
     */
    private String buildShareText(final AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String writer = audioItem.writer;
                boolean hasWriter = writer != null && writer.length() > 0;
                String producer = audioItem.producer;
                boolean hasProducer = producer != null && producer.length() > 0;

                if (hasArtist || hasWriter || hasProducer) {
                    String credits = title + " (";
                    if (hasArtist) {
                        credits += artist;
                    }
                    if (hasWriter) {
                        if (hasArtist) {
                            credits += ", " + writer;
                        } else {
                            credits += writer;
                        }
                    }
                    if (hasProducer) {
                        if (hasArtist || hasWriter) {
                            credits += ", " + producer;
                        } else {
                            credits += producer;
                        }
                    }
                    title = credits + ")";
                }

                if (audioItem.hasUrl()) {
                    listeningTo = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    listeningTo = title;
                }
            } else {
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    listeningTo = audioItem.url;
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50; cancel, back or any other button drops the
     * request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev603083.app925372"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button code.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Requires the storage permission before setting a tone. If it is missing, a rationale dialog
     * or a direct request follows, using the type 1 to 3 as request code so
     * onRequestPermissionsResult can map it back. If present, types map 1 to ringtone, 2 to
     * notification and 3 to alarm, and the pending request is cleared.
     */
    private void requestRingtonePermission(final int type, final int itemIndex) {
        permissionRequestCode = type;
        permissionItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code, which still equals type because
                                // the dialog keeps it set until a button is pressed.
                                ActivityCompat.requestPermissions(Audio491212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        switch (type) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Request codes 1 to 3 are the tone types, and the list index comes from the stored field. A
     * denial, or an empty result when the request is interrupted, sets nothing; the stored request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * The group id names the action and the item id carries the list index, so
     * onContextItemSelected can decode both. Groups 1 to 3 set ringtone, notification and alarm, 4
     * shares and 6 shows track info, which is offered only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;
        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setAsRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the list index; -1 is passed to the base class.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm first need the write-settings permission when the
            // platform requires it, then the storage permission step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            // Setting pendingItem before showDialog(3) is what gives onPrepareDialog an item to
            // fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.streamType.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            }
            case 4: {
                // Shares the chosen row, not the current track, with the same app-name fallback as
                // the toolbar share.
                if (shareEnabled) {
                    String listeningTo = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem nowPlaying = playlist.getItem(index);
                        if (nowPlaying != null) {
                            listeningTo = buildShareText(nowPlaying);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Downloads a cacheable, non-live item and plays it once downloaded. The play intent
            // carries the index, playlist id, manager prefix, optional title and a PendingIntent
            // that reloads the saved playlist, and is itself wrapped in a PendingIntent handed to
            // the cache service.
            case 11: {
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.streamType.isLive()) {
                        // Fresh request codes from IdGenerator.next keep the two PendingIntents
                        // distinct, since PendingIntents with equal intents and request codes are
                        // matched to one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev603083.app925372.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_MANAGER_PREFIX", Audio491212_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev603083.app925372.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio491212_PlaylistManager.createLoadIntent(this, "Audio491212_playlist.json");
                        playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent downloadSuccessIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (downloadSuccessIntent != null) {
                            // The bound service is called directly; otherwise AudioCacheService is
                            // started with a DOWNLOAD intent carrying the URL and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, downloadSuccessIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT", downloadSuccessIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Queues a download without playing; like the previous group it falls back to a
            // DOWNLOAD intent when the cache service is not bound.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.streamType.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.url);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop are sent only when the row is the current track of the list the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // On the current track, playback seeks to 0 and the cached progress resets; on another
            // row only the cached progress resets, which needs the cache service. Rows are redrawn
            // to show the change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service or, when unbound, with a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.url);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", item.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Known groups whose conditions fail still end here and return true, so the base class
        // does not see them.
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app925372.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Any cache broadcast redraws the rows and starts a new sync pass, which cancels the previous
     * one.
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
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        // The owner is set before execute because doInBackground reads every list and service
        // reference through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);

                // A missing or unknown state string makes valueOf throw. Paused starts blinking;
                // Playing refreshes from the service, which restarts progress updates; Preparing
                // takes the new title and resets the time; Stopped resets the controls and blanks
                // the title unless it is already the placeholder.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so playing and paused highlights follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the seek bar and label only when the seek bar has
                    // been looked up.
                    int progress = intent.getIntExtra("com.mivorio.dev603083.app925372.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. Non-empty text is blanked instead
                // when the service is stopped and the title is something other than the
                // placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev603083.app925372.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast puts its message in the title; a missing message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the manager service. LOADED applies the saved modes, merges
     * with the service, redraws, saves and refreshes the controls; NOT_LOADED starts an expansion;
     * EXPANDED does the same adoption without saving and ends refresh progress; an expansion error
     * also ends progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the screen's previous list: the new list goes to the service only if
                // it had none or was playing the old one.
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio491212_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Saved modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                    updateServiceState();
                    // A service paused on the adopted list makes the elapsed time blink.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the resource arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved here.
                boolean shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
                Playlist savedPlaylist = Audio491212_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev603083.app925372.Audio491212.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service, carrying over the current track and playback state.
     * Callers assign playlist before calling, so equals compares the service's list with the new
     * list itself. A service list that is neither that list nor matching it is left in place.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService == null) {
            return;
        }
        if (newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.initRandom();
            if (!currentPlaylist.equals(playlist)) {
                if (!currentPlaylist.matches(newPlaylist)) {
                    return;
                }
                // Keeps the service list's current index when it still points at the service's
                // current item; otherwise searches the new list by item, then by URL. For example,
                // a track playing at index 3 of the older list whose URL sits at index 5 of the
                // new one makes 5 current.
                int itemIndex = currentPlaylist.getCurrentIndex();
                if (itemIndex == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    itemIndex = -1;
                    if (item != null) {
                        itemIndex = newPlaylist.indexOf(item);
                        if (itemIndex == -1) {
                            itemIndex = newPlaylist.indexOfUrl(item.url);
                        }
                    }
                }
                // An index of -1 or out of range leaves the new list's cursor unchanged.
                if (newPlaylist.isValidIndex(itemIndex)) {
                    newPlaylist.setCurrentIndex(itemIndex);
                }
            }
            // The state is copied whenever the service has a list, even one equal to the new one.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startTrackIndex = 0;
    }

    /**
     * Play hands the list to the service and plays its current index, or 0 without a list.
     * Previous and next go to the service while it plays this list; otherwise they only move the
     * list cursor and redraw, or report that no playlist exists.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                    return;
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle, with a toast for the new state.
                Playlist.PlaylistOrder mode = getSavedShuffleMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Reconciles each list row's cache entry with the files on disk and with the player, returning
     * whether anything changed so onPostExecute redraws only when needed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio491212 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is checked without both a playlist and a bound cache service; changed then
            // stays false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = NetworkUtils.isCachingEnabled();
                boolean canDownload = NetworkUtils.canDownloadNow();
                if (activity.audioService != null) {
                    // matchesCurrent is only acted on together with playingCurrentPlaylist, so for
                    // another list's playback no row is treated as current.
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked for each row, so a cancel from startCacheSync or
                    // onStop stops the pass early.
                    for (int c = 0; c < itemCount && !isCancelled(); c++) {
                        AudioItem item = activity.playlist.getItem(c);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean matchesCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.available) {
                                    // An available entry is marked unavailable when caching is off
                                    // or when its file is missing.
                                    if (!cachingEnabled || !isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // When a download may start now, queued items are enqueued again
                                // when they can be downloaded and are not live.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.streamType.isLive()) {
                                            activity.audioCacheService.enqueueDownload(item.url);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)) {
                                    if (!playingCurrentPlaylist || !matchesCurrent) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes its state from the player: streaming or
                            // playing while playing, paused while paused; a stopped player leaves
                            // it unchanged.
                            if (playingCurrentPlaylist && matchesCurrent) {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only availability and downloaded entries are
                    // reconciled; play states are left as they are.
                    int itemCount = activity.playlist.size();
                    int c = 0;
                    for (; c < itemCount && !isCancelled(); c++) {
                        AudioItem item = activity.playlist.getItem(c);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.available) {
                                    if (!cachingEnabled || !isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && isCacheFilePresent(cacheItem.path)) {
                                        activity.audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object bool) {
            Boolean changed = (Boolean) bool;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * False without a bound cache service or for a null or empty path; otherwise the stored
         * path is resolved by the cache service before checking that the file exists.
         */
        private boolean isCacheFilePresent(String path) {
            boolean exists = false;
            if (activity.audioCacheService != null) {
                if (path != null) {
                    if (path.length() > 0) {
                        File f = new File(activity.audioCacheService.resolveCachePath(path));
                        exists = f.exists();
                    }
                }
            }
            return exists;
        }
    }
}
