package com.NorveNia;

/**
 * Shows the track dialog with only the item's title and description, leaving the other fields
 * blank.
 */
final class Audio110185$18 implements Runnable {

    final Audio110185 this$0;

    Audio110185$18(Audio110185 audio110185, AudioItem audioitem) {
        this.this$0 = audio110185;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio110185.onTrackInfoRequestDone(this$0);
        Audio110185.resetTrackInfoRequest(this$0);
        this$0.trackTitle    = item.title;
        this$0.trackArtist   = "";
        this$0.trackAlbum    = "";
        this$0.trackYear     = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio110185.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
