/*
 * Forwards a loaded StreamInfo, with the activity and item, to Audio480460.onStreamInfoLoaded.
 * Error URLs go to lastFailedUrl.
 */
package com.NorveNia;

final class Audio480460_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio480460 audio;
    final AudioItem item;

    Audio480460_StreamInfoListener(Audio480460 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo response) {
        Audio480460.onStreamInfoLoaded(audio, item, response);
    }

    @Override
    public final void onError(String url, int code) {
        // only the URLs of these two status codes are kept
        if (code == -3 || code == -1) {
            // An error with any other code leaves the earlier URL in place.
            audio.lastFailedUrl = url;
        }
    }
}
