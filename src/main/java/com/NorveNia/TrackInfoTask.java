package com.NorveNia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup in the background. It reports on the main thread, and not at all once
 * cancelled.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** The tags the retriever found in its data source. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source. Each tag is read separately, so one
        // missing tag leaves only that field null.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
