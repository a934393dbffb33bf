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
			owner.removeDialog(3);
			owner.unlockScreenOrientation();
			// The lock is renewed for dialog 2 once dialog 3's lock is released.
			owner.lockScreenOrientation();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.setInfoHtml();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
	}
}
