/*
 * Passes loaded stream info for one item to the activity's static handler, and on failure records
 * the URL only for codes -3 and -1.
 */
package com.NorveNia;

final class Audio110183_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio110183 activity;
    final AudioItem item;

    Audio110183_StreamInfoListener(Audio110183 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audio110183.onStreamInfoLoaded(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other code leaves the previously stored URL unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastFailedUrl = url;
        }
    }
}
