/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be got.
 */
package com.mivorio.dev603083.app925372;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio491212 owner;

    TrackInfoErrorRunnable(Audio491212 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
