package com.mivorio.dev603083.app925372;

final class TrackInfoResetRunnable implements Runnable {
    final Audio491212 this$0;
    final AudioItem val$item;

    TrackInfoResetRunnable(Audio491212 audio491212, AudioItem audioItem) {
        this.this$0 = audio491212;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Shows the track dialog with only the item's title and description, clearing every other
        // field.
        this.this$0.removeDialog(3);
        this.this$0.unlockScreenOrientation();
        this.this$0.lockScreenOrientation();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.setInfoHtml();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
