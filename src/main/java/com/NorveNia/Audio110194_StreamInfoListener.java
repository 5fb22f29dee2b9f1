/*
 * Passes a loaded StreamInfo, with the activity and item given at construction, on to
 * Audio110194.onStreamInfoLoaded. On an error, only codes -3 and -1 store the URL string in the
 * activity's lastBadHtml.
 */
package com.NorveNia;

// Receives the details of a track once they have been loaded
final class Audio110194_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio110194 activity;
    final AudioItem item;

    Audio110194_StreamInfoListener(Audio110194 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audio110194.onStreamInfoLoaded(activity, item, streamInfo);
    }

    @Override
    public final void onError(String urlStr, int errorCode) {
        // Any other code leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = urlStr;
        }
    }
}
