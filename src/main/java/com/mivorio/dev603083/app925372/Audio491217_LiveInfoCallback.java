/*
 * Passes the result of a live track-info lookup to the owning activity: metadata opens the
 * track-info dialog for the stored item, and some error codes record the failing URL on the
 * activity.
 */
package com.mivorio.dev603083.app925372;

final class Audio491217_LiveInfoCallback implements LiveTrackInfoTask.ResultCallback {
    final Audio491217 owner;
    final AudioItem item;

    Audio491217_LiveInfoCallback(Audio491217 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(StreamMetadata result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these codes keep the address on the activity; other error codes are ignored.
        switch (code) {
            case LiveTrackInfoTask.NOT_A_STATUS_PAGE:
            case LiveTrackInfoTask.UNREACHABLE:
                owner.lastBadHtml = url;
                break;
        }
    }
}
