/*
 * Callback that removes dialog 3, calls clearTrackInfo and fills the owner's trackInfo fields from
 * the item and the result. It then applies the views, sets showingTrackInfo, calls
 * updateTrackInfoUi and opens dialog 2.
 */
package com.NorveNia;

final class Audio110207_TrackInfoListener implements TrackInfoCallback {
    final Audio110207 owner;
    final AudioItem item;

    Audio110207_TrackInfoListener( final Audio110207 owner, final AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {
        this.owner.removeDialog( 3 );

        Audio110207.clearTrackInfo( this.owner );

        this.owner.trackInfoTitle = this.item.title;

        // A null result leaves artist, album and year empty but still shows the dialog.
        if ( trackInfo != null ) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        Audio110207.applyTrackInfoViews( this.owner );

        this.owner.showingTrackInfo = true;
        // Runs after the fields and showingTrackInfo are set, and before showDialog; the item-only
        // runnable calls it before any field is set.
        Audio110207.updateTrackInfoUi( this.owner );
        this.owner.showDialog( 2 );
    }
}
