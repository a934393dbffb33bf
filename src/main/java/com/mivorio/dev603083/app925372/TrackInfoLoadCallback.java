package com.mivorio.dev603083.app925372;

final class TrackInfoLoadCallback implements LiveTrackInfoTask.ResultCallback {
    final Audio491212 this$0;
    final AudioItem val$item;

    TrackInfoLoadCallback(Audio491212 audio491212, AudioItem audioItem) {
        this.this$0 = audio491212;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(StreamMetadata streamMetadata) {
        this.this$0.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onError(String lastBadHtml, int errCode) {
        // Only codes -3 and -1 keep the returned HTML; every other error code is ignored.
        if (errCode != -3 && errCode != -1) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
}
