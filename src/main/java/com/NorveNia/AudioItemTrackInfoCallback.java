package com.NorveNia;

/**
 * Fills the track info fields and opens dialog 2 after closing dialog 3. When no track info is
 * given, artist, album and year are set to empty strings.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audio110193 audio110193;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio110193 audio110193, AudioItem item) {
        this.audio110193 = audio110193;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio110193.removeDialog(3);
        audio110193.resetTrackInfo();
        audio110193.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio110193.trackInfoArtist 
                = trackInfo.artist;
            audio110193.trackInfoAlbum 
                = trackInfo.album;
            audio110193.trackInfoYear 
                = trackInfo.year;
        } else {
            audio110193.trackInfoArtist = "";
            audio110193.trackInfoAlbum = "";
            audio110193.trackInfoYear = "";
        }
        audio110193.trackInfoShoutcast = "";
        audio110193.trackInfoDescription = item.description;
        audio110193.updateTrackInfoViews();
        audio110193.showingTrackInfo = true;
        // prepareTrackInfo runs after the fields are filled, whereas ClearTrackInfoRunnable calls
        // it before filling them.
        audio110193.prepareTrackInfo();
        audio110193.showDialog(2);
    }
}
