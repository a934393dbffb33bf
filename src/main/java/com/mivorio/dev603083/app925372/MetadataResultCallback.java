package com.mivorio.dev603083.app925372;

/**
 * Sends a metadata result to the owner's track info display and keeps the page returned for error
 * codes -3 and -1.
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
	public final void onError(final String html, final int connectionErrorCode) {
		// Other error codes are ignored and lastBadHtml keeps its previous value.
		switch (connectionErrorCode) {
		case -3:
		case -1:
	    	owner.lastBadHtml = html;
			break;
		}
	}
}
