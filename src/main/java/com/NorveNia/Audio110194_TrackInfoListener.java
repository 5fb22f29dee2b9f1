/*
 * Callback that removes dialog 3, calls onTrackInfoRequestDone and copies the item's title and
 * description into the activity. It copies artist, album and year from the result, blanks
 * shoutcast, refreshes the views and opens dialog 2.
 */
package com.NorveNia;

// Shows the track info dialog once the track info has arrived
final class Audio110194_TrackInfoListener implements TrackInfoCallback {
    final Audio110194 activity;
    final AudioItem item;

    Audio110194_TrackInfoListener(Audio110194 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio110194.onTrackInfoRequestDone(activity);
        activity.trackInfoTitle = item.title;
        // A null result is not treated as a failure: artist, album and year become empty strings
        // and the dialog still opens.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio110194.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Here the reset runs after the views and flag are set, just before showDialog; the
        // item-only runnable resets first.
        Audio110194.resetTrackInfoRequest(activity);
        activity.showDialog(2);
    }
}
