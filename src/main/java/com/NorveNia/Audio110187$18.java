package com.NorveNia;

/**
 * Fallback that shows dialog 2 with only the item's title and description, with every other field
 * blank.
 */
final class Audio110187$18 implements Runnable {
	final Audio110187 this$0;
	final AudioItem val$item;

	Audio110187$18(Audio110187 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// The same steps as the track-info listener, but resetTrackInfoRequest runs before the fields are
		// filled, not after.
		this$0.removeDialog(3);
		Audio110187.onTrackInfoRequestDone(this$0);

		Audio110187.resetTrackInfoRequest(this$0);

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		Audio110187.updateTrackInfoViews(this$0);

		this$0.showingTrackInfo = true;

		this$0.showDialog(2);
	}
}
