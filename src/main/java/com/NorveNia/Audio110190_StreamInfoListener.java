/*
 * Forwards one item's loaded stream info to the owner activity and stores the failure text in
 * lastBadHtml for codes -3 and -1.
 */
package com.NorveNia;

final class Audio110190_StreamInfoListener implements MetadataFetchTask.LoadListener {
	final Audio110190 owner;
	private final AudioItem item;
	
	Audio110190_StreamInfoListener(Audio110190 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		Audio110190.onStreamInfoLoaded(owner, item, streamInfo);
	}

	@Override
	public final void onError(String contentText, int statusCode) {
		// Other status codes leave lastBadHtml unchanged.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastBadHtml = contentText;
		}
	}
}
