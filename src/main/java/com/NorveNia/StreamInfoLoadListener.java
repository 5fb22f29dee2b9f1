package com.NorveNia;

/**
 * Listener that passes loaded stream info to the owning activity.
 */
final class StreamInfoLoadListener implements MetadataFetchTask.LoadListener {

	final Audio110197 owner;
	final AudioItem item;

	StreamInfoLoadListener(Audio110197 audio110197, AudioItem audioItem) {
		this.owner = audio110197;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		// Passes the loaded info to the owner for the item this listener was created with.
		Audio110197.onStreamInfoLoaded(owner, item, streamInfo);
	}
	
	@Override
	public final void onError(String metadata, int errorcode) {
		// For these error codes the raw metadata is kept on the owner.
		if (errorcode == -3 || 
				errorcode == -1) {
			owner.lastBadHtml = metadata;
		}
	}
	
}
