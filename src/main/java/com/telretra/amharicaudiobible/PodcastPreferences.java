/*
 * Hosts the podcast settings screen. A PodcastPreferencesFragment fills the content container, and
 * the toolbar serves as the action bar, whose up arrow closes the activity. The static getPlayMode
 * reads the play-mode setting from default shared preferences, the store that fragment edits.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when no value is stored. A stored value must be a PlayerType constant
     * name, because valueOf throws on anything else.
     */
    public static PlayerType getPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playMode = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            playerType = PlayerType.valueOf(playMode);
        }
        return playerType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace puts a new fragment into the container on every onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            // The up arrow arrives as android.R.id.home, and onOptionsItemSelected answers it by
            // finishing the activity.
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        AdHelper.onActivityStopped(this);
    }
}
