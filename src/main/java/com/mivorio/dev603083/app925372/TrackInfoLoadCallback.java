/*
 * Result callback for LiveTrackInfoTask: success hands the item and stream metadata to
 * owner.showTrackInfo, and failure may store the returned HTML on the owner.
 */
package com.mivorio.dev603083.app925372;

final class TrackInfoLoadCallback implements LiveTrackInfoTask.ResultCallback {
    final Audio491212 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio491212 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamMetadata streamMetadata) {
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String lastBadHtml, int errCode) {
        // Only these codes keep the address; every other error code is ignored.
        if (errCode != LiveTrackInfoTask.UNREACHABLE && errCode != LiveTrackInfoTask.NOT_A_STATUS_PAGE) {
            return;
        }
        owner.lastBadHtml = lastBadHtml;
    }
}
