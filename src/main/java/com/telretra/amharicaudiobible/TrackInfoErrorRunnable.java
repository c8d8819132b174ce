/*
 * Runs when a track-info request fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.telretra.amharicaudiobible;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {
    final Audio48627 activity;

    TrackInfoErrorRunnable(Audio48627 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // No info view is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
