/*
 * Deletes the given paths on an AsyncTask background thread and passes whether every delete
 * succeeded to a callback on the main thread.
 */
package com.evretec.alert.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread.
 */
@SuppressWarnings("deprecation")
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so each path is tried after a failure; no paths at all
            // gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
