/*
 * Fills the owning activity's track-info fields from a loaded TrackInfo and the stored item, then
 * shows dialog 2 with the screen orientation locked, after first removing dialog 3 and unlocking
 * orientation.
 */
package com.mivorio.dev603083.app925372;

final class Audio491217_TrackInfoCallback implements InfoCallback {
    final Audio491217 owner;
    final AudioItem item;

    Audio491217_TrackInfoCallback(Audio491217 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.unlockScreenOrientation();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left with their previous values.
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
