package com.telretra.amharicaudiobible;

final class TrackInfoDownloadListener
    implements LiveStreamInfoTask.DownloadListener {
    final AudioItem item;
    final Audio48627 activity;

    TrackInfoDownloadListener(Audio48627 audio48627, AudioItem audioitem) {
        activity = audio48627;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        activity.onStreamInfoReceived(item, streaminfo);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only status codes -3 and -1 store the message on the activity; every other code is
        // ignored.
        if(i == -3 || i == -1)
            activity.streamStatusMessage = s;
    }
}
