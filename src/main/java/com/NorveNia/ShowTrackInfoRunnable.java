/*
 * Fills the owner's track info fields from the item's title and description alone, clearing the
 * artist, album, year and shoutcast fields. It then refreshes the views, marks the info as
 * showing, and replaces dialog 3 with dialog 2.
 */
package com.NorveNia;

/**
 * Runnable that shows basic track info.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio110197 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio110197 audio110197, AudioItem audioItem) {
		this.owner = audio110197;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio110197.onTrackInfoRequestDone(owner);
		Audio110197.resetTrackInfoRequest(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio110197.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
