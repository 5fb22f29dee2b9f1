package com.NorveNia;

/**
 * Callback for one item request. It forwards the response together with the item it was made for.
 */
final class Audio480460$16 implements ItemRequest.Callback {
    final Audio480460 audio;
    final AudioItem item;

    Audio480460$16(Audio480460 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResponse(ItemResponse response) {
        Audio480460.access$3300(audio, item, response);
    }

    @Override
    public final void onStatus(String message, int code) {
        // only the messages of these two status codes are kept
        if (code == -3 || code == -1) {
            audio.trackInfoMessage = message;
        }
    }
}
