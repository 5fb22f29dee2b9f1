/*
 * Opens the track-info dialog for an item without tags: title and description come from the item,
 * and the other fields are cleared to empty strings.
 */
package com.NorveNia;

final class Audio110184_ItemInfoRunnable implements Runnable {

    final Audio110184 activity;

    Audio110184_ItemInfoRunnable(Audio110184 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio110184.onTrackInfoRequestDone(activity);
        // The pending request is reset before any field changes; the listener does this last.
        Audio110184.resetTrackInfoRequest(activity);
        activity.trackInfoTitle       = item.title;
        activity.trackInfoDescription = item.description;
        activity.trackInfoArtist    = "";
        activity.trackInfoAlbum     = "";
        activity.trackInfoYear      = "";
        activity.trackInfoShoutcast = "";
        // The views are refreshed only after every field holds the new value.
        Audio110184.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
