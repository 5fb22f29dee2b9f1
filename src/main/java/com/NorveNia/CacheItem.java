package com.NorveNia;

/** One entry of the audio cache: its download or play state and its file. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * A new entry starts in NONE, not cached, with limit 0.
     */
    public CacheState state = CacheState.NONE;
    /** The cached file's path. */
    public String fileName;
    /** Set once the file is downloaded and kept. */
    public boolean cached;
    /** The item's number, such as a resume limit; 0 resets it. */
    public int limit;

    /** A fresh entry for a key the cache does not hold. */
    public static CacheItem empty() {
        // Each call returns a new object, so callers may change it.
        return new CacheItem();
    }
}
