/*
 * Shows the track-info dialog for an item from its own title and description alone, clearing
 * artist, album, year and shoutcast.
 */
package com.NorveNia;

final class Audio110183_ItemInfoRunnable implements Runnable {
    final Audio110183 activity;
    final AudioItem item;

    Audio110183_ItemInfoRunnable(Audio110183 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio110183.onTrackInfoRequestDone(this.activity);
        // The request is reset before the fields are filled; the track-info listener resets only
        // after refreshing the views.
        Audio110183.resetTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The fields are set first so that the refreshed views show this item.
        Audio110183.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
