/*
 * Drives the Audio48610 and Audio48627 screens through Robolectric activity controllers against a
 * RemoteHost serving files from stubs/host, and checks what ends up on screen, in the preferences,
 * in dialogs and in started intents. setUp starts a fresh RemoteHost and AppHost for every test.
 * Each test opens its screen through open, which records the controller so that tearDown can end
 * it before destroying the host's AudioService and AudioCacheService and stopping the RemoteHost.
 * The private helpers act as the user would: chooseFromRowMenu long-presses a row and picks a
 * context entry, awaitTrackInfo polls for dialog 2, and closeTrackInfo dismisses that dialog and
 * removes it. await polls a Condition, settling the host between checks, and fails after 100
 * tries.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio48610 and Audio48627 screens walked through their jobs with the real AudioService, the
 * screens' playlist managers and RemoteHost. Where they differ from Audio46099 is in the walks:
 * Audio48610's track info takes the tags in (title, album, artist, year) order and shows a live
 * stream's status; Audio48627 opens through its manager's expansion and its track info shows no tags.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio48610And48627Test {

    /**
     * The tags and share assertions build full track URIs from this base, so it must match the
     * URIs the screens list from RemoteHost.
     */
    private static final String HOST = "http://localhost:" + RemoteHost.PORT + "/";

    /**
     * This field is replaced by a new instance in
     * audio48610AsksAStreamWhoseStatusPageFailedNoMore, so tearDown stops whichever host is
     * current at the end.
     */
    private RemoteHost remoteHost;
    private AppHost host;
    /**
     * Only open sets this field, and tearDown uses it without a check, so every test must open a
     * screen before it ends.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        // The path is relative, so the stubs are found only when the tests run from the project
        // directory.
        remoteHost = RemoteHost.start(new File("stubs/host"));
        host = new AppHost();
    }

    /** Ends the screen and the host's services, or their state outlives the test into the next ones. */
    @After
    public void tearDown() {
        // The screen is taken down through its whole lifecycle before the services it used are
        // destroyed.
        controller.pause().stop().destroy();
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        remoteHost.stop();
    }

    @Test
    public void audio48610PlaysGoesOnShufflesRepeatsShowsTrackInfoAndShares() throws Exception {
        // The tags are registered before the screen opens and are keyed by this exact URI with an
        // empty header map, so the shadow retriever returns them only if the screen asks for the
        // same URI.
        tags(HOST + "audio/psalm_23.mp3", "Psalm 23", "Psalms", "Reader", "2001");
        Audio48610 screen = open(Audio48610.class);
        // Settling before the rows are counted gives the screen time to fill its list.
        host.settle(100);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 0 is the psalm file and row 1 is the live stream, as the track-info checks below
        // depend on.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("No track playing", text(screen, R.id.track_title));

        // Tap a track, then next
        list.getChildAt(0).performClick();
        AudioService service = host.service(AudioService.class);
        // Playback starts asynchronously after the click, so the test polls instead of asserting
        // at once.
        await(service::isPlaying);
        assertEquals("መዝሙር 23 (Psalm 23)", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        screen.findViewById(R.id.next).performClick();
        // Checking trackIndex as well as isPlaying keeps the wait from passing on the first
        // track's playing state.
        await(() -> service.isPlaying() && service.trackIndex == 1);
        assertEquals("Live reading", text(screen, R.id.track_title));

        // Shuffle and repeat buttons, kept in the preferences
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Both modes are stored as enum names under fixed keys in the preferences file that modes
        // opens.
        assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        // Track info: a file's tags, each in its own row; a live stream's status page
        chooseFromRowMenu(list, 0, "Track info");
        // Row 0 has the tags registered by tags(), and the track-info dialog shows them in
        // separate artist, album and year rows.
        View info = awaitTrackInfo(screen);
        assertEquals("Reader", text(info, R.id.artist_text));
        assertEquals("Psalms", text(info, R.id.album_text));
        assertEquals("2001", text(info, R.id.year_text));
        closeTrackInfo(screen);
        // Row 1 is the live stream, which has no tags, so its artist row is GONE and its status
        // comes from the RemoteHost.
        chooseFromRowMenu(list, 1, "Track info");
        info = awaitTrackInfo(screen);
        assertTrue(text(info, R.id.title_text).startsWith("Live reading"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo(screen);

        // Share a row
        chooseFromRowMenu(list, 0, "Share");
        // getNextStartedActivity consumes the intent it returns, so each share intent can be read
        // only once.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to መዝሙር 23 (Psalm 23) " + HOST + "audio/psalm_23.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audio48610AsksAStreamWhoseStatusPageFailedNoMore() throws Exception {
        // No tags are registered here; the test looks only at the stream row's status line.
        Audio48610 screen = open(Audio48610.class);
        host.settle(100);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The host is stopped before track info is asked for, so the status request for the stream
        // fails.
        remoteHost.stop();
        chooseFromRowMenu(list, 1, "Track info");
        assertEquals(View.GONE, awaitTrackInfo(screen).findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(screen);
        // The page is there again, but this stream is not asked again
        remoteHost = RemoteHost.start(new File("stubs/host"));
        chooseFromRowMenu(list, 1, "Track info");
        assertEquals(View.GONE, awaitTrackInfo(screen).findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(screen);
    }

    @Test
    public void audio48627OpensThroughItsManagerPlaysGoesOnShufflesRepeatsShowsTrackInfoAndShares() throws Exception {
        tags(HOST + "audio/proverbs_3.mp3", "Proverbs 3", "Proverbs", "Reader", "2001");
        // The screen opens with no saved list, so the rows appear only once the manager has
        // finished.
        Audio48627 screen = open(Audio48627.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // No saved list yet: the manager expands the arrays, fetching the feed's episodes
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        host.settle(50);
        assertEquals("The Good Shepherd", text(list.getChildAt(2), R.id.row_title));
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item has an action view only while a refresh runs, so null, then set, then
        // null again brackets one refresh.
        assertNull(refresh.getActionView());
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        await(() -> refresh.getActionView() == null);
        // The count is still 4 after the refresh, so refreshing does not add the episodes a second
        // time.
        assertEquals(4, list.getAdapter().getItemCount());

        // Tap a track (an asset), then next (a remote file)
        list.getChildAt(0).performClick();
        AudioService service = host.service(AudioService.class);
        await(service::isPlaying);
        // Row 0 is an asset and row 1 the tagged remote file, the same one shared at the end of
        // the test.
        assertEquals("መዝሙር 1 (Psalm 1)", text(screen, R.id.track_title));
        screen.findViewById(R.id.next).performClick();
        await(() -> service.isPlaying() && service.trackIndex == 1);
        assertEquals("ምሳሌ 3 (Proverbs 3)", text(screen, R.id.track_title));

        // Shuffle and repeat from the menu, kept in the preferences
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

        // Track info of a tagged file: this screen shows title and description, no tags
        chooseFromRowMenu(list, 1, "Track info");
        View info = awaitTrackInfo(screen);
        // The tags registered by tags() include a title, but the dialog shows the screen's own
        // title for the track and its description instead.
        assertEquals("ምሳሌ 3 (Proverbs 3)", text(info, R.id.title_text));
        assertEquals("Trust in the Lord.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        closeTrackInfo(screen);

        // Share what plays, from the menu
        menu.performIdentifierAction(R.id.share, 0);
        // The menu's share uses the track that is playing, which is row 1 after the earlier next.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to ምሳሌ 3 (Proverbs 3) " + HOST + "audio/proverbs_3.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void audio48610CancelsADownloadThroughTheCacheItBinds() throws Exception {
        Audio48610 screen = open(Audio48610.class);
        host.settle(100);
        String uri = HOST + "audio/psalm_23.mp3";
        // Queuing a real download gives the cache an entry for this URI for the cancel request to
        // name.
        host.service(AudioCacheService.class).download(uri, false);
        // No menu offers the cache's entries: the cancel entry (group 13) of the first row, picked
        screen.onContextItemSelected(new RoboMenu(screen).add(13, 0, 0, "Cancel download"));
        // get throws if no CANCEL intent was started, which fails the test.
        Intent cancel = shadowOf(host.app).getAllStartedServices().stream()
                .filter(intent -> "com.telretra.amharicaudiobible.FileDownloader.action.CANCEL".equals(intent.getAction()))
                .findFirst().get();
        assertEquals(uri, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void audio48627TurnedWhileAnAssetsInfoIsFetchedShowsIt() throws Exception {
        Audio48627 screen = open(Audio48627.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Row 0 is an asset, and asking for its info starts the fetch that the recreate then
        // interrupts.
        chooseFromRowMenu(list, 0, "Track info");
        // Turned before the asset's tags are read, and before the list comes back from its manager
        controller.recreate();
        // The framework shows the progress dialog again, as Robolectric's showDialog does not
        controller.get().showDialog(3);
        // The dialog is awaited on the recreated instance that controller.get returns, not on the
        // screen that was first opened.
        View info = awaitTrackInfo(controller.get());
        assertEquals("መዝሙር 1 (Psalm 1)", text(info, R.id.title_text));
    }

    private <T extends Activity> T open(Class<T> screenClass) {
        // setup takes the activity through create, start and resume; the controller is kept for
        // recreate and tearDown.
        ActivityController<T> screen = Robolectric.buildActivity(screenClass).setup();
        controller = screen;
        return screen.get();
    }

    private static void tags(String uri, String title, String album, String artist, String year) {
        // The empty header map has to match what the screen passes to MediaMetadataRetriever,
        // because the shadow looks up metadata by both URI and headers.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Long-presses the row and picks the entry from its context menu, as a user does. */
    private void chooseFromRowMenu(RecyclerView list, int row, String entry) throws Exception {
        list.getChildAt(row).performLongClick();
        // The row's context menu is a platform AlertDialog, unlike the support-library AlertDialog
        // of the track-info dialog.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        // Entries are matched by their toString text; a name that is missing from the menu makes
        // the loop run past the last item and throw.
        while (!entry.equals(menu.getItemAtPosition(position).toString())) {
            position++;
        }
        // The click passes no view and uses the position as the id as well.
        menu.performItemClick(null, position, position);
    }

    /** The content of the track-info dialog, once it shows. */
    private View awaitTrackInfo(Activity screen) throws Exception {
        // The dialog may not exist yet when polling starts, so the null check guards each lookup
        // before isShowing.
        await(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        // The helpers look up the dialog's rows by id inside this scroll view.
        return shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview);
    }

    /**
     * OK on the track-info dialog. Robolectric's showDialog prepares a dialog only when it creates
     * it, so the host drops the closed one for the next lookup to be shown afresh.
     */
    private void closeTrackInfo(Activity screen) {
        ((AlertDialog) shadowOf(screen).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    private static SharedPreferences modes(Activity screen) {
        // The screens keep both modes in this one preferences file, whatever the class name of the
        // screen.
        return screen.getSharedPreferences("com.telretra.amharicaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String text(Object parent, int id) {
        // The parent may be an activity or a view; anything else fails with a ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Unlike BooleanSupplier, this interface lets a check throw checked exceptions.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    private void await(Condition condition) throws Exception {
        // That is at most 100 rounds of settle(50); the loop stops as soon as the condition holds.
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            host.settle(50);
        }
        // The condition is checked once more, so the test fails if it still does not hold after
        // the last settle.
        assertTrue(condition.holds());
    }
}
