package com.NorveNia;

/**
 * Fills the activity's track info fields for one item and opens dialog 2 once the track info
 * lookup answers.
 */
final class Audio110184$17 implements TrackInfoCallback {

    final Audio110184 this$0;

    Audio110184$17(Audio110184 audio110184, AudioItem audioitem) {
        this.this$0 = audio110184;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audio110184.onTrackInfoRequestDone(this$0);
        this$0.trackInfoTitle       = item.title;
        this$0.trackInfoDescription = item.description;
        // A null trackinfo still shows the dialog, with the artist, album and year fields left
        // empty rather than keeping values from an earlier track.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum  = trackinfo.album;
            this$0.trackInfoYear   = trackinfo.year;
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum  = "";
            this$0.trackInfoYear   = "";
        }
       
        // The shoutcast field is always cleared, because this path never supplies one.
        this$0.trackInfoShoutcast = "";
        Audio110184.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Audio110184.resetTrackInfoRequest(this$0);
        this$0.showDialog(2);
    }

    final AudioItem item;
}
