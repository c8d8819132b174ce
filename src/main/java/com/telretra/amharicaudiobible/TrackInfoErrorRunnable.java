package com.telretra.amharicaudiobible;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {
    final Audio48627 activity;

    TrackInfoErrorRunnable(Audio48627 audio48627) {
        activity = audio48627;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG; no info view is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
