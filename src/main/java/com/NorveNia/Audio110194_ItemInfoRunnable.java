/*
 * Runs on the activity as a Runnable: it removes dialog 3 and calls onTrackInfoRequestDone and
 * then resetTrackInfoRequest. It then fills the activity's trackInfo fields from the item, with
 * artist, album, year and shoutcast set empty, refreshes the views and opens dialog 2.
 */
package com.NorveNia;

// Shows the track info dialog with only the title and description
final class Audio110194_ItemInfoRunnable implements Runnable {
    final Audio110194 activity;
    final AudioItem item;

    Audio110194_ItemInfoRunnable(Audio110194 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio110194.onTrackInfoRequestDone(activity);
        Audio110194.resetTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after all six fields hold the item's values.
        Audio110194.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
