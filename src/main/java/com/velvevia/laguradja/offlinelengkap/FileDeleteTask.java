/*
 * Deletes each given path on a background thread and calls back on the main thread with true only
 * if every file is gone.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files whose paths are given to {@link #execute}, off the main thread, and reports on
 * the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onFinished(boolean success);
    }

    private final DeleteResultCallback callback;

    public FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already absent counts as deleted; one failure makes the result false,
            // but the loop still tries every remaining path.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}
