/*
 * Sends one item's loaded stream info to the activity; a failure with code -1 or -3 stores the
 * failed text in lastBadHtml.
 */
package com.NorveNia;

final class Audio110187_StreamInfoListener implements MetadataFetchTask.LoadListener {
	final Audio110187 activity;
	final AudioItem val$item;

	Audio110187_StreamInfoListener(Audio110187 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(StreamInfo result) {
		Audio110187.onStreamInfoLoaded(activity, val$item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Case -1 falls through to -3, so both store the value; other codes leave the switch doing
		// nothing.
		switch (code) {
		case -1:
		case -3:
			activity.lastBadHtml = html;
			return;
		}
	}
}
