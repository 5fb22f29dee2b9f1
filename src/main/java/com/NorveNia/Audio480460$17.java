package com.NorveNia;

/**
 * Fills the track info fields from the item and the result, then shows the info dialog.
 */
final class Audio480460$17 implements TrackInfoListener {
    final Audio480460 audio;
    final AudioItem item;

    Audio480460$17(Audio480460 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        Audio480460.access$5300(audio);
        audio.infoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and genre.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoGenre = info.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDetails = item.details;
        Audio480460.access$5100(audio);
        // The ready flag is set before the dialog is shown, so the dialog sees the fields
        // complete.
        audio.trackInfoReady = true;
        Audio480460.access$5500(audio);
        audio.showDialog(2);
    }
}
