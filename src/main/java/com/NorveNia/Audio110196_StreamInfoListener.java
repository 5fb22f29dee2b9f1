/*
 * Hands a loaded StreamInfo, with the outer activity and the item, to
 * Audio110196.handleStreamInfo. Errors with code -3 or -1 store their string in lastBadHtml.
 */
package com.NorveNia;

final class Audio110196_StreamInfoListener implements MetadataFetchTask.LoadListener {
    final Audio110196 outer;
    final AudioItem item;

    Audio110196_StreamInfoListener(Audio110196 outer, final AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        Audio110196.handleStreamInfo(this.outer, this.item, streamInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Other codes are dropped and lastBadHtml keeps its earlier value.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
