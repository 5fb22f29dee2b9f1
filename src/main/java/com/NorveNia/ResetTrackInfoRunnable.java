/*
 * Shows dialog 2 in place of dialog 3, filling the owner's track-info fields from the item's title
 * and description.
 */
package com.NorveNia;

final class ResetTrackInfoRunnable implements Runnable {
	final Audio110192 owner;
	final AudioItem item;

	ResetTrackInfoRunnable(Audio110192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.dismissTrackInfoLoading();
		this.owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast have no source here, so each is set to an empty
		// string.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
