/*
 * Opens the track-info dialog for an item from its own title and description, blanking the artist,
 * album, year and shoutcast fields.
 */
package com.NorveNia;

final class Audio110185_ItemInfoRunnable implements Runnable {

    final Audio110185 activity;

    Audio110185_ItemInfoRunnable(Audio110185 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio110185.onTrackInfoRequestDone(activity);
        // The reset happens before the fields are filled, the reverse of the listener's order.
        Audio110185.resetTrackInfoRequest(activity);
        activity.trackTitle    = item.title;
        activity.trackArtist   = "";
        activity.trackAlbum    = "";
        activity.trackYear     = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The views read the fields, so they are refreshed after all the assignments.
        Audio110185.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
