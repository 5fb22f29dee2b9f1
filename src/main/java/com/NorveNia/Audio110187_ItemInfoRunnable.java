package com.NorveNia;

/**
 * Fallback that shows dialog 2 with only the item's title and description, with every other field
 * blank.
 */
final class Audio110187_ItemInfoRunnable implements Runnable {
	final Audio110187 activity;
	final AudioItem val$item;

	Audio110187_ItemInfoRunnable(Audio110187 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// The same steps as the track-info listener, but resetTrackInfoRequest runs before the fields are
		// filled, not after.
		activity.removeDialog(3);
		Audio110187.onTrackInfoRequestDone(activity);

		Audio110187.resetTrackInfoRequest(activity);

		// Only the title and description come from the item; the other fields become empty
		// strings, not null.
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;

		// Runs only after every field is set.
		Audio110187.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
