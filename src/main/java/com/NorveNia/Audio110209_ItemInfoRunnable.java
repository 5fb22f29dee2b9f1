/*
 * Runnable that removes dialog 3, calls onTrackInfoRequestDone and resetTrackInfoRequest, and
 * fills the outer activity's trackInfo fields from the item alone. The other info fields are left
 * empty, the views are refreshed and dialog 2 opens.
 */
package com.NorveNia;

final class Audio110209_ItemInfoRunnable implements Runnable
{
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio110209.onTrackInfoRequestDone(outer);
		Audio110209.resetTrackInfoRequest(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Runs after all six fields are assigned.
		Audio110209.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio110209 outer;
	final AudioItem item;

	Audio110209_ItemInfoRunnable(Audio110209 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}
}
