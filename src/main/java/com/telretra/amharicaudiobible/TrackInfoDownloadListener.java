/*
 * Passes stream info for one item from the download task on to the Audio48627 activity, and keeps
 * some status messages there.
 */
package com.telretra.amharicaudiobible;

final class TrackInfoDownloadListener
    implements LiveStreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio48627 activity;

    TrackInfoDownloadListener(Audio48627 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.onStreamInfoReceived(item, streamInfo);
    }

    @Override
    public final void onStatus(String message, int statusCode) {
        // Only status codes -3 and -1 store the message on the activity; every other code is
        // ignored.
        if(statusCode == -3 || statusCode == -1)
            activity.streamStatusMessage = message;
    }
}
