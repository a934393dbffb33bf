/*
 * A broadcast receiver whose onReceive ignores the context and intent it is given.
 */
package com.mivorio.dev603083.app925372;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
}
