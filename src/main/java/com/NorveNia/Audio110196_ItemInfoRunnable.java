/*
 * Runnable that removes dialog 3 and calls onTrackInfoFinished and then resetTrackInfoRequest. It
 * fills the outer activity's info fields from the item alone, with artist, album, year and
 * shoutcast empty, refreshes the views, sets showingTrackInfo and opens dialog 2.
 */
package com.NorveNia;

final class Audio110196_ItemInfoRunnable implements Runnable {
    final Audio110196 outer;
    final AudioItem item;

    Audio110196_ItemInfoRunnable(Audio110196 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio110196.onTrackInfoFinished(this.outer);
        Audio110196.resetTrackInfoRequest(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoShoutcast = "";
        this.outer.infoDescription = this.item.description;
        // Runs only once all six info fields are assigned.
        Audio110196.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
