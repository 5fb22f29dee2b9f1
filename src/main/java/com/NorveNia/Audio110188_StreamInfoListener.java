/*
 * Hands one item's loaded stream info to the activity and, for failure codes -3 and -1 only,
 * remembers the URL in lastBadHtml.
 */
package com.NorveNia;

final class Audio110188_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio110188 outer;
    final AudioItem item;

    Audio110188_StreamInfoListener(Audio110188 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        Audio110188.onStreamInfoLoaded(outer, item, streaminfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // For other codes, lastBadHtml keeps its earlier value.
        if(code == -3 || code == -1)
            outer.lastBadHtml = url;
    }
}
