package com.NorveNia;

/**
 * Receives the page load result for one audio item; a success is handed to the activity, and only
 * error codes -3 and -1 are recorded.
 */
final class Audio110185$16 implements MetadataFetchTask.LoadListener {

    final Audio110185 this$0;

    Audio110185$16(Audio110185 audio110185, AudioItem audioitem) {
        this.this$0 = audio110185;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo loadResult) {
        Audio110185.onStreamInfoLoaded(this$0, item, loadResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these two codes keep the failing text in lastBadHtml; any other error code is
        // ignored here.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final AudioItem item;
}
