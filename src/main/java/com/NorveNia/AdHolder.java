package com.NorveNia;

/** Holds the audio cache whose item statuses a listener may follow. */
public interface AdHolder {

    /**
     * Told the new status of one cache item, named by its key.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
