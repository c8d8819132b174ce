package com.telretra.amharicaudiobible;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. There is no ad network here, so no ad is ever loaded or shown.
 */
public class AdHelper {

    /** No banner loads; the container stays empty. */
    public static void loadBannerAd(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }

    /** No interstitial shows, so the starter runs at once. */
    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    public static void onActivityStopped(Activity activity) {
    }
}
