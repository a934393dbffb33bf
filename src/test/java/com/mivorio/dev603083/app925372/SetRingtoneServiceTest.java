/*
 * Runs SetRingtoneService's onHandleIntent with the extras a screen would send and records, in
 * order, the action suffix of each local broadcast it sends. The test checks that an item the
 * service cannot read yields a single ERROR broadcast and leaves the default ringtone unset.
 */
package com.mivorio.dev603083.app925372;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Actions and extras share this prefix; the receiver strips it, so the action PREFIX + "ERROR"
     * is recorded as ERROR.
     */
    private static final String PREFIX = SetRingtoneService.PREFIX;
    private final Application app = RuntimeEnvironment.getApplication();
    final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Added so that broadcasts carrying the default category still match; a filter without it
        // rejects them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Starts the service the way the screens do and delivers its broadcast. */
    private void setAsSound(String url, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(url, AudioItem.StreamType.FILE, "Clip one", ""));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs onCreate; onHandleIntent then runs on the test thread, so the work is done
        // when it returns, and idling the main looper delivers the broadcast.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anItemThatCannotBeReadSendsError() {
        // The test expects missing.wav in the audio folder to be unreadable: exactly one ERROR
        // broadcast, and afterwards no default ringtone uri.
        setAsSound("missing.wav", RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR]", heard.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
