/*
 * Runnable that removes dialog 3, calls clearTrackInfo and updateTrackInfoUi, and then sets the
 * owner's trackInfo fields from the item alone. Artist, album, year and shoutcast are set empty
 * before applyTrackInfoViews runs and dialog 2 opens.
 */
package com.NorveNia;

final class Audio110207_ItemInfoRunnable implements Runnable {
    final Audio110207 owner;
    final AudioItem item;

    Audio110207_ItemInfoRunnable( final Audio110207 owner, final AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog( 3 );

        Audio110207.clearTrackInfo( this.owner );
        // In this runnable updateTrackInfoUi runs before the fields are set; the listener calls it
        // afterwards.
        Audio110207.updateTrackInfoUi( this.owner );

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // Called once every field holds its new value.
        Audio110207.applyTrackInfoViews( this.owner );

        this.owner.showingTrackInfo = true;
        this.owner.showDialog( 2 );
    }
}
