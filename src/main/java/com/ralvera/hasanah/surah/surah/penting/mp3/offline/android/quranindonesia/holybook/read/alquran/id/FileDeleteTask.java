/*
 * Wraps File.delete in an AsyncTask. doInBackground deletes the first path passed to execute, and
 * onPostExecute hands the boolean result to the callback on the main thread.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background, then reports on the main thread whether it was deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. delete() returns false for a missing file or a non-empty folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
