/*
 * Tests the podcast settings screen under Robolectric. The first test builds the activity, finds
 * the play-mode list in the fragment held by podcast_pref_content, changes its value, and expects
 * both the summary and the static getPlayMode reading to follow; then it presses Home. The second
 * test clears the default shared preferences first, so that only the fallback can answer, and
 * expects STREAM.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadFirstUpdatesSummaryAndPlayMode() {
        // setup() takes the activity through create, start, resume and visible, so the fragment is
        // attached and its preferences are inflated before they are looked up.
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        assertEquals(activity.getString(R.string.options_menu_preferences),
                activity.getSupportActionBar().getTitle());

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.setValue("DOWNLOAD");
        // Idling the main looper runs anything the new value posted there, so the summary and the
        // stored mode are read only after the change has settled.
        ShadowLooper.idleMainLooper();
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayMode(activity));

        // android.R.id.home is the id of the action bar's Up button; the activity is expected to
        // start finishing when it is selected.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playModeIsStreamWhenNothingIsStored() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().clear().commit();
        assertEquals(PlayerType.STREAM,
                PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
    }
}
