/*
 * Deletes one file on the AsyncTask worker thread and hands the result of File.delete to the
 * listener on the main thread.
 */
package com.telretra.amharicaudiobible;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onComplete(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener aListener) {
        listener = aListener;
    }

    @Override
    protected Boolean doInBackground(String... aPaths) {
        // Only the first path is used; false means the file was missing or could not be removed.
        return new File(aPaths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean aDeleted) {
        listener.onComplete(aDeleted);
    }
}
