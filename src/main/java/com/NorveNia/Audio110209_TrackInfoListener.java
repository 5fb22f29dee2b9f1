/*
 * Callback that removes dialog 3, calls onTrackInfoRequestDone and fills the trackInfo fields from
 * the item and result. It refreshes the views, sets showingTrackInfo, resets the request and then
 * opens dialog 2.
 */
package com.NorveNia;

final class Audio110209_TrackInfoListener implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		outer.removeDialog(3);
		Audio110209.onTrackInfoRequestDone(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, and the dialog still opens.
		if (track != null)
		{
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio110209.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		Audio110209.resetTrackInfoRequest(outer);
		outer.showDialog(2);
	}

	final Audio110209 outer;
	final AudioItem item;

	Audio110209_TrackInfoListener(Audio110209 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

}
