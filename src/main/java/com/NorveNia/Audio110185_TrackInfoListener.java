/*
 * Puts one item's tag lookup result into the activity's track fields and shows the dialog, with
 * title and description from the item and tags from the result.
 */
package com.NorveNia;

final class Audio110185_TrackInfoListener implements TrackInfoCallback {

    final Audio110185 activity;

    Audio110185_TrackInfoListener(Audio110185 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio110185.onTrackInfoRequestDone(activity);
        activity.trackTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year instead of stale
        // ones.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum  = trackinfo.album;
            activity.trackYear   = trackinfo.year;
        }
        else {
            activity.trackArtist = "";
            activity.trackAlbum  = "";
            activity.trackYear   = "";
        }
       
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio110185.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // The reset follows the view refresh here, not precedes it.
        Audio110185.resetTrackInfoRequest(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
}
