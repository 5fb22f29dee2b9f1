/*
 * Receives fetched track info and shows it: title and description come from the item, artist,
 * album and year come from the track when one arrives, and dialog 2 replaces dialog 3.
 */
package com.NorveNia;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio110192 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio110192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.owner.removeDialog(3);
		this.owner.resetTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null track still opens dialog 2, with those three fields left empty.
		if (track != null) {
			this.owner.trackInfoArtist = track.artist;
			this.owner.trackInfoAlbum = track.album;
			this.owner.trackInfoYear = track.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.dismissTrackInfoLoading();
		this.owner.showDialog(2);
	}
}
