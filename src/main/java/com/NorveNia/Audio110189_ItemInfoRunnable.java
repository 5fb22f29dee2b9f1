/*
 * Opens the track-info dialog for an item from its title and description alone, with every tag
 * field set to an empty string.
 */
package com.NorveNia;

final class Audio110189_ItemInfoRunnable implements Runnable {
	final Audio110189 audio;
	final AudioItem item;

	Audio110189_ItemInfoRunnable(Audio110189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio110189.onTrackInfoRequestDone(audio);
		// The reset comes before the fields are filled, unlike in the track-info listener.
		Audio110189.resetTrackInfoRequest(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio110189.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
