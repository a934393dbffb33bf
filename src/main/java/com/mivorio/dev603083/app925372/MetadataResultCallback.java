package com.mivorio.dev603083.app925372;

/**
 * Sends a metadata result to the owner's track info display and keeps the address whose status
 * page failed, for error codes UNREACHABLE and NOT_A_STATUS_PAGE.
 */
final class MetadataResultCallback implements LiveTrackInfoTask.ResultCallback {

	final Audio501153 owner;
	final AudioItem item;
	MetadataResultCallback(Audio501153 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int connectionErrorCode) {
		// Other error codes are ignored and lastBadHtml keeps its previous value.
		switch (connectionErrorCode) {
		case LiveTrackInfoTask.UNREACHABLE:
		case LiveTrackInfoTask.NOT_A_STATUS_PAGE:
	    	owner.lastBadHtml = url;
			break;
		}
	}
}
