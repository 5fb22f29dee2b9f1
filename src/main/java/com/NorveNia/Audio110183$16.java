package com.NorveNia;

/**
 * Forwards stream info to the activity and remembers the URL on failure.
 */
final class Audio110183$16 implements MetadataFetchTask.LoadListener {
    final Audio110183 activity;
    final AudioItem item;

    Audio110183$16(Audio110183 audio110183, AudioItem audioItem) {
        this.activity = audio110183;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audio110183.onStreamInfoLoaded(this.activity, this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 record the URL as last failed; other errors are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastFailedUrl = str;
        }
    }
}
