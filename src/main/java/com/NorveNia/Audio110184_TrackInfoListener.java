/*
 * Fills the track-info fields from a tag lookup for one item and opens the dialog: item title and
 * description, plus artist, album and year from the result.
 */
package com.NorveNia;

final class Audio110184_TrackInfoListener implements TrackInfoCallback {

    final Audio110184 activity;

    Audio110184_TrackInfoListener(Audio110184 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio110184.onTrackInfoRequestDone(activity);
        activity.trackInfoTitle       = item.title;
        activity.trackInfoDescription = item.description;
        // On a null result the tags become empty strings, so values from an earlier track don't
        // remain on screen.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum  = trackinfo.album;
            activity.trackInfoYear   = trackinfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum  = "";
            activity.trackInfoYear   = "";
        }
       
        activity.trackInfoShoutcast = "";
        Audio110184.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // The request is reset only once the views show the new values.
        Audio110184.resetTrackInfoRequest(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
}
