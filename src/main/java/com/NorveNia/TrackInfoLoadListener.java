package com.NorveNia;

/**
 * Passes fetched stream info to the owner. Errors only record the page and show nothing to the
 * user.
 */
final class TrackInfoLoadListener implements MetadataFetchTask.LoadListener {
	final Audio110192 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio110192 owner, AudioItem sourceInfo) {
		this.owner = owner;
		this.item = sourceInfo;
	}

	@Override
	public final void onLoaded(final StreamInfo stream) {
		owner.showTrackInfo(this.item, stream);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only these error codes keep the returned page.
		if (errorCode == -3 || errorCode == -1) this.owner.lastBadHtml = html;
	}
}
