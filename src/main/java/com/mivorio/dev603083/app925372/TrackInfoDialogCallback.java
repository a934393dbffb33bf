package com.mivorio.dev603083.app925372;

/**
 * Fills the owner's track info fields from the lookup and swaps dialog 3 for dialog 2.
 */
final class TrackInfoDialogCallback implements InfoCallback {
final Audio501153 owner;
final AudioItem item;
TrackInfoDialogCallback(Audio501153 owner, AudioItem item) {
	this.owner = owner;
	this.item = item;
}
	@Override
	public final void onInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		// Orientation is unlocked after dialog 3 closes and locked again just before dialog 2
		// opens.
		owner.unlockScreenOrientation();
		owner.trackInfoTitle = item.title;
		// A null result still opens the info dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setInfoHtml();
		owner.showingTrackInfo = true;
		owner.lockScreenOrientation();
		owner.showDialog(2);
	}
}
