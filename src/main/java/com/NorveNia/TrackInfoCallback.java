package com.NorveNia;

/** Receives a track's tags on the main thread; null when they could not be read. */
public interface TrackInfoCallback {
    /**
     * A failed read arrives here as null, so implementations must check it.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
