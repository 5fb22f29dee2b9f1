/*
 * Copies one item's tag lookup result into the outer activity's track fields and opens the
 * track-info dialog, using the item's title and description.
 */
package com.NorveNia;

final class Audio110188_TrackInfoListener
    implements TrackInfoCallback
{

    final Audio110188 outer;
    final AudioItem item;

    Audio110188_TrackInfoListener(Audio110188 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio110188.onTrackInfoRequestDone(outer);
        outer.trackInfoTitle = item.title;
        // With a null result, artist, album and year become empty, so no earlier track's tags
        // show.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio110188.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        // The request reset comes after the views refresh, the reverse of the item-info runnable.
        Audio110188.resetTrackInfoRequest(outer);
        outer.showDialog(2);
    }
}
