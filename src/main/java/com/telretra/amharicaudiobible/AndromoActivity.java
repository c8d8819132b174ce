/*
 * A common base for the screens. onCreate sets the layout through the subclass's setContentView
 * hook, makes the layout's toolbar the action bar when that is enabled, and shows the Up arrow
 * when isParentReachable says so. onPostCreate then passes the toolbar's plain background colour
 * to onToolbarSwatchReady, and onOptionsItemSelected answers the Up arrow by going to the manifest
 * parent.
 */
package com.telretra.amharicaudiobible;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view through the setContentView() hook, puts
 * its toolbar up as the action bar, hands the toolbar's colour to onToolbarSwatchReady, and takes
 * the Up button to the parent screen when that parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen that Up can go to: the parent named in the
     * manifest (android:parentActivityName).
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** navigationStyle is the navigation look the screen uses; "material" puts Up in the toolbar. */
        boolean isReachable(Context context, String navigationStyle) {
            // Any context that is not an activity gives false, and so does an activity with no
            // parent named in the manifest.
            return context instanceof Activity && NavUtils.getParentActivityName((Activity) context) != null;
        }
    }

    /** Sets the screen's layout. Called from onCreate before the subclass looks up its views. */
    protected abstract void setContentView();

    /**
     * The toolbar colour is known. color -1 means there is no swatch; textColor -1 means the text
     * colour comes from the theme.
     */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Decides both whether onCreate shows the Up arrow and whether onOptionsItemSelected acts on
     * Home, so the two always agree.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * Read only in onCreate; when false the layout's toolbar is not made the action bar, yet
     * onPostCreate still reads its colour.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since the toolbar lookup below searches it.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // This is the toolbar set above, or else whatever the theme supplies, and null when the
        // theme has no action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Runs after the subclass's onCreate, so its views are there when the swatch arrives. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Only a plain ColorDrawable background gives a colour; a missing toolbar or any other
        // kind of background reports -1 for both values.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends every subclass's onCreateOptionsMenu. The menus are complete in their XML, so the flag
     * (true on the podcast screens) adds nothing here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean podcastMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When no parent is reachable, Home falls through to the default handling instead of
        // navigating.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Leaves this screen for the parent named in the manifest.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called by the ad layer when an ad that was held back may load now; no ad layer does here. */
    public void onDelayedAdLoad() {
    }
}
