package com.NorveNia;

/**
 * Shows the track info dialog with only the item's title and description, after closing dialog 3.
 * The other fields are left empty.
 */
final class ClearTrackInfoRunnable implements Runnable {
    final Audio110193 audio110193;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio110193 audio110193, AudioItem item) {
        this.audio110193 = audio110193;
        this.item = item;
    }

    @Override
    public final void run() {
        audio110193.removeDialog(3);
        audio110193.resetTrackInfo();
        audio110193.prepareTrackInfo();
        audio110193.trackInfoTitle = item.title;
        audio110193.trackInfoArtist = "";
        audio110193.trackInfoAlbum = "";
        audio110193.trackInfoYear = "";
        audio110193.trackInfoShoutcast = "";
        audio110193.trackInfoDescription = item.description;
        audio110193.updateTrackInfoViews();
        audio110193.showingTrackInfo = true;
        audio110193.showDialog(2);
    }
}
