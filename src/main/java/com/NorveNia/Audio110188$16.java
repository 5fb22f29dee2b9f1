package com.NorveNia;

final class Audio110188$16 implements MetadataFetchTask.LoadListener {
    final Audio110188 outer;
    final AudioItem item;

    Audio110188$16(Audio110188 audio110188, AudioItem audioitem) {
        outer = audio110188;
        item = audioitem;
    }

    @Override
    public final void onLoaded(StreamInfo streaminfo)
    {
        Audio110188.onStreamInfoLoaded(outer, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only statuses -3 and -1 keep the text as lastBadHtml; other statuses are ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
