package com.NorveNia;

final class Audio110187$16 implements MetadataFetchTask.LoadListener {
	final Audio110187 this$0;
	final AudioItem val$item;

	Audio110187$16(Audio110187 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(StreamInfo result) {
		Audio110187.onStreamInfoLoaded(this$0, val$item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -1 and -3 keep the rejected HTML in lastBadHtml. Any other code is ignored.
		switch (code) {
		case -1:
		case -3:
			this$0.lastBadHtml = html;
			return;
		}
	}
}
