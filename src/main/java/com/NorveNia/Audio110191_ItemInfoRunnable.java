/*
 * Shows the track-info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast set to empty strings after the pending request ends.
 */
package com.NorveNia;

final class Audio110191_ItemInfoRunnable implements Runnable {
    final com.NorveNia.Audio110191 activity;
    final AudioItem item;
    
    Audio110191_ItemInfoRunnable(com.NorveNia.Audio110191 activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio110191.onTrackInfoRequestDone(this.activity);
        // The request is reset before any field changes, whereas the track-info listener resets
        // after refreshing the views.
        Audio110191.resetTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The views are refreshed only once all six fields hold this item's values, and the dialog
        // opens after that.
        Audio110191.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
