/*
 * Subclasses do their lookup in the background and return the result. onPostExecute then delivers
 * a four-string tag array on the main thread to whichever receiver the task was built with. The
 * Listener takes precedence over the StreamInfoCallback.
 */
package com.telretra.amharicaudiobible;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track-info dialog: the tags of a file
 * (AssetTrackInfoTask, RemoteTrackInfoTask) or the status of a live stream (AssetInfoTask).
 * Screens keep the running one so that cancelling the progress dialog can cancel it; a cancelled
 * task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Gets the tags of a file; each is null when the file has none or can't be read. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Either may be null; when both are, the tags are dropped.
     */
    final Listener listener;
    final StreamInfoCallback callback;

    TrackInfoTask(Listener listener, StreamInfoCallback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /** Title, album, artist and year of the retriever's source, in that order. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // An entry is null when the source lacks that key, because extractMetadata returns null
        // then.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /** Hands the tags to the listener, or to the callback with StreamInfo.empty(). */
    @Override
    protected void onPostExecute(Object tags) {
        // A subclass that ends here must return a String[] of at least four entries, title first;
        // AsyncTask calls onCancelled instead of this method for a cancelled task.
        String[] values = (String[]) tags;
        if (listener != null) {
            listener.onTrackInfo(values[0], values[1], values[2], values[3]);
        } else if (callback != null) {
            callback.streamInfoResult(StreamInfo.empty(), values);
        }
    }
}
