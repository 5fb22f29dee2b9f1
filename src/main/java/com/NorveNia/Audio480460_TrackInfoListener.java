/*
 * Callback that removes dialog 3, calls onTrackInfoRequestDone and sets the activity's track
 * fields from the item's title and description and the result's artist, album and year. It then
 * refreshes the views, sets showingTrackInfo, resets the request and opens dialog 2.
 */
package com.NorveNia;

final class Audio480460_TrackInfoListener implements TrackInfoCallback {
    final Audio480460 audio;
    final AudioItem item;

    Audio480460_TrackInfoListener(Audio480460 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio480460.onTrackInfoRequestDone(audio);
        audio.trackTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio480460.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // The reset comes after the views and flag are set, just before showDialog, while the
        // item-only runnable resets before any field.
        Audio480460.resetTrackInfoRequest(audio);
        audio.showDialog(2);
    }
}
