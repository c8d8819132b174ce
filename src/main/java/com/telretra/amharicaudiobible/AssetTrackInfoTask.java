/*
 * Reads the tags of one asset in the background with MediaMetadataRetriever and always releases
 * the retriever and closes the descriptor it was handed, so the caller must not reuse that
 * descriptor.
 */
package com.telretra.amharicaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an asset from the descriptor that the screen opened, and closes it. An asset
 * whose tags can't be read gives four nulls.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener, null);
    }

    public AssetTrackInfoTask(StreamInfoCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset lies inside a larger file, so the start offset and length mark out its
            // bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        } finally {
            // Runs after both outcomes; a close failure is only logged and does not change the
            // result.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
