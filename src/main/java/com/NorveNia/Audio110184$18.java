package com.NorveNia;

/**
 * Shows the track info dialog with only the item's title and description, leaving every other
 * field blank.
 */
final class Audio110184$18 implements Runnable {

    final Audio110184 this$0;

    Audio110184$18(Audio110184 audio110184, AudioItem audioitem) {
        this.this$0 = audio110184;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio110184.onTrackInfoRequestDone(this$0);
        Audio110184.resetTrackInfoRequest(this$0);
        this$0.trackInfoTitle       = item.title;
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoArtist    = "";
        this$0.trackInfoAlbum     = "";
        this$0.trackInfoYear      = "";
        this$0.trackInfoShoutcast = "";
        Audio110184.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
