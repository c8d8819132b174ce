/*
 * Shows the podcast preference screen from its XML resource and keeps list preference summaries
 * equal to their chosen entries. The play-mode summary is set on resume. While the fragment is
 * resumed it listens for preference changes and refreshes the summary of whichever list preference
 * changed; the listener is removed on pause.
 */
package com.telretra.amharicaudiobible;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener{

    private ListPreference playModePreference;

    /**
     * Builds and installs the preference screen. PreferenceFragmentCompat calls it from its
     * onCreate.
     */
    @Override
    public void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // The cast requires the DEFAULT_PLAY_MODE item in the XML to be a ListPreference.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while the fragment is paused do
        // not reach it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires onCreatePreferences to have found the "DEFAULT_PLAY_MODE" preference before the fragment
        // resumes.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A key with no preference on this screen yields null and fails the instanceof test, so it
        // is skipped, as are other preference types.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }

    }
}
