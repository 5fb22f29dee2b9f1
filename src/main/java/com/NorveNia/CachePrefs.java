package com.NorveNia;

import android.os.Environment;

/** When the audio cache may be used. */
public class CachePrefs {

    /** Cached files live on external storage, which must be mounted writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
