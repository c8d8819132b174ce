/*
 * Keeps an activity and an intent and starts that intent from the activity when run, so a screen
 * change can be handed to code that runs it later.
 */
package com.telretra.amharicaudiobible;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. after an interstitial ad closes. */
public class ActivityStarter implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
