package com.NorveNia;

final class Audio110187$17 implements TrackInfoCallback {
	final Audio110187 this$0;
	final AudioItem val$item;

	Audio110187$17(Audio110187 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
		this$0.removeDialog(3);
		Audio110187.onTrackInfoRequestDone(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null info still opens the dialog, with empty artist, album and year instead of values
		// from an earlier track.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		Audio110187.updateTrackInfoViews(this$0);

		this$0.showingTrackInfo = true;

		Audio110187.resetTrackInfoRequest(this$0);

		this$0.showDialog(2);
	}
}
