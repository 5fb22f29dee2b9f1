/*
 * Callback that, when track info arrives, removes dialog 3, fills the owner's fields from the
 * item's title and description plus the result's artist, album and year, refreshes the views and
 * shows dialog 2.
 */
package com.NorveNia;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio110208 owner;

    final AudioItem item;

    TrackInfoLoadedCallback(final Audio110208 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if (trackInfo == null) {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        } else {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
