/*
 * Opens dialog 2 on the owning activity using only the stored item's title and description, with
 * every other track-info field cleared to an empty string.
 */
package com.mivorio.dev603083.app925372;

final class Audio491217_TrackInfoFallback implements Runnable {
    final Audio491217 owner;
    final AudioItem item;

    Audio491217_TrackInfoFallback(Audio491217 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.unlockScreenOrientation();
        // Orientation is locked again here, before the fields are set, whereas the TrackInfo
        // callback locks just before it shows the dialog.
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
