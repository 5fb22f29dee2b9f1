/*
 * Passes one item's loaded stream info to the activity; on failure, it keeps the URL in
 * lastFailedUrl for two codes, and any other code leaves the field unchanged.
 */
package com.NorveNia;

final class Audio110189_StreamInfoListener implements MetadataFetchTask.LoadListener {
	final Audio110189 audio;
	final AudioItem item;

	Audio110189_StreamInfoListener(Audio110189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		Audio110189.onStreamInfoLoaded(audio, item, streamInfo);
	}

	@Override
	public final void onError(String url, int result) {
		// only these result codes remember the failed URL
		if (result == -3
		 || result == -1)
			audio.lastFailedUrl = url;
	}
}
