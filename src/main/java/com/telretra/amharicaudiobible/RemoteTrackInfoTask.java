/*
 * Runs on the TrackInfoTask background path. It opens a MediaMetadataRetriever on the first uri,
 * passes it to readTags, and releases the retriever on every path, including after a failure.
 */
package com.telretra.amharicaudiobible;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at a uri (a remote file, or a local one). A track whose tags can't
 * be read gives four nulls.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public RemoteTrackInfoTask(StreamInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Any runtime failure, such as a bad uri or an unreadable source, becomes an array of
            // four nulls instead of an exception.
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
