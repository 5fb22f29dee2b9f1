/*
 * Shows only the item's own title and description, with artist, album, year and Shoutcast left
 * blank, and swaps dialog 3 for dialog 2.
 */
package com.NorveNia;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio110193 activity;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio110193 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Here prepareTrackInfo runs before the fields are set, the reverse of
        // AudioItemTrackInfoCallback.
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
