/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle, repeat
 * and a seek bar, and drives playback by sending action intents to a bound AudioService. The list
 * is either built at once from resource arrays or, when it is expandable, loaded, expanded and
 * saved in the background by Audio491217_PlaylistManager. That manager reports back through local
 * broadcasts, and the list object itself crosses over through the manager's static
 * current-playlist slot. A bound AudioCacheService tracks downloaded copies, and CacheSyncTask
 * reconciles its entries with the files and the player after each change. Player state comes back
 * through AudioServiceReceiver, which reacts only while the service plays this activity's list,
 * and a per-track context menu offers playing, caching, sharing, a track-info dialog, or setting
 * the track as a system sound after the needed permissions.
 */
package com.mivorio.dev603083.app925372;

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

// This activity presents a list of audio items and provides a seekbar to control the audio.
public class Audio491217
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeColor, and the share
     * fallback text passes it to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Request code and track position of a sound change that is waiting on a permission step; -1
     * in both means nothing is pending. They carry the choice through the settings screen or the
     * permission prompt, and are reset once the step ends, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for controls in their on and off states; applyThemeColors replaces both from the
     * toolbar theme or the swatch color, and the indicator methods read them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog (id 2) is meant to show; saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing and is
     * saved in instance state, so the title survives recreation.
     */
    private String statusText;
    /**
     * Switches for the per-track context menu entries and the share toolbar action;
     * onCreateItemContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the list is built by Audio491217_PlaylistManager rather than straight from
     * resource arrays; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu entry whose action view doubles as a progress sign; null before the menu exists
     * or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, refreshPlaylistView or the service connection plays track 0 once; onCreate clears
     * it.
     */
    private boolean playFirstPending;
    /**
     * Remembers a showRefreshProgress call made before the menu existed, so onCreateOptionsMenu
     * can show the progress later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu entry; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private Playlist playlist;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Values shown by dialog 2; all are saved in instance state so the dialog can be refilled
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while dialog 3 shows, null otherwise; saved as a
     * Parcelable under GettingTrackInfo.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL whose metadata lookup is skipped; isNewBadHtml compares against it.
     * Volatile, so a write made on one thread is seen on the others.
     */
    volatile String lastBadHtml;
    /**
     * Cached views; onStop nulls seekBar and trackTitleView so the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBindRequested from the bindService
     * call until onStop. Together they keep onStart from binding twice while a connection is still
     * on its way.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Visibility the blinker applies to the elapsed time on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheController cacheBinding;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none; it is played once both the
     * list and the service are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation at creation, read by lockScreenOrientation; -1 when no display was found.
     */
    private int lastRotation = -1;
    /**
     * Connection to the cache service, bound in onStart next to the player connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object, so later calls go straight to
            // it.
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the service at its data file and merges this screen's own cache file into it
            // before the list is synced against the result.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio491217_cache.dat");
            // Runs a sync pass now that entries can be read; passes started earlier did nothing,
            // because audioCacheService was still null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Set only while the cache service is connected; CacheSyncTask, cacheFileExists and the item
     * handlers check it for null and then skip the work or fall back to intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return in onStart and again on connect; onStop unbinds only while it
     * is true.
     */
    private boolean cacheBound;
    /**
     * Current sync pass; startCacheSync cancels it before starting another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio491217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio"
                .toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for toasts. Any other type throws
     * IllegalArgumentException; the callers in this class pass only the three handled types.
     */
    private String getSoundTypeName(final int soundType)
    {
        int id = 0;

        switch (soundType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    /**
     * Stores the text before touching the view, so statusText keeps it even when the view is
     * absent; the view is looked up once and cached until onStop drops it.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the controls and the list, restores track-info and menu state from a saved bundle,
     * then picks how the playlist arrives: from the manager service when it is expandable, or
     * built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491217_activity_title);

        // The controls layout sits in a ViewStub; NO_ID as the inflated id leaves the inflated
        // root with the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks keep button references that are already cached; clicks on all six
        // control buttons go to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never change the RecyclerView's own size, so it can skip measuring
        // itself again on each update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track-info state. A parcelled pending item means a lookup was under way,
        // which counts as getting track info just like a shown dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key spelling must match the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Goes through setTrackTitle so the restored text also reaches the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, meaning no track is played without a tap.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, a new load or build starts here. When it is busy loading or
        // expanding, its broadcast will deliver the list, so only the flags and the progress sign
        // are set up.
        if (!Audio491217_PlaylistManager.isLoadingOrExpanding(this)) {
            // Asks whether the resource arrays describe a list that must be expanded by the
            // manager.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio491217_track_types, R.array.Audio491217_track_files);

            if (playlistExpandable) {
                // An expandable list gets the refresh menu entry, and its saved JSON copy is
                // loaded through the manager.
                needRefreshAction = true;

                // A max age of 0 accepts the saved playlist whatever its age. The 24 h limit applies
                // only when no track-info dialog is being restored.
                long maxAgeMillis = 0L;

                // For example, a fresh start with no dialog accepts only a copy saved within the
                // last 86,400,000 ms.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylistService(maxAgeMillis);
            }
            else {
                // A plain list is built in place from the four resource arrays, with the stored
                // shuffle and repeat modes and this class as owner; expandPlaylist uses the same
                // key.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio491217/playlist_925372_603083_491217";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio491217_track_files,
                        R.array.Audio491217_track_titles, R.array.Audio491217_track_descriptions,
                        R.array.Audio491217_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.owner = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags came from the bundle, so they are worked out again only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio491217_track_types, R.array.Audio491217_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the progress now, or defers it until the menu exists when refreshMenuItem is
            // still null.
            if (Audio491217_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded once here; lockScreenOrientation relies on it matching the
        // orientation the screen was created in.
        final Display display =
                ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored; any other position is
     * played.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the track position as its item id and the action as its group id, so
        // onContextItemSelected can read both back. Nothing is added for an invalid position.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item itself could be fetched.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone (group 1) also needs a phone radio; notification (2), alarm (3) and share
            // (4) need only their switches.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Return from the system write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted and a choice is pending, the sound change moves on to the storage
     * permission step; otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, this one included, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Last step of the storage permission prompt: the request code names the sound type and
     * pendingTrackIndex the track. A grant applies the sound and a denial does nothing; either way
     * the pending pair is cleared, even for codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    )
    {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION: {
                // An empty results array, which the platform sends when the prompt is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and the group id picks the
     * action. Each known group returns true; an unknown group or an id of -1 goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int category = item.getGroupId();

            switch (category) {
                // Groups 1 to 3 first need write access to system settings; without it the user is
                // asked to grant it, and the choice waits in the pending fields.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE_PERMISSION, itemId);
                        }
                    }

                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_PERMISSION, itemId);
                        }
                    }

                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_ALARM_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALARM_PERMISSION, itemId);
                        }
                    }

                    return true;
                // Shares a text about the selected track. A toast explains a missing list or item,
                // and an item with neither title nor URL shares the app-name text instead.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        String listeningText = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                listeningText = buildListeningText(audioItem);
                            } else {
                                int errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (listeningText != null) {
                            // buildListeningText returns an empty string when the item has neither
                            // a title nor a URL.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }

                    return true;
                }
                // Starts the info lookup: the item is parked in pendingTrackItem, and showing
                // dialog 3 runs onPrepareDialog, which begins the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioItem.streamType.isLive();

                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;

                // Groups 11 to 19 map one to one onto the handle*Item methods below.
                case 18:
                    handleMarkPlayedItem(itemId);

                    return true;

                case 16:
                    handlePauseItem(itemId);

                    return true;

                case 17:
                    handleStopItem(itemId);

                    return true;

                case 11:
                    handleDownloadItem(itemId);

                    return true;

                case 12:
                    handleRequeueItem(itemId);

                    return true;

                case 13:
                    handleCancelItem(itemId);

                    return true;

                case 14:
                    handlePlayItem(itemId);

                    return true;

                case 15:
                    handleStreamItem(itemId);

                    return true;

                case 19:
                    handleDeleteItem(itemId);

                    return true;

            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds dialog 2, the track-info view, and dialog 3, the progress shown while info is
     * fetched; onPrepareDialog fills or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear the flag, so a recreated activity does
                                // not reopen the dialog, and let the screen rotate again.
                                showingTrackInfo = false;
                                unlockScreenOrientation();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                                unlockScreenOrientation();
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets the item and removes the dialog, so
                        // the next request builds it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Fills the content ad layout once the delayed load fires.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any lookup in progress and drops the references to the pending item and the service.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries count as handled only when a list exists. Shuffle entries change the mode but
     * stay unhandled, so they also reach the base class, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean consumed = false;

        switch (id) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            // This entry always just reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;

                break;

            // Saves the scroll position, then asks the manager to rebuild the list; progress shows
            // until PLAYLIST_EXPANDED or an expanding error arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;

            // Sends the service's own stop action; with no service nothing is sent, yet the entry
            // still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;

            // Builds the share text from what the service is playing, or from the local list's
            // current item when the service has no track.
            case R.id.share:
                String listeningText = "";
                String trackTitle = null;

                // For example, a service track titled Song with URL u gives the listening_to text
                // for Song, then a space and u; a title equal to the no_track text is dropped,
                // leaving just u.
                if ((audioService != null) && audioService.hasTrack()) {
                    trackTitle = audioService.getTrackTitle();

                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        String noTrack = getString(R.string.no_track);

                        if (!trackTitle.equals(noTrack)) {
                            listeningText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += currentItem.url;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        listeningText = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // Falls back to the listening_to text with the app name when nothing else was
                // found.
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                consumed = true;
                break;
        }

        // Items not handled above are offered to the base class.
        if (consumed == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return consumed;
    }

    /**
     * Stores the scroll position and the list's playback markers each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 3 starts the lookup for pendingTrackItem. Live streams use the metadata task, unless
     * their uri equals lastBadHtml, in which case the dialog is shown with an empty result. Assets
     * are read from the playlist folder, and other items go through the remote task. With no
     * pending item, the dialog is dismissed with a toast. Dialog 2 fills the info fields and hides
     * each empty field together with its heading and line.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.streamType.isLive()) {
                        // The URL recorded in lastBadHtml skips the network lookup; only the title
                        // and description are shown.
                        if (isNewBadHtml(pendingTrackItem.url)) {
                            final AudioItem item = pendingTrackItem;

                            LiveTrackInfoTask.ResultCallback callback = new Audio491217_LiveInfoCallback(this, item);

                            LiveTrackInfoTask metadataTask = new LiveTrackInfoTask(callback);
                            // Stored before execute, so cancelling dialog 3 can reach the task.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.url);
                        }
                        else {
                            showTrackInfoDialog(pendingTrackItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        final AudioItem item = pendingTrackItem;

                        InfoCallback callback = new Audio491217_TrackInfoCallback(this, item);

                        // Bundled assets are opened as a file descriptor, with the list's folder
                        // prefixed when it is set; for example folder music and URL a.mp3 open
                        // music/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String filename = item.url;
                                String folder = playlist != null ? playlist.folder : null;

                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                assetTask.execute(getAssets().openFd(filename));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio491217_TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            // Any other item is looked up by its URL.
                            FileTrackInfoTask remoteTask = new FileTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.url);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Audio491217_TrackInfoErrorToast(this));
                    }
                }

                break;

            case 2:
                // Runs only while the dialog is meant to show and its view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title text instead; the
                        // title row itself is never hidden.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                        else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, trackInfoShoutcast and description all follow this same
                    // pattern below.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Restores the saved scroll offset, posted so it is applied on a
                                // later pass of the UI thread, after this setup has changed the
                                // texts and visibilities.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh entry
     * only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item =
                    menu.findItem(R.id.share);

            if (item != null) {
                // Share is pinned to the toolbar with its own icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A progress request deferred by showRefreshProgress is replayed once the refresh item has
        // been found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload gets the inflater and finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared; repeat starts from off in case no case matches.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = submenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the background, an expandable list follows the manager's last state: it is
     * expanded again after an expansion, or loaded from a copy saved within a day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistManagerStatus status = Audio491217_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the controls' background as it is; the foreground color then
     * retints every control through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int background, final int color)
    {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controls =
                    (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Routes the six control buttons. Play, pause and stop need the service object, while previous
     * and next fall back to moving the local list when the service is not playing this list.
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Starts from the list's current index, or 0 when there is no list.
                int startIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                audioService.startTrackIndex = 0;

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                intent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list it moves the track itself; otherwise only the
            // current entry of the local list moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffled order, with a toast naming the new state.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the track-info state, menu flags and status text that onCreate reads back; every key
     * must match onCreate exactly.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise none is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player and cache services at most once per start/stop cycle. It also registers
     * the four local receivers, each only if it is not already registered. onStop undoes all of
     * these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither connected nor already asked, so repeated starts do not stack
        // bindings.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent =
                    new Intent("com.mivorio.dev603083.app925372.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // cacheBound takes bindService's result, so onStop unbinds only a connection that was
            // actually set up.
            cacheBound = bindService(new Intent("com.mivorio.dev603083.app925372.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Cache broadcasts about status changes, deletions and loads all lead to a list redraw and
        // a new sync pass.
        if (cacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev603083.app925372.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app925372.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Player broadcasts for state, position, now-playing text, track change and error feed the
        // controls.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app925372.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone results arrive as RINGTONE_SET or ERROR broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev603083.app925372.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Manager broadcasts report load, save, expand and error outcomes for this screen's
        // playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls from the service object as it stands; with no service object yet they
        // show the idle state.
        refreshPlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding
     * it, stops the sync pass, unbinds both services, unregisters all four receivers, and drops
     * cached views so the next start finds them again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio491217_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still on its way holds a connection too, so the request flag also triggers the
        // unbind.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The progress sign and the pause blink are switched off while the screen is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        stopBlinking();
    }

    /**
     * A color of -1 takes the toolbar theme's color when the theme attribute resolves; any other
     * color becomes activeColor directly. The off tint is then derived from the active one, or
     * equals it when the theme is missing. Transport buttons and times take the active tint;
     * shuffle and repeat start off until their indicator methods run.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            final int styleId =
                    ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                color = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, styleId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        final int styleId =
                ThemeUtils.resolveThemeRef(this, R.attr.toolbar_theme);

        inactiveColor = activeColor;

        if (styleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, styleId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds title, bracketed details and URL, then wraps them in listening_to. For example title
     * Intro, no album, artist Band, year 1999 and URL u give Intro (Band, 1999) u. Without a title
     * only the URL is used; with neither the result is an empty string, not wrapped.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null) {
            listeningText = item.title;

            if ((listeningText != null) && (listeningText.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Details join with commas in album, artist, year order, and the brackets appear
                // only when at least one of them is present.
                if (hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";

                    if (hasAlbum) {
                        listeningText += album;

                        if (hasArtist) {
                            listeningText += ", " + artist;
                        }

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        listeningText += artist;

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                if (item.hasUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.url;
                }
            }
            else {
                String uri = item.url;

                if ((uri != null) && (uri.length() > 0)) {
                    listeningText = item.url;
                }
            }
        }

        return listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL never counts as new.
     */
    private boolean isNewBadHtml(final String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * False without a connected cache service or for a null or empty path; otherwise checks that
     * the file at the path the service resolves exists.
     */
    private boolean cacheFileExists(final String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.resolveCachePath(path)).exists();
    }

    /**
     * Ends the lookup and swaps the progress dialog for the info dialog. The work is posted to the
     * handler, so it runs on the UI thread whichever thread delivers the result.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcast = "";
                    String listener = "";

                    // Without metadata only the title and description are shown. With it, the song
                    // title follows the item title after a blank line, and online status, current
                    // and unique listeners, peak, maximum and bitrate lines fill
                    // trackInfoShoutcast.
                    if ((result == null) || (result == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + result.getSongTitle();
                        }

                        listener +=
                                getString(result.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        listener += lineSeparator;
                        listener +=
                                getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        listener += lineSeparator;
                        listener += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        listener += lineSeparator;
                        listener += getString(R.string.metadata_max_listeners, result.maxListeners);
                        listener += lineSeparator;
                        listener += getString(R.string.metadata_bitrate, result.bitrate);

                        shoutcast = listener;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so dialog 2 hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /** New track info is shown from the top of the dialog. */
    void setInfoHtml()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Holds the screen in the orientation it was created in (lastRotation) while the track-info
     * dialog shows. A quarter turn from the display's natural orientation swaps portrait and
     * landscape, so a display that is landscape by nature starts one step further on.
     */
    void lockScreenOrientation()
    {
        if (lastRotation != -1) {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // For example lastRotation 1 on a landscape screen gives turns 1 and LANDSCAPE;
            // lastRotation 3 on a portrait screen gives turns 4, which the modulo brings back to
            // PORTRAIT.
            int turns = (landscape == (lastRotation % 2 == 1)) ? lastRotation : lastRotation + 1;
            setRequestedOrientation(ORIENTATIONS_BY_ROTATION[turns % 4]);
        }
    }

    /** Lets the screen turn with the device again; closing the track-info dialog does this. */
    void unlockScreenOrientation()
    {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing the dialog any other way reaches the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing is true and the service is
     * playing this list.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        final boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list travels to the manager through its static current-playlist slot, not in the intent;
     * the intent carries only the action and the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
                new Intent("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.action.SAVE", null, this,
                Audio491217_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491217_playlist.json");

        Audio491217_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Holds the shuffle and repeat modes; the list position and player markers go to the
     * activity's own getPreferences store instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev603083.app925372.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF when none is stored; the list and service are asked
     * only when the preferences object is null. The stored string must name a RepeatMode constant,
     * since valueOf throws IllegalArgumentException for any other.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode;

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        else {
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
     * Same lookup as getRepeatMode for the play order, defaulting to SEQUENTIAL; the stored string
     * must name a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        SharedPreferences preferences = getAppPreferences();
        Playlist.PlaylistOrder shuffleMode;

        if (preferences != null) {
            shuffleMode = Playlist.PlaylistOrder.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        else {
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
     * Applies the mode to the service and the local list, updates the indicator, commits the mode
     * to preferences at once, and shows the reason as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String reason)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((reason != null) && (reason.length() > 0)) {
            showToast(reason);
        }
    }

    /**
     * Applies the mode to both playlists and stores it. The service's list is reshuffled only when
     * its order differs from this list's, since the local list was just shuffled.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, final String reason)
    {
        if (playlist != null) {
            playlist.order = shuffleMode;

            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.order = shuffleMode;

            if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null) {
                    // With no local list to compare against, the service's list is always
                    // reshuffled.
                    if (!servicePlaylist.sameOrderAs(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((reason != null) && (reason.length() > 0)) {
            showToast(reason);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Shuffle on tints the icon with the active color; off, or any other value, resets the icon
     * and tints it with the off color.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistOrder shuffleMode)
    {
        ImageButton indicatorView =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Fall back to sequential
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the off color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon in the active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(
                            this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Second permission step, which needs storage write access; the request is parked in the
     * pending fields first. Without access, the user sees an explanation dialog when the platform
     * suggests one, or the prompt at once, and onRequestPermissionsResult finishes the job. With
     * access, the sound is set now and the pending pair is cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writeStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        String[] permsarray = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        // Uses the parked request code, since the dialog outlives
                                        // this call.
                                        ActivityCompat.requestPermissions(Audio491217.this, permsarray, pendingRequestCode);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                String[] permsarray = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permsarray, requestCode);
            }
        }
        else {
            // Request codes 1 to 3 double as sound-type selectors here.
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE_PERMISSION:
                    setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                    setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_PERMISSION:
                    setSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index gives an item,
     * the item is not a live stream, and for ringtones that a phone radio exists; each failure
     * shows its own toast. Passing all, SetRingtoneService gets the item, the list's folder and
     * the sound type.
     */
    private void setSystemSound(final int trackIndex, final int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.streamType.isLive()) {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * First permission step: parks the request, then offers the system screen for this package's
     * write-settings access; coming back lands in onActivityResult with
     * REQUEST_WRITE_SYSTEM_SETTINGS. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(final DialogInterface dialog, int which)
                              {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent =
                                                  new Intent(
                                                          Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev603083.app925372"));

                                          startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);

                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      default:
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Write-settings access is a per-app setting from API 23 on; earlier versions need no check,
     * so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
     * An empty list with this screen's key, modes and owner is handed over first through the
     * static slot for the manager to fill, and progress shows until the manager reports back.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio491217_PlaylistManager.class);
        String storageKey = "Audio491217/playlist_925372_603083_491217";

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = storageKey;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.owner = getClass().getName();

        Playlist playlist = builder.build();

        Audio491217_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio491217_track_files);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio491217_track_titles);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio491217_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio491217_track_types);
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491217_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Attaches a new adapter or gives the existing one the current list, starts a cache sync,
     * scrolls back to the saved row, and handles any pending automatic play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio491217));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        startCacheSync();

        // Row saved by savePlaylistState, 0 when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt(PODCAST_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // The requested track plays when the service is stopped, or paused on a different
            // list; a paused track on this same list is left alone. For example AutoPlayTrack 2
            // with the service paused on this list plays nothing, yet the request is still
            // cleared.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // With no requested track, track 0 plays only when playFirstPending was set.
                if (!playFirstPending) {
                    return;
                }

                boolean sameList = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            playFirstPending = false;
        }
    }

    /**
     * Looks the view up once and caches it; does nothing while the view is missing.
     */
    private void setCurrentTimeText(final String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local cursor, then has the service play the same list from that position. The item
     * is read through the adapter, and nothing is sent when it is null or no service object
     * exists.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter listAdapter =
                (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item =
                (listAdapter != null) ? (AudioItem)listAdapter.getItem(position) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoResume(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", position);

            startService(intent);

            // Forces the title view to be looked up again.
            trackTitleView = null;

            // Without a live connection, the same play intent is also used to bind;
            // onServiceConnected then redraws the controls, so the redraw here is skipped.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerControls();
        }
    }

    /**
     * Stops the pause blink and makes the time visible, since the blink may have stopped while the
     * text was hidden.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.initRandom();

                // When the service already has a different list, that list must match the new one;
                // otherwise the service is left untouched and the method returns.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when it still points at the playing track;
                    // otherwise the playing track is searched for in the new list, by item and
                    // then by URL. For example service index 4 holding track B, with B now at
                    // position 2 in the new list, yields 2.
                    if ((index == -1) ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();

                        if (track != null) {
                            index = newPlaylist.indexOf(track);

                            if (-1 == index) {
                                index = newPlaylist.indexOfUrl(track.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not found leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state whenever the service had a
                // list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the list and apply the stored shuffle
     * and repeat modes, NOT_LOADED falls back to expanding from resources, SAVED is ignored, and
     * an error hides the progress only when expanding failed.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the list is replaced: false when there is no service or the
                // service holds some other list, while a service with no list counts as true.
                boolean playing = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist newPlaylist = Audio491217_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is written back at once, with the stored modes applied.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    refreshPlayerControls();

                    // If the service is paused on this list, the elapsed time starts blinking as a
                    // pause cue.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null) &&
                        !audioService.getPlaylist().matches(playlist))) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder order = getShuffleMode();

                Playlist newPlaylist = Audio491217_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                // Progress ends whether or not a list arrived.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if (!"com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch; the status string must name a
                // PlaylistManagerStatus constant.
                final String status = intent.getStringExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistManagerStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON list, accepted only within maxAgeMillis; the answer
     * arrives in PlaylistManagerReceiver.
     */
    private void loadPlaylistService(final long maxAgeMillis)
    {
        Intent intent =
                new Intent("com.mivorio.dev603083.app925372.Audio491217.PlaylistManager.action.LOAD", null,
                this, Audio491217_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.FILENAME", "Audio491217_playlist.json");
        intent.putExtra("com.mivorio.dev603083.app925372.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only with both a service and a list, and only when the service's list matches this one;
     * most player-facing code checks it before acting.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the player,
     * and returns whether any entry changed.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Activity whose list and services the pass reads; startCacheSync sets it before execute.
         */
        Audio491217 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist hostPlaylist = host.playlist;
            boolean result = false;

            if ((hostPlaylist != null) && (host.audioCacheService != null)) {
                // Both network settings are read once per pass.
                boolean cachingEnabled = NetworkUtils.isCachingEnabled();
                boolean downloadAllowed = NetworkUtils.canDownloadNow();

                if (host.audioService != null) {
                    // With the service on another list, AudioItem.empty() is compared instead, so
                    // no row counts as the playing one.
                    boolean matches =
                            host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem playItem =
                            matches ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.url;
                            boolean sameItem = item.isSameAs(playItem);

                            if (host.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        host.audioCacheService.getCacheItem(fromUri);

                                // An available entry is marked unavailable when caching is off or
                                // its file is gone.
                                if (cacheItem.available) {
                                    if (!(cachingEnabled && host.cacheFileExists(cacheItem.path))) {
                                        host.audioCacheService.setAvailable(fromUri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The downloaded file may have been removed, so check it before marking it available
                                    if (cachingEnabled && host.cacheFileExists(cacheItem.path)) {
                                        host.audioCacheService.setAvailable(fromUri, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A queued entry starts downloading when downloads are allowed and
                                // the item is cacheable and not live; a PLAYING or STREAMING entry
                                // that is not the playing track is set to STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.streamType.isLive()) {
                                        host.audioCacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!matches || !sameItem)) {
                                    host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The playing track's status follows the player whether or not it
                            // already had an entry: STREAMING or PLAYING while it plays, PAUSED
                            // while paused.
                            if (matches && sameItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only file availability is reconciled; player states are
                    // left as they are.
                    int size = host.playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.url;

                            if (host.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem =
                                        host.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.available) {
                                    if (cachingEnabled && host.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }

                                    host.audioCacheService.setAvailable(fromUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingEnabled && host.cacheFileExists(cacheItem.path)) {
                                        host.audioCacheService.setAvailable(fromUri, true);
                                    }
                                    else {
                                        host.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            // True when any entry was changed in this pass.
            return new Boolean(result);
        }

        /**
         * Redraws the rows only when something changed and the pass was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object changed)
        {
            Boolean changedState = (Boolean) changed;

            if (!isCancelled()) {
                if (changedState && (host.recyclerView != null)) {
                    RecyclerView.Adapter adapter =
                            host.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!"com.mivorio.dev603083.app925372.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app925372.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Any cache broadcast redraws the list and starts a fresh sync pass.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            startCacheSync();
        }
    }

    /** Runs a new cache-sync pass over the list, cancelling one that is still running. */
    private void startCacheSync()
    {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    /**
     * Updates the controls from player broadcasts; every broadcast is ignored unless the service
     * is playing this activity's list.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean samePlaylist = isPlayingCurrentPlaylist();

            if (!samePlaylist) {
                return;
            }

            if ("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED".equals(action)) {
                final String stateValue = intent.getStringExtra("com.mivorio.dev603083.app925372.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Preparing shows the pause button at once and restarts the time at 0:00.
                    case Preparing:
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
                    // Playing redraws all controls, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    // Stopped resets the bar and the time, and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the playing marker follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until refreshPlayerControls has found the seek bar.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev603083.app925372.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mivorio.dev603083.app925372.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // A stopped player clears the text unless it already shows no track
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    // A missing or empty text shows the no_track text.
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if (!"com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev603083.app925372.broadcast.ERROR".equals(action)) {
                // Only the ERROR broadcast reaches this branch; TRACK_CHANGED arrives but changes
                // nothing here.
                final String errorMessage =
                        intent.getStringExtra("com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred progress request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view as a progress sign; before the menu exists, the request is
     * kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace its text rather than queueing more
     * toasts; empty messages are skipped.
     */
    private void showToast(final String message)
    {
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

    /**
     * Resets the track's saved progress to 0. If it is the service's current track on this list,
     * playback also seeks to the start; otherwise only the cache entry changes, which needs the
     * cache service.
     */
    private void handleMarkPlayedItem(final int position)
    {
        if ((audioService != null) && (playlist != null)) {
            boolean changed = false;

            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startTrackIndex = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);

                if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUrl(position), 0);
                }

                changed = true;
            }
            else if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUrl(position), 0);
                changed = true;
            }

            if (changed) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Acts only when the position is the service's current track on this list; any other row is
     * ignored.
     */
    private void handlePauseItem(final int position)
    {
        if ((audioService != null) && (playlist != null)) {
            boolean sameList =
                    playlist.matches(audioService.getPlaylist());
            boolean isCurrentTrack = sameList && playlist.isCurrentIndex(position);

            if (isCurrentTrack) {
                audioService.startTrackIndex = 0;
                audioService.setAutoResume(false);

                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Same rule as handlePauseItem, sending the stop action instead.
     */
    private void handleStopItem(final int position)
    {
        if ((audioService != null) && (playlist != null)) {
            boolean sameList =
                    playlist.matches(audioService.getPlaylist());
            boolean isCurrentTrack = sameList && playlist.isCurrentIndex(position);

            if (isCurrentTrack) {
                audioService.startTrackIndex = 0;
                audioService.setAutoResume(false);

                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Downloads a cacheable, non-live track and asks for it to be played when done. The play
     * request is wrapped in a PendingIntent carrying the list id, the manager's action prefix, the
     * title and a second PendingIntent that reloads the saved list, so it can be fired later.
     */
    private void handleDownloadItem(final int position)
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);

            if ((item != null) && item.isCacheable() && !item.streamType.isLive()) {
                // Fresh request codes keep each PendingIntent distinct, since the platform hands
                // back an existing PendingIntent when both request code and intent are equal.
                int requestCode = IdGenerator.next();
                String title = item.title;

                Intent playIntent =
                        new Intent("com.mivorio.dev603083.app925372.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev603083.app925372.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", 0);

                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_ID", playlist.id);
                }

                playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio491217_PlaylistManager.getActionPrefix());

                if ((title != null) && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev603083.app925372.extra.TITLE", title);
                }

                Intent loadIntent = Audio491217_PlaylistManager.createLoadIntent(this, "Audio491217_playlist.json");
                playIntent.putExtra("com.mivorio.dev603083.app925372.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (pendingPlay != null) {
                    // A connected cache service is called directly; otherwise the same request
                    // goes out as a DOWNLOAD intent with autoplay on.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.url, false, true, pendingPlay);
                    }
                    else {
                        Intent intent =
                                new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY_INTENT", pendingPlay);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else {
                    // Shown when no PendingIntent could be made.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Queues a download without autoplay, directly or through a DOWNLOAD intent.
     */
    private void handleRequeueItem(final int position)
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);

            if ((item != null) && item.isCacheable() && !item.streamType.isLive()) {
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(item.url);
                }
                else {
                    Intent intent =
                            new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", item.url);
                    intent.putExtra("com.mivorio.dev603083.app925372.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Needs a connected cache service; without one nothing happens.
     */
    private void handleCancelItem(final int position)
    {
        if ((playlist != null) && (audioCacheService != null)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                audioCacheService.cancelDownload(item.url);
            }
        }
    }

    /**
     * Play and stream entries both go through playTrack.
     */
    private void handlePlayItem(final int position)
    {
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void handleStreamItem(final int position)
    {
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Deletes the cached file for the track, directly or through a DELETE intent.
     */
    private void handleDeleteItem(final int position)
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(item.url);
                }
                else {
                    Intent intent =
                            new Intent("com.mivorio.dev603083.app925372.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", item.url);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the list's playback
     * state and current index, committing at once.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(PODCAST_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PODCAST_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PODCAST_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and play/pause from the service. When the service plays
     * this list the bar is enabled, sized to the duration and positioned; otherwise everything
     * reads 0:00 and the title shows no_track.
     */
    private void refreshPlayerControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when nothing real is shown
                    // yet, so a now-playing text is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    // -1 from the service means no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Polling starts only while playing; progressUpdater then keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // Only user drags seek; progress set by code also fires this listener with
                        // fromTouch false and is ignored.
                        if (fromTouch && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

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
     * On connect, keeps the service, redraws, and reconciles lists: a service with no tracks takes
     * this list, and a matching service list replaces the local one so both share one object. Then
     * any pending automatic or first-track play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService =
                    (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();

            if ((audioService != null) && isPlayingCurrentPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has no usable list, so it takes this one without resuming.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startTrackIndex = 0;
                    audioService.setAutoResume(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Polls the position once a second while the service plays, re-posting itself through the seek
     * bar; the chain ends once playback stops or the bar or service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    int delayMillis = 1000;
                    seekBar.postDelayed(progressUpdater, delayMillis);
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed time between visible and invisible, marking a paused track.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible)
                        ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** The orientation of each display rotation of a display that is portrait by nature. */
    static private final int[] ORIENTATIONS_BY_ROTATION = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
    /**
     * Keys in the activity's getPreferences store, written by savePlaylistState.
     */
    static private final String PODCAST_LIST_INDEX = "listIndex";
    static private final String PODCAST_CURRENT_TRACK = "currentTrack";
    static private final String PODCAST_PLAYER_STATE = "playerState";
    /**
     * Keys in the AudioActivity preferences file for the shuffle and repeat modes, stored as enum
     * names.
     */
    static private final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static private final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for coming back from the write-settings screen.
     */
    static private final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
    /**
     * Permission request codes that also pick the sound type: 1 ringtone, 2 notification, 3 alarm.
     */
    static private final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    static private final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    static private final int REQUEST_WRITE_ALARM_PERMISSION = 3;
}
