package com.NorveNia;

import android.os.Environment;

/** When the audio cache may be used. */
public class CachePrefs {

    /** Cached files live on external storage, which must be mounted writable. */
    public static boolean isStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY and counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether cached files can be kept and played. */
    public static boolean isCacheEnabled() {
        // Both settings follow storage state alone; no user preference is read.
        return isStorageAvailable();
    }

    /** Whether tracks queued for the cache are downloaded without being asked again. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
