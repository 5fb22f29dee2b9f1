package com.NorveNia;

final class TrackInfoRunnable implements Runnable {
    final Audio110186 owner;
    final AudioItem track;

    TrackInfoRunnable(Audio110186 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // close the progress dialog
        owner.removeDialog(3);

        Audio110186.onTrackInfoRequestDone(owner);

        // Reset before the fields are filled, unlike TrackInfoListener, which resets after
        // updating the views.
        Audio110186.resetTrackInfoRequest(owner);

        owner.trackInfoTitle = track.title;
        // Used when no track info is available: only the track's own title and description are
        // shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = track.description;
        Audio110186.updateTrackInfoViews(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
