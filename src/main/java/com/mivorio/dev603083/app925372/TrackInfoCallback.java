package com.mivorio.dev603083.app925372;

final class TrackInfoCallback implements InfoCallback {
    final Audio491212 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio491212 audio491212, AudioItem audioItem) {
        this.this$0 = audio491212;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dismisses dialog 3 before showing dialog 2 with the details.
        this.this$0.removeDialog(3);
        this.this$0.unlockScreenOrientation();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            // A null result still opens the dialog, with empty artist, album and year and the
            // item's own title and description.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setInfoHtml();
        this.this$0.showingTrackInfo = true;
        this.this$0.lockScreenOrientation();
        this.this$0.showDialog(2);
    }
}
