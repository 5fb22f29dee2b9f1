/*
 * Opens the track-info dialog for an item without a tag lookup, showing its title and description
 * and clearing the rest.
 */
package com.NorveNia;

final class Audio110190_ItemInfoRunnable implements Runnable {
	final Audio110190 owner;
	private final AudioItem item;

	Audio110190_ItemInfoRunnable(Audio110190 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio110190.onTrackInfoRequestDone(owner);
		// The request is reset before the fields are set; the listener resets after the views
		// refresh.
		Audio110190.resetTrackInfoRequest(owner);
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Audio110190.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
