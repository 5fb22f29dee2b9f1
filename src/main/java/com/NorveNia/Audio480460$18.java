package com.NorveNia;

/**
 * Fallback used when no track info is available: the dialog shows only the title and details.
 */
final class Audio480460$18 implements Runnable {
    final Audio480460 audio;
    final AudioItem item;

    Audio480460$18(Audio480460 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio480460.access$5300(audio);
        Audio480460.access$5500(audio);
        // show the dialog with the item's own data only
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDetails = item.details;
        Audio480460.access$5100(audio);
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
