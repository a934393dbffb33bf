/*
 * Removes dialog 3 from the owning activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev603083.app925372;

import android.widget.Toast;

final class Audio491217_TrackInfoErrorToast implements Runnable {
    final Audio491217 owner;

    Audio491217_TrackInfoErrorToast(Audio491217 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
