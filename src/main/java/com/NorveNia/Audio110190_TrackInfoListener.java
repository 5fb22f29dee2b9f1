/*
 * Shows one item's tag lookup result in the track-info dialog, using the item's title and
 * description and the result's artist, album and year.
 */
package com.NorveNia;

final class Audio110190_TrackInfoListener implements TrackInfoCallback {
	final Audio110190 owner;
	private final AudioItem item;
	
	Audio110190_TrackInfoListener(Audio110190 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		Audio110190.onTrackInfoRequestDone(owner);
		
		owner.trackInfoTitle = item.title;
		// A null result opens the dialog anyway, with blank tags rather than leftover ones.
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
		
		Audio110190.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		// The reset is placed after the views refresh, unlike in the item-info runnable.
		Audio110190.resetTrackInfoRequest(owner);
		owner.showDialog(2);
	}
}
