package com.NorveNia;

/**
 * Fills the activity's track fields for one item and opens dialog 2 once the track info lookup
 * answers.
 */
final class Audio110185$17 implements TrackInfoCallback {

    final Audio110185 this$0;

    Audio110185$17(Audio110185 audio110185, AudioItem audioitem) {
        this.this$0 = audio110185;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio110185.onTrackInfoRequestDone(this$0);
        this$0.trackTitle = item.title;
        // A null trackinfo still shows the dialog, with the artist, album and year cleared.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum  = trackinfo.album;
            this$0.trackYear   = trackinfo.year;
        }
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum  = "";
            this$0.trackYear   = "";
        }
       
        // The shoutcast field is always cleared; the description always comes from the item.
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Audio110185.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio110185.resetTrackInfoRequest(this$0);
        this$0.showDialog(2);
    }

    final AudioItem item;
}
