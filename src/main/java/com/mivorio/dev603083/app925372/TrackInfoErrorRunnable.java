package com.mivorio.dev603083.app925372;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio491212 this$0;

    TrackInfoErrorRunnable(Audio491212 audio491212) {
        this.this$0 = audio491212;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
