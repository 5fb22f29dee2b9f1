/*
 * Relays the outcome of a stream metadata fetch for one remembered item to the activity. A loaded
 * result goes to Audio110191.onStreamInfoLoaded along with the activity and the item. An error
 * with flag -1 or -3 stores its text in lastBadHtml, and any other flag does nothing.
 */
package com.NorveNia;

final class Audio110191_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final com.NorveNia.Audio110191 activity;
    final AudioItem item;
    
    Audio110191_StreamInfoListener(com.NorveNia.Audio110191 activity,
            AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }
    
    @Override
    public final void onLoaded(StreamInfo streamInfo) {
        Audio110191.onStreamInfoLoaded(this.activity, this.item, streamInfo);
    }
    
    @Override
    public final void onError(String content, int flag) {
        switch (flag) {
        case -3:
        case -1:
            this.activity.lastBadHtml = content;
            break;
        default:
            break;
        }
        return;
    }
}
