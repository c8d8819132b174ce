package com.telretra.amharicaudiobible;

import android.app.Activity;

/**
 * Stand-in for the ad service. There is no ad network here, so no ad is ever loaded or shown.
 */
public class AdHelper {

    public static void onActivityStopped(Activity activity) {
    }
}
