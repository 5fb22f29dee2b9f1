/*
 * Shows fetched track metadata for one item: the item's title and description are combined with
 * artist, album and year from the result, or blanks when the result is null, and then dialog 3 is
 * swapped for dialog 2.
 */
package com.NorveNia;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audio110193 activity;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio110193 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // resetTrackInfo runs before the fields are filled so that it cannot clear them;
        // prepareTrackInfo runs only after they are set.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist 
                = trackInfo.artist;
            activity.trackInfoAlbum 
                = trackInfo.album;
            activity.trackInfoYear 
                = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }
}
