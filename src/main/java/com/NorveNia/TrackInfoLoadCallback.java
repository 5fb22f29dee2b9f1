/*
 * Fills the owner's track info fields from the item's title and description, plus artist, album
 * and year when the TrackInfo is non-null; otherwise those three are empty. It then refreshes the
 * views, marks the info as showing, and replaces dialog 3 with dialog 2.
 */
package com.NorveNia;

/**
 * Callback that shows the track info dialog.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio110197 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio110197 audio110197, AudioItem audioItem) {
		this.owner = audio110197;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio110197.onTrackInfoRequestDone(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio110197.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoRunnable, the request is reset after the views are updated rather
		// than before.
		Audio110197.resetTrackInfoRequest(owner);
		owner.showDialog(2);
	}
	
}
