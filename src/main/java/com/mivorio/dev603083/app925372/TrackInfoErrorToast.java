package com.mivorio.dev603083.app925372;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorToast implements Runnable {
final Audio501153 owner;
TrackInfoErrorToast(Audio501153 owner) {
	this.owner = owner;
}
	@Override
	public final void run() {
		owner.removeDialog(Audio501153.PROGRESS_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
