package com.NorveNia;

/**
 * Fallback used when no track info is available: the dialog shows only the title and description.
 */
final class Audio480460_ItemInfoRunnable implements Runnable {
    final Audio480460 audio;
    final AudioItem item;

    Audio480460_ItemInfoRunnable(Audio480460 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The request is marked done and reset before the fields are filled. The listener resets
        // it only just before showing the dialog.
        Audio480460.onTrackInfoRequestDone(audio);
        Audio480460.resetTrackInfoRequest(audio);
        // show the dialog with the item's own data only
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio480460.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
