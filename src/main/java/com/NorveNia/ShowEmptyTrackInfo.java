/*
 * Runnable that removes dialog 3, clears the owner's track-info views and fills its fields from
 * the item's title and description alone, leaving artist, album, year and shoutcast empty, then
 * refreshes the views and shows dialog 2.
 */
package com.NorveNia;

final class ShowEmptyTrackInfo implements Runnable {

    final Audio110208 owner;

    final AudioItem item;

    ShowEmptyTrackInfo(final Audio110208 owner, final AudioItem trackMetaData) {
        this.owner = owner;
        this.item = trackMetaData;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
