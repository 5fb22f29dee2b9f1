/*
 * Opens the track-info dialog for an item that has no tag lookup, using its title and description
 * and emptying the remaining fields.
 */
package com.NorveNia;

final class Audio110188_ItemInfoRunnable
    implements Runnable
{

    final Audio110188 outer;
    final AudioItem item;

    Audio110188_ItemInfoRunnable(Audio110188 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio110188.onTrackInfoRequestDone(outer);
        // The reset runs before the fields change, whereas the listener runs it last.
        Audio110188.resetTrackInfoRequest(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The views are refreshed after the assignments so they reflect this item.
        Audio110188.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
