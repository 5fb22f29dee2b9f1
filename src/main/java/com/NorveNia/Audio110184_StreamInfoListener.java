/*
 * Forwards one item's loaded stream info to the activity and, on failure, keeps the failed URL in
 * lastBadHtml for codes -3 and -1.
 */
package com.NorveNia;

final class Audio110184_StreamInfoListener implements MetadataFetchTask.LoadListener {

    final Audio110184 activity;

    Audio110184_StreamInfoListener(Audio110184 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo loadResult) {
        Audio110184.onStreamInfoLoaded(activity, item, loadResult);
    }

    @Override
    public final void onError(String url, int code) {
        // Other codes leave lastBadHtml as it was.
        if (code == -3 || code == -1)
            activity.lastBadHtml = url;
    }

    final AudioItem item;
}
