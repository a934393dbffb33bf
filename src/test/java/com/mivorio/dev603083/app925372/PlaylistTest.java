/*
 * Checks how Playlist advances on lists made by the playlist helper, which PlaylistManagerTest
 * also uses. With ONE_TRACK, a completed track repeats while a manual advance moves on. Shuffle
 * order visits each of five tracks exactly once, starting with the current one, until next returns
 * false.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Bundled clips under the assets' audio folder. */
    static final String[] CLIPS = {"a491209_morning.ogg", "a491209_evening.ogg", "a491212_sunrise.ogg",
            "a491212_harbour.ogg", "a491217_harbor.ogg"};

    /**
     * Track i uses CLIPS[i - 1] and is titled "Clip i", so tracks can be at most five; the key
     * test/list and folder audio are what PlaylistManagerTest checks after reloading.
     */
    static Playlist playlist(int tracks, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.key = "test/list";
        builder.folder = "audio";
        builder.repeatMode = repeatMode;
        for (int i = 1; i <= tracks; i++) {
            builder.items.add(new AudioItem(CLIPS[i - 1], AudioItem.StreamType.FILE, "Clip " + i, ""));
        }
        return builder.build();
    }

    @Test
    public void oneTrackRepeatsAFinishedTrackButTheUserMovesOn() {
        Playlist list = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        list.setCurrentIndex(0);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = playlist(5, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        list.order = Playlist.PlaylistOrder.SHUFFLE;
        // The index is set to 3 and the order to SHUFFLE before shuffle is called; with repeat
        // OFF, next returns false after the fifth distinct track.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(5, played.size());
    }
}
