/*
 * Presents a finished track-info lookup for one item. It removes dialog 3 and copies the item's
 * title and description into the activity's track-info fields. It adds the artist, album and year
 * from the result, clears the Shoutcast text, sets showingTrackInfo and then opens dialog 2.
 */
package com.NorveNia;

final class Audio110191_TrackInfoListener implements TrackInfoCallback {
    final com.NorveNia.Audio110191 activity;
    final AudioItem item;
    
    Audio110191_TrackInfoListener(com.NorveNia.Audio110191 activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio110191.onTrackInfoRequestDone(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription =
                this.item.description;
        Audio110191.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio110191.resetTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
        return;
    }
}
