package com.mivorio.dev603083.app925372;

/**
 * Shows the info dialog with only the item's own title and description when no track details are
 * available.
 */
final class TrackInfoFallback implements Runnable {
	final Audio501153 owner;
final AudioItem item;
TrackInfoFallback(Audio501153 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}
	@Override
	public final void run() {
			owner.removeDialog(Audio501153.PROGRESS_DIALOG);
			owner.unlockScreenOrientation();
			// The lock is renewed for the track info dialog once the progress dialog's is released.
			owner.lockScreenOrientation();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.setInfoHtml();
			owner.showingTrackInfo = true;
			owner.showDialog(Audio501153.TRACK_INFO_DIALOG);
	}
}
