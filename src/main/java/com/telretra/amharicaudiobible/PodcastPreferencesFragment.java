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
     * Builds and installs the preference screen. It must run after super.onCreate, as the
     * exception states.
     */
    @Override
    public final void a() {
        if (a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        final PreferenceScreen screen = a_4.a(d_3, b());
        PreferenceManager preferenceManager = a_4;
        boolean result;
        /* Replace the current preference screen, detaching the old one. */
        if (screen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = screen;
            result = true;
        } else {
            result = false;
        }
        if (result && screen != null) {
            b = true;
            // The hasMessages check keeps a second message 1 from being queued while one is
            // pending.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // This is the same key that PodcastPreferences.getPlayMode reads.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        // Registration in onResume and removal here must stay paired, so changes are only watched
        // while the fragment is visible.
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires a() to have found the "DEFAULT_PLAY_MODE" preference before the fragment
        // resumes.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = a(key);
        // Only list preferences are refreshed; changes to other keys are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.a(listPref.f());
        }

    }
}
