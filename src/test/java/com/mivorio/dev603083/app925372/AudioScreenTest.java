/*
 * Exercises one audio screen end to end through Robolectric: each test acts as a user would, by
 * clicking views, options-menu items or row context-menu items, then waits through DeviceHost
 * until the screen or AudioService shows the result. setUp starts LocalWeb and DeviceHost,
 * launches the screen and waits for its six rows; the subclass constructor supplies the expected
 * row titles, the remote file's URL and the first clip's asset path and tags. Row menu items are
 * picked by group id. The 400dp width is under ThemeUtils' 600dp threshold, so useAdaptiveColumns
 * is false.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of an audio screen, each tried through the screen as a user starts it. A screen's
 * test names its class and track data: two tagged clips, a remote file, a live stream and a feed,
 * in that order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public abstract class AudioScreenTest {
    /**
     * The screen launched in setUp and again by the restart test.
     */
    private final Class<? extends MivorioActivity> screenClass;
    /** The titles of the rows once the feed is expanded into its two episodes. */
    private final String rowTitles;
    /**
     * URL of the third row's remote file; the shared text and the cache lookup use it.
     */
    private final String remoteUrl;
    /** The first clip's asset path, then its title, artist, album and year tags. */
    private final String[] clipTags;
    /**
     * Closed in tearDown.
     */
    private LocalWeb web;
    private DeviceHost host;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    /**
     * clipTags in order: asset path, title, artist, album, year, e.g. "audio/a491209_morning.ogg",
     * "Morning Chime", "Mivorio Studio", "Chimes", "2019".
     */
    AudioScreenTest(Class<? extends MivorioActivity> screenClass, String rowTitles, String remoteUrl, String... clipTags) {
        this.screenClass = screenClass;
        this.rowTitles = rowTitles;
        this.remoteUrl = remoteUrl;
        this.clipTags = clipTags;
    }

    @Before
    public void setUp() throws Exception {
        web = new LocalWeb();
        host = new DeviceHost();
        controller = host.launch(screenClass);
        screen = controller.get();
        // Two clips, the remote file, the stream and the feed's two episodes make six rows; the
        // list fills asynchronously.
        host.runUntil(() -> rows().size() == 6);
    }

    @After
    public void tearDown() {
        web.close();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The titles of the list's rows. */
    private List<String> rows() {
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        List<String> titles = new ArrayList<>();
        // While the adapter is not yet set this yields an empty list, so runUntil can poll before
        // loading ends.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenu rowMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Built as a long press builds it; position is a child index, so the row must be laid out.
        list().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Selects the group's first item and settles the looper; fails when the group is absent.
     */
    private void choose(ContextMenu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    @Test
    public void showsItsTracksWithTheFeedsEpisodes() {
        assertEquals(rowTitles, rows().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        list().getChildAt(1).performClick();
        // Waits on the title because the controls change only once playback is under way.
        host.runUntil(() -> text(R.id.track_title).equals(rows().get(1)));

        assertEquals(rows().get(1), text(R.id.track_title));
        // TimeFormatter gives m:ss under an hour, so any duration of 2000 to 2999 ms shows as
        // 0:02.
        assertEquals("0:02", text(R.id.time_total));
        // While playing, pause is shown and play hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void play(int row) {
        list().getChildAt(row).performClick();
        // Every test that plays waits here until the service reports playing.
        host.runUntil(() -> player().isPlaying());
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        play(0);
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> player().isPlaying());
        screen.findViewById(R.id.next).performClick();
        host.runUntil(() -> text(R.id.track_title).equals(rows().get(1)));
        assertEquals(rows().get(1), text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.runUntil(() -> text(R.id.track_title).equals(rows().get(0)));
        assertEquals(rows().get(0), text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Called directly with fromUser true, as a drag would; 1000 ms then reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.settle();
        assertEquals(1000, player().getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Stopping from the options menu shows play again and clears the title.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void thePausedTimeStopsBlinkingWhileTheScreenIsStopped() {
        play(0);
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While the screen is stopped the paused time must stay visible across two 500 ms steps.
        controller.pause().stop();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        // It blinks again once the screen is back.
        controller.start();
        host.settle();
        int shown = time.getVisibility();
        // Once started again, one 500 ms step must flip its visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(time.getVisibility() != shown);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterARestart() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The button sets repeat-one; the menu item then switches to repeat-all, which the restart
        // must keep.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // A second launch must read the modes back from storage.
        MivorioActivity restarted = host.launch(screenClass).get();
        // Forces the options menu to be rebuilt so its checked states are current.
        restarted.invalidateOptionsMenu();
        host.settle();
        Menu menu = shadowOf(restarted).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    private String sharedText() {
        // Takes the next started activity, which must be an ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndARowFromItsMenu() {
        play(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + rows().get(0), sharedText());

        // Group 4 shares a row; for the remote row the text ends with its URL.
        choose(rowMenu(2), 4);
        assertEquals("Listening to " + rows().get(2) + " " + remoteUrl, sharedText());
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAClipsTagsAndALiveStreamsListeners() throws Exception {
        // Gives the first clip's asset its title, artist, album and year before the lookup reads
        // them.
        DeviceHost.describeTags(clipTags[0], clipTags[1], clipTags[2], clipTags[3], clipTags[4]);
        choose(rowMenu(0), 6);
        // Waits for the AlertDialog, as a progress dialog shows while the lookup runs.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(clipTags[2], dialogText(R.id.artist_text));
        assertEquals(clipTags[3], dialogText(R.id.album_text));
        assertEquals(clipTags[4], dialogText(R.id.year_text));

        // Robolectric prepares a managed dialog only when it creates it, so it is dropped here.
        screen.removeDialog(2);
        choose(rowMenu(3), 6);
        // The live stream's info dialog lists its status and listener counts.
        host.runUntil(() -> dialogText(R.id.title_text).contains("Morning Show"));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (25 unique)"));
    }

    private void allowWriteSettings(int mode) {
        // Sets this app's WRITE_SETTINGS app-op mode, so the test decides whether writing settings
        // is allowed.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS), Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setsEachSoundAfterTheUserGrantsSettingsAndStorage() {
        // Denied first: choosing a sound must ask in a dialog and then open the
        // manage-write-settings screen.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(rowMenu(0), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back with it allowed must lead to the storage permission request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted both in the shadow and through the callback, as the device would.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Groups 2, 1 and 3 each set one sound; the loop checks all three defaults ended up set.
        choose(rowMenu(1), 1);
        choose(rowMenu(0), 3);

        for (int type : new int[] {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    private String rowState(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void downloadsARowForOfflineUseAndDeletesIt() {
        // Group 12 downloads the remote row; the wait ends once its state line shows it offline.
        choose(rowMenu(2), 12);
        host.runUntil(() -> rowState(2).equals("Downloaded · Available offline"));
        assertEquals("Downloaded · Available offline", rowState(2));
        CacheItem cached = host.service(AudioCacheService.class).getCacheItem(remoteUrl);
        // The cached file holds every byte LocalWeb served.
        assertEquals(LocalWeb.AUDIO_BYTES, new File(cached.path).length());
        choose(rowMenu(2), 14);
        // Group 14 must now play the cached file, not the URL.
        assertEquals(DataSource.toDataSource(cached.path), host.lastPlayed);

        // Group 19 deletes the cached copy.
        choose(rowMenu(2), 19);
        host.runUntil(() -> !new File(cached.path).exists());
        assertFalse(host.service(AudioCacheService.class).isCached(remoteUrl));
    }

    @Test
    public void cancelsARunningDownload() {
        // Holds the response so the cancel (group 13) lands while the row shows Downloading…;
        // releasing it lets the download end as cancelled.
        web.holdAudio();
        choose(rowMenu(2), 12);
        assertEquals("Downloading…", rowState(2));
        choose(rowMenu(2), 13);
        web.releaseAudio();
        host.runUntil(() -> rowState(2).equals("Download cancelled"));
        assertEquals("Download cancelled", rowState(2));
    }

    @Test
    public void rowMenuPlaysRestartsPausesAndStops() {
        choose(rowMenu(0), 14);
        host.runUntil(() -> player().isPlaying());
        assertEquals("Playing", rowState(0));
        // After 800 ms of play, group 18 must restart from the beginning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(player().getPosition() >= 800);
        choose(rowMenu(0), 18);
        assertTrue(player().getPosition() < 800);

        // Group 16 pauses, then group 17 stops and clears the row's state.
        choose(rowMenu(0), 16);
        host.runUntil(() -> player().isPaused());
        assertEquals("Paused", rowState(0));
        choose(rowMenu(0), 17);
        host.runUntil(() -> player().isStopped());
        assertEquals("", rowState(0));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        // The feed now has three episodes, so a refresh must give seven rows with Episode 3 last.
        web.episodes = 3;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.runUntil(() -> rows().size() == 7);
        assertEquals("Episode 3", rows().get(6));
    }

    @Test
    public void keepsItsStateAcrossARotation() {
        play(1);
        // Recreating stands in for a rotation; the new instance must keep rows, track and play
        // state.
        controller.recreate();
        screen = controller.get();
        host.settle();

        assertEquals(6, rows().size());
        assertEquals(rows().get(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", rowState(1));
    }

    @Test
    public void trackInfoAskedJustBeforeARotationShowsAfterIt() throws Exception {
        DeviceHost.describeTags(clipTags[0], clipTags[1], clipTags[2], clipTags[3], clipTags[4]);
        ContextMenu menu = rowMenu(0);
        // Selected without settling, so the lookup is still running when the screen is recreated.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        controller.recreate();
        screen = controller.get();
        // The device restores the spinner while the list is still loading.
        screen.showDialog(3);
        // Dialog 2 is the info dialog, which must appear on the new instance.
        host.runUntil(() -> shadowOf(screen).getDialogById(2) != null);
        assertEquals(clipTags[2], ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.artist_text)).getText().toString());
    }
}
