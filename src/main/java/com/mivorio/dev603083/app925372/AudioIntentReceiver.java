/*
 * A broadcast receiver whose onReceive ignores every intent it gets, so a delivery has no effect.
 */
package com.mivorio.dev603083.app925372;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    public AudioIntentReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
