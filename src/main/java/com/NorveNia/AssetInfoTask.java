/*
 * Reads a bundled track's tags in doInBackground and hands the resulting TrackInfo, or null when
 * reading fails, to the callback in onPostExecute.
 */
package com.NorveNia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // params[0] must be an AssetFileDescriptor; the cast sits outside the try, so a wrong type
        // is not turned into a null result.
        AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to this asset's own bytes within the shared
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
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
