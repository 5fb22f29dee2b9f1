package com.NorveNia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports back on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /** True when every file is gone. */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file already missing counts as deleted; one failure makes the result false, but
            // the rest are still tried.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the result is then dropped.
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}
