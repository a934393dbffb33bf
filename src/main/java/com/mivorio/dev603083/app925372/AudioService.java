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
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The playback service. A screen binds to it (action START) and hands it its playlist, then
 * starts it with PLAY (extra TRACK_INDEX), PAUSE, STOP, NEXT and PREVIOUS. It plays the
 * playlist's tracks one at a time through an {@link AudioPlayer}, moves on when a track finishes,
 * and tells the screens through local broadcasts: STATE_CHANGED (STATE, PLAYER_TYPE),
 * TRACK_CHANGED (TRACK_INDEX, FROM_URI), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT),
 * POSITION_CHANGED (SEEK_POSITION) and ERROR (ERROR_MESSAGE). While a track plays it runs in the
 * foreground with an ongoing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { Focused, NoFocus }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev603083.app925372.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app925372.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev603083.app925372.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev603083.app925372.extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /** The service whose PLAY waits for its playlist to be loaded. */
    private static AudioService waiting;

    /** The track a PLAY without TRACK_INDEX starts. */
    public int startTrackIndex;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    FocusHelper focusHelper;
    AudioFocus audioFocus = AudioFocus.NoFocus;

    private Playlist playlist;
    /** The track the player holds. */
    private AudioItem currentItem;
    private boolean autoResume = true;
    /**
     * True only while paused for a passing loss of focus; a focus gain resumes playback only in
     * that case.
     */
    private boolean pausedForFocus;
    private AudioFocusRequest gainRequest;
    /**
     * Set only while loadFailed is registered; clearPending clears both together.
     */
    private Intent pendingPlay;

    /**
     * Drops a waiting PLAY when the playlist manager cannot load its playlist; a service that
     * was started only for that PLAY stops.
     */
    private final BroadcastReceiver loadFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearPending();
            // A failed load leaves any current playback alone; only an idle service stops.
            if (isStopped()) {
                onPlaybackStopped();
            }
        }
    };

    /** Plays a waiting PLAY when the playlist it waits for has been read from its file. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted so that the service's fields change on the main thread, even when the manager
        // calls from a worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waiting;
                // A load for another playlist, or one with no PLAY waiting for it, is ignored.
                if (service != null && service.isWaitingFor(loaded)) {
                    // Read before setPlaylist; now that the playlist's id is held, play() does not
                    // wait again.
                    Intent play = service.pendingPlay;
                    service.setPlaylist(loaded);
                    service.play(play);
                }
            }
        });
    }

    /**
     * Told with the playlist as it was before expanding. A PLAY waiting for it asks for the load
     * again: the manager reads the saved expansion next, and onPlaylistLoaded plays the track.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = waiting;
                if (service != null && service.isWaitingFor(playlist)) {
                    service.sendLoadIntent();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made here, not in a field initializer, because its AudioManager lookup needs the
        // attached context.
        focusHelper = new FocusHelper();
    }

    @Override
    public void onDestroy() {
        // Releases the player and audio focus and drops any PLAY that is waiting.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // A pause from the user gives up audio focus.
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not restart a killed service.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev603083.app925372.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev603083.app925372.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev603083.app925372.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev603083.app925372.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev603083.app925372.audio.action.PREVIOUS";
    }

    /** The action that runs {@link #skip}: here NEXT; the soundboard names its own. */
    public String getSkipAction() {
        return getNextAction();
    }

    /** The action that runs {@link #rewind}: here PREVIOUS; the soundboard names its own. */
    public String getRewindAction() {
        return getPreviousAction();
    }

    /**
     * PLAY: plays the playlist's TRACK_INDEX (startTrackIndex without it); the track the player
     * holds goes on where it is. A PLAY naming a playlist (PLAYLIST_ID) that this service does
     * not hold first has it loaded with its PLAYLIST_LOAD_INTENT, and plays once it is loaded.
     */
    void play(Intent intent) {
        // A new PLAY replaces any PLAY still waiting for its playlist.
        clearPending();
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Waits only when there is a load intent to send; without one, the PLAY goes on with the
        // playlist already held.
        if (playlistId != null && intent.hasExtra(EXTRA_PLAYLIST_LOAD_INTENT)
                && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent);
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startTrackIndex);
        // An out-of-range index, or having no playlist yet, is ignored.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // If the url matches the held track, that track resumes where it is; a track still
        // preparing starts by itself once prepared.
        if (player != null && playlist.getItem(index).isSameAs(currentItem)) {
            // The index moves even when the same url is found at another position.
            playlist.setCurrentIndex(index);
            if (playbackState != PlaybackState.Preparing) {
                resume();
            }
        } else {
            playIndex(index);
        }
    }

    /**
     * Pauses the playing track; one that cannot pause (a live stream, or one still preparing)
     * stops instead, and with nothing playing nothing happens. The user's pause gives up audio
     * focus; a pause for a passing loss of focus keeps it, so the track resumes when focus comes
     * back (if auto resume is on).
     */
    void pause(boolean abandonFocus) {
        if (isStopped() || isPaused()) {
            return;
        }
        if (!player.supports(AudioPlayer.Action.PAUSE)) {
            stop();
            return;
        }
        player.pause();
        pausedForFocus = !abandonFocus;
        if (abandonFocus) {
            abandonAudioFocus();
        }
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
    }

    void stop() {
        clearPending();
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared before the state broadcast, so listeners see no held track.
        currentItem = null;
        pausedForFocus = false;
        abandonAudioFocus();
        // Passing true removes the notification as well.
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /** Plays the next track by the playlist's order and repeat mode. */
    void skip() {
        // When there is no next track, playback is left as it is.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track by the playlist's order and repeat mode. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            playIndex(playlist.getCurrentIndex());
        }
    }

    /** Plays the playlist's track whose url is the intent's data. */
    void handleUrl(Intent intent) {
        // A url that is not in the playlist, or having no playlist, does nothing.
        int index = playlist == null ? -1 : playlist.indexOfUrl(intent.getDataString());
        if (index >= 0) {
            playIndex(index);
        }
    }

    /** Pauses only a track that plays; one that is preparing goes on. */
    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /** A PLAY that is only taken while a track is paused. */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /** Releases the held track, loads the playlist's track at index and starts preparing it. */
    private void playIndex(int index) {
        // The old player is released first, so two tracks never play at once.
        if (player != null) {
            player.release();
            player = null;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // Preparing is broadcast before the player is built, so screens see it even when opening
        // fails and fail() stops.
        setPlaybackState(PlaybackState.Preparing);
        onTrackChanged(currentItem.url, index);
        onTitleChanged(getTrackTitle());
        try {
            player = new AudioPlayer(this, playlist, currentItem);
        } catch (IOException e) {
            fail();
        }
    }

    private void resume() {
        // A resume, whether by the user or after focus comes back, ends any pause for focus.
        pausedForFocus = false;
        startPlayback();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResumed();
    }

    /** Starts the prepared track with audio focus. */
    void startPlayback() {
        requestAudioFocus();
        player.start();
    }

    /** Stops, then tells the screens that the track could not be played. */
    private void fail() {
        // The message is built before stop(), which clears the held track and with it the title.
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stop();
        broadcast(new Intent("com.mivorio.dev603083.app925372.broadcast.ERROR")
                .putExtra("com.mivorio.dev603083.app925372.extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is set before the notification, which puts the service in the foreground before
        // playback starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion does not follow.
        return true;
    }

    /** A finished track makes way for the next one by order and repeat mode, or playback stops. */
    protected void onPlaybackCompleted() {
        // Passes COMPLETED rather than MANUAL, so the playlist can treat a track ending
        // differently from a skip.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** With nothing to play the service stops itself; it lives on while a screen is bound. */
    protected void onPlaybackStopped() {
        stopSelf();
    }

    /** A paused track leaves the foreground; its notification stays. */
    protected void onPlaybackPaused() {
        stopForeground(false);
    }

    protected void onPlaybackResumed() {
        updateNotification(getTrackTitle());
    }

    protected void onTitleChanged(String newTitle) {
        broadcast(new Intent("com.mivorio.dev603083.app925372.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev603083.app925372.extra.NOW_PLAYING_TEXT", newTitle));
    }

    /** newTrack is the track's url, position its index in the playlist. */
    protected void onTrackChanged(String newTrack, long position) {
        // Cast to int because play() reads TRACK_INDEX with getIntExtra.
        broadcast(new Intent("com.mivorio.dev603083.app925372.broadcast.TRACK_CHANGED")
                .putExtra(EXTRA_TRACK_INDEX, (int) position)
                .putExtra("com.mivorio.dev603083.app925372.extra.FROM_URI", newTrack));
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored on the playlist so the list rows can show the playback state.
            playlist.playbackState = state;
        }
        broadcast(new Intent("com.mivorio.dev603083.app925372.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev603083.app925372.extra.STATE", state.name())
                .putExtra("com.mivorio.dev603083.app925372.extra.PLAYER_TYPE", getPlayerType()));
    }

    private void broadcast(Intent intent) {
        // Every category of an intent must be listed in a receiver's filter, so the filters must
        // include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The PLAYER_TYPE of the state broadcasts: 0 for this service. */
    int getPlayerType() {
        return 0;
    }

    int getNotificationId() {
        // The same id for every update, so the single notification is replaced rather than added.
        return 1;
    }

    /**
     * Shows text in the ongoing notification and keeps the service in the foreground; a tap
     * opens the playlist's screen.
     */
    @SuppressWarnings("deprecation")
    void updateNotification(String text) {
        Notification.Builder builder;
        // Channels exist from Android 8 on; creating the same channel again only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setOngoing(true);
        if (playlist != null && playlist.owner != null) {
            // playlist.owner is a class name, the screen that a tap opens.
            Intent open = new Intent().setClassName(this, playlist.owner).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, each update replaces the extras of the
            // one pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called on every update, so a resumed track puts the service back in the foreground.
        startForeground(getNotificationId(), builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Built once, so abandoning focus hands over the request that asked for it. */
    AudioFocusRequest getFocusRequest() {
        if (gainRequest == null) {
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return gainRequest;
    }

    void requestAudioFocus() {
        // AudioFocusRequest needs Android 8; older versions use the stream-based request. Focus is
        // only asked for when not already held.
        if (audioFocus != AudioFocus.Focused && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN) : focusHelper.requestFocus(getFocusRequest()))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // Abandoned only when held; the state stays Focused if the system refuses.
        if (audioFocus == AudioFocus.Focused && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? focusHelper.abandonFocus() : focusHelper.abandonFocus(getFocusRequest()))) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /** Keeps a PLAY for a playlist this service does not hold, and has that playlist loaded. */
    private void waitForPlaylist(Intent play) {
        pendingPlay = play;
        waiting = this;
        // With prefix "x.", the filter matches "x.broadcast.ERROR" and
        // "x.broadcast.PLAYLIST_NOT_LOADED".
        IntentFilter failed = new IntentFilter(play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.ERROR");
        failed.addAction(play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_NOT_LOADED");
        failed.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(loadFailed, failed);
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        try {
            ((PendingIntent) pendingPlay.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
        }
    }

    private boolean isWaitingFor(Playlist loaded) {
        // Matched by playlist id, the same extra that play() compares.
        return pendingPlay != null && loaded.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID));
    }

    private void clearPending() {
        if (pendingPlay != null) {
            pendingPlay = null;
            waiting = null;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(loadFailed);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track the player holds, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The held track's title (its url when it has none), "" when stopped. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
    }

    /** Whether the held track comes from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasUrl();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Milliseconds played of the held track, -1 when unknown. */
    public int getPosition() {
        // Only Playing and Paused have a prepared player to ask; Preparing gives -1.
        return isPlaying() || isPaused() ? player.getPosition() : -1;
    }

    /** Length of the held track in milliseconds, -1 when unknown. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** Seeks the held track, if it can seek, and broadcasts the new position. */
    public void seekTo(int millis) {
        // A live stream or a track still preparing ignores the seek, and nothing is broadcast.
        if (player != null && player.supports(AudioPlayer.Action.SEEK_TO)) {
            player.seekTo(millis);
            broadcast(new Intent("com.mivorio.dev603083.app925372.broadcast.POSITION_CHANGED")
                    .putExtra("com.mivorio.dev603083.app925372.extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        // With no playlist, these defaults are returned.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist, the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether a track paused by a passing loss of audio focus resumes when focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Asks AudioManager for audio focus and acts on its changes. */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when the helper is made, which happens in onCreate.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        @SuppressWarnings("deprecation")
        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @SuppressWarnings("deprecation")
        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A lasting loss pauses for good; a passing one (or ducking) until focus comes back. */
        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
                // Resumes only a pause caused by a passing loss, and only with auto resume on; a
                // pause by the user stays paused.
                if (pausedForFocus && autoResume && isPaused()) {
                    resume();
                }
            } else {
                // Only AUDIOFOCUS_LOSS gives up focus; a transient loss or ducking keeps it, so a
                // later gain can resume. Ducking pauses rather than lowering the volume.
                pause(change == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }
}
