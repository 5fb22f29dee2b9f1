/*
 * Shows one item's tag lookup in the track-info dialog: the title and description come from the
 * item, the tags from the result or blanks.
 */
package com.NorveNia;

final class Audio110189_TrackInfoListener implements TrackInfoCallback {
	final Audio110189 audio;
	final AudioItem item;

	Audio110189_TrackInfoListener(Audio110189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		audio.removeDialog(3);
		Audio110189.onTrackInfoRequestDone(audio);
		audio.trackInfoTitle = item.title;
		// A null result blanks the tags; otherwise the result's values are copied.
		if (ti == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio110189.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// The reset is done after the views refresh.
		Audio110189.resetTrackInfoRequest(audio);
		audio.showDialog(2);
	}
}
