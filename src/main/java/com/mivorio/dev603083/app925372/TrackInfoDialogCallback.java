package com.mivorio.dev603083.app925372;

/**
 * Fills the owner's track info fields from the lookup and swaps the progress dialog for the track
 * info dialog.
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
		owner.removeDialog(Audio501153.PROGRESS_DIALOG);
		// Orientation is unlocked after the progress dialog closes and locked again just before the
		// track info dialog opens.
		owner.unlockScreenOrientation();
		// The title comes from the list item, not from the tags, so it shows even when the lookup
		// returns null.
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
		// Always cleared, so a file's info never shows listener figures left from an earlier
		// lookup.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setInfoHtml();
		owner.showingTrackInfo = true;
		owner.lockScreenOrientation();
		owner.showDialog(Audio501153.TRACK_INFO_DIALOG);
	}
}
