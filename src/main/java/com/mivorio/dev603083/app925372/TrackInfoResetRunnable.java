/*
 * Swaps dialog 3 for dialog 2 showing only the item's title and description, with artist, album,
 * year and shoutcast fields blanked.
 */
package com.mivorio.dev603083.app925372;

final class TrackInfoResetRunnable implements Runnable {
    final Audio491212 owner;
    final AudioItem item;

    TrackInfoResetRunnable(Audio491212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Orientation is unlocked then locked again at once, before the fields are set and the
        // dialog is shown.
        owner.unlockScreenOrientation();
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
