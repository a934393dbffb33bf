/*
 * Tests AudioService and SoundboardService under Robolectric by calling onStartCommand directly
 * and then idling the main looper so the services' posted work runs. setUp records every
 * STATE_CHANGED and ERROR local broadcast in heard as the action name followed by its extra. It
 * also creates a fresh AudioService without starting it. Tests cover advancing tracks through the
 * repeat modes, a failing source, audio focus, the play-after-download path that waits for a
 * playlist to load, and the soundboard's restart and pause rules.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared start of every action and extra name the services use, so tests build names by
     * appending to it.
     */
    static final String PREFIX = "com.mivorio.dev603083.app925372.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts heard, as "STATE_CHANGED Stopped", "ERROR Unable to play ...", ... */
    final List<String> heard = new ArrayList<>();
    /**
     * Created anew by each setUp through onCreate only; no start command has reached it yet.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Each clip lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // Both actions are listened for under the broadcast namespace, e.g. PREFIX +
        // "broadcast.ERROR".
        for (String action : new String[] {"STATE_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        // Every category of an intent must appear in the filter for it to match, so a broadcast
        // sent with DEFAULT would be missed without this line; intents with no category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the namespace so only the bare name, "STATE_CHANGED" or "ERROR", is
                // stored.
                String action = intent.getAction().substring((PREFIX + "broadcast.").length());
                // The state and the error message travel in different extras, so the action
                // decides which one to read, giving e.g. "STATE_CHANGED Stopped".
                String extra = action.equals("STATE_CHANGED") ? intent.getStringExtra(PREFIX + "extra.STATE")
                        : intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                heard.add(action + " " + extra);
            }
        }, filter);
        // Built after the receiver is registered, so broadcasts sent while the service is created
        // are heard too.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * A negative trackIndex leaves the TRACK_INDEX extra out; the start id is always 1.
     */
    private void send(AudioService target, String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        target.onStartCommand(intent, 0, 1);
        // Lets work the command posted to the main looper run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * With two one-second clips and repeat OFF, the first second ends track 0 and moves to track
     * 1, which keeps playing. The next second ends the last track, and with nothing after it the
     * service stops.
     */
    @Test
    public void aFinishedTrackMakesWayForTheNextUntilTheListEnds() {
        service.setPlaylist(PlaylistTest.playlist(2, Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 0);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
    }

    /**
     * With ALL_TRACKS both ends wrap: next from index 1 goes to 0, and previous from 0 goes back
     * to 1.
     */
    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        service.setPlaylist(PlaylistTest.playlist(2, Playlist.RepeatMode.ALL_TRACKS));
        send(service, service.getPlayAction(), 1);
        send(service, service.getNextAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service, service.getPreviousAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsStopsWithAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.items.add(new AudioItem("/sdcard/gone.wav", AudioItem.StreamType.FILE, "Gone", ""));
        service.setPlaylist(builder.build());
        // Registered before play so that opening this path throws IOException inside the player.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.wav"), new IOException("no file"));
        send(service, service.getPlayAction(), 0);

        // Only the last two broadcasts are checked, since the service may broadcast other states
        // earlier. Stopped must come before the error, and the message uses the item's title.
        assertEquals(List.of("STATE_CHANGED Stopped", "ERROR Unable to play Gone"),
                heard.subList(heard.size() - 2, heard.size()));
    }

    /**
     * A transient loss pauses playback instead of stopping it, and a later gain resumes it.
     */
    @Test
    public void aPassingLossOfFocusPausesUntilFocusComesBack() {
        service.setPlaylist(PlaylistTest.playlist(2, Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 0);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    /** Starts the service with a play-after-download intent, as a finished download sends it. */
    private void playAfterDownload() {
        // Names the manager component explicitly so the PendingIntent starts that service.
        Intent load = new Intent(PREFIX + "Audio491209.PlaylistManager.action.LOAD")
                .setClassName(app, PREFIX + "Audio491209_PlaylistManager");
        Intent play = new Intent(service.getPlayAction())
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "test/list")
                .putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", PREFIX + "Audio491209.PlaylistManager.")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
        // The intent carries a playlist id and the manager's prefix instead of a playlist, so the
        // service asks that manager to load it. The assertion below shows it fired the load intent
        // rather than playing.
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void playAfterDownloadLoadsItsPlaylistThenPlays() {
        playAfterDownload();
        assertTrue(service.isStopped());

        Playlist loaded = PlaylistTest.playlist(2, Playlist.RepeatMode.OFF);
        // The static callback plays the part of the manager reporting a loaded playlist; the
        // service then takes it and seeks to track 1 from the original intent.
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playAfterDownloadGivesUpWhenItsPlaylistIsNotSaved() {
        playAfterDownload();
        // Built from the PLAYLIST_MANAGER_PREFIX the service was given, so the service hears the
        // manager's failure.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "Audio491209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        ShadowLooper.idleMainLooper();

        // Arrives after the failure, so the service must ignore it: it stays stopped and has
        // already stopped itself.
        AudioService.onPlaylistLoaded(PlaylistTest.playlist(2, Playlist.RepeatMode.OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void soundboardRestartsAPlayingClipAndPausesOnlyWhatPlays() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(PlaylistTest.playlist(2, Playlist.RepeatMode.OFF));
        send(soundboard, soundboard.getPlayAction(), 0);
        // Position is read after 600 ms of the one-second clip, so a second play of the same track
        // can be seen resetting it to 0.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(soundboard.getPosition() >= 600);
        send(soundboard, soundboard.getPlayAction(), 0);
        assertEquals(0, soundboard.getPosition());
        assertTrue(soundboard.isPlaying());

        // Track 1 is ignored because something is already playing; the index stays at 0.
        send(soundboard, PREFIX + "soundboard.action.PLAY_IF_PAUSED", 1);
        assertEquals(0, soundboard.getPlaylist().getCurrentIndex());
        send(soundboard, PREFIX + "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertTrue(soundboard.isPaused());
        send(soundboard, PREFIX + "soundboard.action.PLAY_IF_PAUSED", 0);
        assertTrue(soundboard.isPlaying());
    }

    @Test
    public void soundboardPausesWhenAudioBecomesNoisy() {
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.setPlaylist(PlaylistTest.playlist(2, Playlist.RepeatMode.OFF));
        send(soundboard, soundboard.getPlayAction(), 0);
        // Sent as a global broadcast, unlike the local ones above, because that is how the system
        // delivers this action.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(soundboard.isPaused());
    }
}
