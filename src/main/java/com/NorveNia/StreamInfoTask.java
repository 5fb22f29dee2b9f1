/*
 * Reads a track's title, artist, album and year from a URL on a background thread through
 * TrackInfoTask.readTags, then passes the TrackInfo, or null, to the callback on the main thread.
 */
package com.NorveNia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class StreamInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A data source that cannot be opened or read gives the callback a null result.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
