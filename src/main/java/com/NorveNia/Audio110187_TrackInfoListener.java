/*
 * Shows a tag lookup result for one item in the track-info dialog, taking the title and
 * description from the item and the tags from the result.
 */
package com.NorveNia;

final class Audio110187_TrackInfoListener implements TrackInfoCallback {
	final Audio110187 activity;
	final AudioItem val$item;

	Audio110187_TrackInfoListener(Audio110187 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio110187.onTrackInfoRequestDone(activity);
		activity.trackInfoTitle = val$item.title;
		// When the lookup yields null, the tag fields are cleared to empty strings.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;

		Audio110187.updateTrackInfoViews(activity);

		activity.showingTrackInfo = true;

		// resetTrackInfoRequest waits until the views already show the new values.
		Audio110187.resetTrackInfoRequest(activity);

		activity.showDialog(2);
	}
}
