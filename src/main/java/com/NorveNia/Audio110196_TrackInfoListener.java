/*
 * Callback that removes dialog 3, calls onTrackInfoFinished and sets the info fields from the
 * item's title and description and the result's artist, album and year. It then refreshes the
 * views, sets showingTrackInfo, resets the request and opens dialog 2.
 */
package com.NorveNia;

final class Audio110196_TrackInfoListener implements TrackInfoCallback {
    final Audio110196 outer;
    final AudioItem item;

    Audio110196_TrackInfoListener(Audio110196 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio110196.onTrackInfoFinished(this.outer);
        this.outer.infoTitle = this.item.title;
        // With a null result the three fields become empty strings, and the dialog opens anyway.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        Audio110196.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        // The reset comes after the views are refreshed, whereas the item-only runnable resets
        // before assigning any field.
        Audio110196.resetTrackInfoRequest(this.outer);
        this.outer.showDialog(2);
    }
}
