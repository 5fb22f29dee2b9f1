package com.NorveNia;

final class TrackInfoListener implements TrackInfoCallback {
    final Audio110186 owner;
    final AudioItem track;

    TrackInfoListener(Audio110186 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // close the progress dialog
        owner.removeDialog(3);

        Audio110186.stopRefreshSpinner(owner);

        owner.trackInfoTitle = track.title;
        // A null result still opens the dialog, with the title and description from the track and
        // blank artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared, so values from a previously shown track never remain.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = track.description;
        Audio110186.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;

        Audio110186.refreshTrackInfo(owner);
        owner.showDialog(2);
    }

}
