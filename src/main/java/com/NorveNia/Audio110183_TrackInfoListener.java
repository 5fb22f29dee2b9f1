/*
 * Shows one item's tag lookup result in the track-info dialog, taking title and description from
 * the item and artist, album and year from the result.
 */
package com.NorveNia;

final class Audio110183_TrackInfoListener implements TrackInfoCallback {
    final Audio110183 activity;
    final AudioItem item;

    Audio110183_TrackInfoListener(Audio110183 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio110183.onTrackInfoRequestDone(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result, as AssetInfoTask returns on failure, still opens the dialog, with blank
        // tags rather than leftover ones.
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
        this.activity.trackInfoDescription = this.item.description;
        Audio110183.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // The reset comes after the views refresh, unlike in the item-info runnable.
        Audio110183.resetTrackInfoRequest(this.activity);
        this.activity.showDialog(2);
    }
}
