/*
 * Fills the owner's track-info fields from the item and the loaded TrackInfo, then swaps dialog 3
 * for dialog 2 with screen orientation locked while it shows.
 */
package com.mivorio.dev603083.app925372;

final class TrackInfoCallback implements InfoCallback {
    final Audio491212 owner;
    final AudioItem item;

    TrackInfoCallback(Audio491212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.unlockScreenOrientation();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year instead of leaving an earlier track's
        // values.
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
        // Called only after every field is set, so the built text uses them all.
        owner.setInfoHtml();
        owner.showingTrackInfo = true;
        owner.lockScreenOrientation();
        owner.showDialog(2);
    }
}
