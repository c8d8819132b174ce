/*
 * Drives the podcast list screen and its episode screen under Robolectric against a local
 * RemoteHost that serves the feed and audio files from the stubs folder, checking rows, menus,
 * playback and cache state. Each test starts with openList, which builds the list activity and
 * waits until its RecyclerView shows the feed's two rows. showEpisode then taps a row, stops the
 * list and builds the episode activity from the intent the list started. Waiting goes through
 * settleUntil, which advances AppHost in 50 ms steps so background downloads and service state
 * changes land before the asserts. The AudioService and AudioCacheService instances come from that
 * same AppHost and are destroyed in tearDown along with both controllers and the server.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The podcast list screen, with RemoteHost serving the feed and the episodes. */
@RunWith(RobolectricTestRunner.class)
public class Podcast10811Test {

    /**
     * URL of the first row's episode (John 1). The tests tie it to row 0 and track index 0 through
     * progress, share text and cache state, not through the file name in the path.
     */
    static final String EPISODE_1 = "http://localhost:18089/podcast/episode_2.mp3";
    /**
     * URL of the second row's episode (Ruth 1), tied to row 1 and track index 1.
     */
    static final String EPISODE_2 = "http://localhost:18089/podcast/episode_1.mp3";

    /**
     * A test may stop this server and start another over a different root, so tearDown stops
     * whichever instance is held here at the end.
     */
    private RemoteHost remoteHost;
    /**
     * Supplies the application, the service instances and the settle loop that every helper uses;
     * a new one is created for each test.
     */
    AppHost host;
    ActivityController<Podcast10811> controller;
    Podcast10811 activity;
    /**
     * Set by showEpisode once the list controller has already been paused and stopped, so tearDown
     * only destroys it instead of running pause and stop a second time.
     */
    private boolean listStopped;
    /**
     * Stays null unless showEpisode ran; tearDown checks this before shutting the screen down.
     */
    ActivityController<Podcast10811_Episode> episodeController;
    Podcast10811_Episode episode;

    @Before
    public void setUp() throws Exception {
        // The server has to be up before any activity is built, because openList waits for the
        // feed's rows, which come from it.
        remoteHost = RemoteHost.start(new File("stubs/host"));
        // A new process: no cache map is left registered from the test before
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast10811_cache.dat", null);
        host = new AppHost();
        // External storage is reported as mounted before any screen or service starts, so code
        // that checks the storage state sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Ends the screen and the services, so none of their receivers hears the next test. */
    @After
    public void tearDown() {
        // The episode screen is shut down first, since it was started on top of the list.
        if (episodeController != null) {
            episodeController.pause().stop().destroy();
        }
        if (controller != null) {
            (listStopped ? controller : controller.pause().stop()).destroy();
        }
        // The services are destroyed only after the screens that bind to them have been destroyed.
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        // This may be the replacement server that a test started over another root.
        remoteHost.stop();
    }

    /** Opens the list screen and waits for the feed's two episodes. */
    void openList() throws Exception {
        // setup() runs create, start, resume and visible, so the RecyclerView exists before the
        // wait begins.
        controller = Robolectric.buildActivity(Podcast10811.class).setup();
        activity = controller.get();
        // The adapter is checked first, so the child count is only read once the list has an
        // adapter; two is the number of rows the stub feed yields.
        settleUntil(() -> list().getAdapter() != null && list().getChildCount() == 2);
    }

    /**
     * Polls up to 100 times and settles the host for 50 ms between checks, which is about 5 s of
     * simulated time. It returns as soon as the condition holds and otherwise fails with "timed
     * out" on a final evaluation.
     */
    void settleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.settle(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * The index counts laid-out children, which matches the adapter position here because both
     * rows are on screen.
     */
    String row(int index, int viewId) {
        return ((TextView) list().getChildAt(index).findViewById(viewId)).getText().toString();
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Long-presses the row and picks the entry of that action group; false when it isn't offered. */
    boolean pick(int index, int group) {
        // Runs the main looper for 100 ms first, so pending adapter updates are bound into the row
        // before its menu is built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A fresh builder is used for each call, so entries from an earlier long-press cannot
        // match.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(index).createContextMenu(menu);
        // The first item whose group id matches is selected and its handled flag is returned. If
        // no entry is in that group, nothing is selected and false comes back.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    Menu optionsMenu() {
        // The options menu is read from the toolbar, which is where this screen inflates it.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void broadcast(Intent intent) {
        // Adds the default category to the intent, then sends it through the local broadcast
        // manager that the screens' receivers listen on.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Taps the list's row and opens the episode screen it asks for, with both services bound. */
    void showEpisode(int index) throws Exception {
        list().getChildAt(index).performClick();
        // The intent the list asked for is replayed into a new controller, so the episode screen
        // gets exactly the extras and flags the list set.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pauses and stops the list as if another activity covered it; listStopped records this
        // for tearDown.
        controller.pause().stop();
        listStopped = true;
        episodeController = Robolectric.buildActivity(Podcast10811_Episode.class, intent).setup();
        episode = episodeController.get();
        // The screen's service fields stay null until both bindings arrive, so the helper waits
        // for both before the test touches playback.
        settleUntil(() -> episode.audioService != null && episode.audioCacheService != null);
    }

    String text(int viewId) {
        return ((TextView) episode.findViewById(viewId)).getText().toString();
    }

    boolean shown(int viewId) {
        return episode.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    SeekBar seekBar() {
        return episode.findViewById(R.id.seekbar);
    }

    Menu episodeMenu() {
        // Forces the menu to be rebuilt and idles the looper, so item visibility reflects the
        // current download and playback state on every call.
        episode.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
    }

    /** The titles of the episode screen's context menu on the play button. */
    List<String> episodeContextMenu(ContextMenuBuilder menu) {
        // The long-press fills the builder that the caller passes in, so the caller can still
        // select one of its items afterwards.
        episode.findViewById(R.id.play).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void opensWithTheFeedsEpisodesAndTheirDownloadState() throws Exception {
        openList();
        assertEquals("Daily Reading", activity.getTitle().toString());
        assertEquals("John 1", row(0, R.id.row_title));
        assertEquals("Ruth 1", row(1, R.id.row_title));
        // Only a substring of the formatted date is checked, so the rest of the format may vary.
        assertTrue(row(0, R.id.row_date).contains("15"));

        cache().setStatus(EPISODE_2, CacheItem.CacheState.QUEUED);
        // 42000 ms of saved progress shows as "Stopped at 0:42", in minutes:seconds.
        cache().setProgress(EPISODE_1, 42000);
        // Settling lets the cache's change notices reach the list before the rows are read.
        host.settle(50);
        assertEquals("Queued", row(1, R.id.row_status));
        assertEquals("Stopped at 0:42", row(0, R.id.row_progress));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerShowing() throws Exception {
        openList();
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        // While the refresh runs, the item carries an action view, which is the spinner. It is
        // cleared when the expansion finishes, and the test waits for that below.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        // The refresh starts a service on the application with this action.
        assertEquals("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.EXPAND",
                shadowOf(host.app).peekNextStartedService().getAction());
        settleUntil(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        openList();
        list().getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast10811_Episode.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
        // CLEAR_TOP makes Android reuse an episode screen that is already in the task instead of
        // stacking a second one.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The current playlist holds the feed items by the same index that goes into TRACK_INDEX.
        assertEquals("Ruth 1", Podcast10811_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsDeletesAndShares() throws Exception {
        openList();
        AudioService audio = host.service(AudioService.class);

        // Download and play: the cache downloads the episode, then has the service play it
        assertTrue(pick(0, 11));
        // Playback starts only after the download finishes, so this one wait covers both steps.
        settleUntil(() -> audio.isPlaying());
        assertTrue(cache().isReady(EPISODE_1));
        assertEquals(0, audio.trackIndex);
        // Local playback shows that the downloaded file is being played rather than the stream.
        assertTrue(audio.isLocalPlayback());
        assertEquals("Downloaded", row(0, R.id.row_status));

        // Pause, stop and rewind act on the playing episode
        assertTrue(pick(0, 16));
        settleUntil(() -> audio.isPaused());
        assertTrue(pick(0, 18));
        // After the pick with group 18, the saved progress reads 0.
        assertEquals(0, cache().getProgress(EPISODE_1));
        assertTrue(pick(0, 17));
        settleUntil(() -> audio.isStopped());

        // Cancel a running download, then download only
        cache().setStatus(EPISODE_2, CacheItem.CacheState.DOWNLOADING);
        assertTrue(pick(1, 13));
        settleUntil(() -> "Download cancelled".equals(row(1, R.id.row_status)));
        assertTrue(pick(1, 12));
        settleUntil(() -> cache().isReady(EPISODE_2));
        assertEquals("Downloaded", row(1, R.id.row_status));

        // Delete: the file goes and the screen says so
        File file = new File(cache().getFilePath(EPISODE_1));
        assertTrue(file.exists());
        assertTrue(pick(0, 19));
        // Deletion completes asynchronously, so the wait needs both the file gone and a toast
        // raised.
        settleUntil(() -> !file.exists() && ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Play the downloaded one; the service's state change marks its row
        assertTrue(pick(1, 15));
        settleUntil(() -> audio.isPlaying() && audio.trackIndex == 1);
        // An extra idle lets the playback state change rebind the rows, so the playing row's
        // activation shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list().getChildAt(1).isActivated());

        // Share
        assertTrue(pick(0, 4));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The middle of the text is the formatted publication date, so only the two ends are
        // matched.
        assertTrue(text, text.startsWith("Listening to John 1 (Daily Reading, ") && text.endsWith(") " + EPISODE_1));
    }

    @Test
    public void optionsShareOpenPreferencesGoToTheTrackSetRepeatAndStop() throws Exception {
        openList();
        AudioService audio = host.service(AudioService.class);
        // No track has played yet, so the go-to-current item is hidden.
        assertFalse(optionsMenu().findItem(R.id.goto_current_track).isVisible());

        assertTrue(optionsMenu().performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Amharic Audio Bible",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(optionsMenu().performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The result is ignored; the test only waits for playback afterwards.
        pick(1, 14);
        settleUntil(() -> audio.isPlaying());
        assertTrue(optionsMenu().performIdentifierAction(R.id.share, 0));
        // With a track playing, share names that track and its URL instead of the app-wide text.
        assertEquals("Listening to Ruth 1 " + EPISODE_2,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The menu is invalidated and settled, so the go-to item's visibility is recomputed now
        // that a track is playing.
        activity.invalidateOptionsMenu();
        host.settle(50);
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(optionsMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        assertTrue(optionsMenu().performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The repeat mode is saved as the enum name under this preferences file and key.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(
                "com.telretra.amharicaudiobible.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
        // The repeat indicator's click (no view of this screen is wired to it) goes on from the mode in force
        View indicator = new View(activity);
        indicator.setId(R.id.indicator_repeat);
        // The click takes the mode from ALL_TRACKS to OFF.
        activity.onClick(indicator);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        assertTrue(optionsMenu().performIdentifierAction(R.id.stop, 0));
        settleUntil(() -> audio.isStopped());
    }

    @Test
    public void cacheBroadcastsAndRotationKeepTheList() throws Exception {
        openList();
        // The error broadcast's message is toasted exactly as sent.
        broadcast(new Intent("com.telretra.amharicaudiobible.AudioCache.broadcast.ERROR")
                .putExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE", "Disk full"));
        host.settle(50);
        assertEquals("Disk full", ShadowToast.getTextOfLatestToast());

        // recreate builds a new activity instance, so the field must be refreshed before list() is
        // used again.
        controller.recreate();
        activity = controller.get();
        settleUntil(() -> list().getChildCount() == 2);
        assertEquals("Ruth 1", row(1, R.id.row_title));
    }

    @Test
    public void withoutNetworkNothingDownloads() throws Exception {
        openList();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info makes the device appear offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(pick(0, 12));
        host.settle(100);
        // The status stays NONE and the row shows no status, so no download was queued.
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(EPISODE_1));
        assertEquals("", row(0, R.id.row_status));
    }

    @Test
    public void episodeOpensForItsTrackWithTheSavedPosition() throws Exception {
        openList();
        cache().setProgress(EPISODE_1, 1000);
        showEpisode(0);
        assertEquals("John 1", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
        assertTrue(shown(R.id.date_text));
        assertFalse(text(R.id.date_text).startsWith("Tue"));
        assertEquals("In the beginning was the Word.", text(R.id.description_text));
        assertEquals("", text(R.id.status_text));
        // The stub file lasts 2000 ms: the total reads "0:02" and becomes the seek bar's max, and
        // the saved 1000 ms becomes the progress and "0:01".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, seekBar().getMax());
        assertEquals(1000, seekBar().getProgress());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void episodeStreamsPausesAndSeeksWithThePositionSaved() throws Exception {
        openList();
        showEpisode(1);
        AudioService audio = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        settleUntil(() -> audio.isPlaying() && shown(R.id.pause));
        assertEquals(1, audio.trackIndex);
        assertTrue(audio.isStreaming());
        assertFalse(shown(R.id.play));

        // The listener is called directly with fromUser true, as when the user drags the bar; the
        // screen then seeks the service and saves the position.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The check uses >= because playback may already have moved past the seek point.
        assertTrue(audio.getPosition() >= 30000);
        assertEquals(30000, cache().getProgress(EPISODE_2));
        assertEquals("0:30", text(R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        settleUntil(() -> audio.isPaused() && shown(R.id.play));
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void episodeInDownloadFirstModeDownloadsThenPlaysTheFile() throws Exception {
        // commit writes the preference synchronously, before the screens read the play mode.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openList();
        showEpisode(0);
        AudioService audio = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        settleUntil(() -> audio.isPlaying());
        assertTrue(cache().isReady(EPISODE_1));
        assertTrue(audio.isLocalPlayback());
        assertEquals(0, audio.trackIndex);
        assertEquals("Downloaded", text(R.id.status_text));
        // Once the file is ready, the options offer delete and hide download.
        assertTrue(episodeMenu().findItem(R.id.delete).isVisible());
        assertFalse(episodeMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void episodeOptionsAndContextMenu() throws Exception {
        openList();
        showEpisode(0);
        AudioService audio = host.service(AudioService.class);
        assertTrue(episodeMenu().findItem(R.id.download).isVisible());
        assertFalse(episodeMenu().findItem(R.id.delete).isVisible());
        assertFalse(episodeMenu().findItem(R.id.goto_current_track).isVisible());

        assertTrue(episodeMenu().performIdentifierAction(R.id.share, 0));
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to John 1 (Daily Reading, ") && text.endsWith(") " + EPISODE_1));
        assertTrue(episodeMenu().performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        // Cancel a running download, then download from the options; the context menu then offers
        // play and delete
        cache().setStatus(EPISODE_1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(episodeMenu().findItem(R.id.cancel_download).isVisible());
        assertTrue(episodeMenu().performIdentifierAction(R.id.cancel_download, 0));
        settleUntil(() -> "Download cancelled".equals(text(R.id.status_text)));
        assertTrue(episodeMenu().performIdentifierAction(R.id.download, 0));
        settleUntil(() -> cache().isReady(EPISODE_1));
        assertEquals("Downloaded", text(R.id.status_text));
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        List<String> titles = episodeContextMenu(menu);
        assertTrue(titles.toString(), titles.contains("Play") && titles.contains("Delete download") && !titles.contains("Download"));
        // The item is looked up by id in the builder kept from the long-press, then passed to the
        // screen's handler.
        assertTrue(episode.onContextItemSelected(menu.findItem(15)));
        settleUntil(() -> audio.isPlaying());

        // Rewind and stop act on the playing track
        audio.seekTo(20000);
        assertTrue(episodeMenu().performIdentifierAction(R.id.rewind, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The check uses < 1000 rather than 0 because playback can advance a little after the
        // rewind.
        assertTrue(audio.getPosition() < 1000);
        assertEquals(0, cache().getProgress(EPISODE_1));
        assertTrue(episodeMenu().performIdentifierAction(R.id.stop, 0));
        settleUntil(() -> audio.isStopped() && shown(R.id.play));

        // Another track playing: go to it
        audio.getPlaylist().setCurrentIndex(1);
        assertTrue(episodeMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(episodeMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("Ruth 1", text(R.id.title_text));
    }

    @Test
    public void episodeFollowsNewIntentsBroadcastsAndRotation() throws Exception {
        openList();
        showEpisode(0);
        // A new intent with TRACK_INDEX 1 switches the open screen to that track without building
        // a new activity.
        episodeController.newIntent(new Intent(host.app, Podcast10811_Episode.class).putExtra("TRACK_INDEX", 1));
        assertEquals("Ruth 1", text(R.id.title_text));
        assertEquals("2 of 2", text(R.id.track_text));

        // Reports 3000 of 6000 bytes for the shown track; only the "Downloading " prefix is
        // checked, along with the progress bar being visible.
        broadcast(new Intent("com.telretra.amharicaudiobible.FileDownloader.broadcast.PROGRESS")
                .putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", EPISODE_2)
                .putExtra("com.telretra.amharicaudiobible.extra.PROGRESS_BYTES", 3000L)
                .putExtra("com.telretra.amharicaudiobible.extra.TOTAL_BYTES", 6000L));
        host.settle(50);
        assertTrue(text(R.id.status_text), text(R.id.status_text).startsWith("Downloading "));
        assertTrue(shown(R.id.download_progress));
        broadcast(new Intent("com.telretra.amharicaudiobible.AudioCache.broadcast.DELETED")
                .putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", EPISODE_2));
        host.settle(50);
        assertEquals("Deleted", text(R.id.status_text));
        assertEquals(episode.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // After recreation, the screen still shows the track from the last intent.
        episodeController.recreate();
        episode = episodeController.get();
        host.settle(50);
        assertEquals("Ruth 1", text(R.id.title_text));
    }

    @Test
    public void aDownloadErrorIsShownOnTheEpisodeScreen() throws Exception {
        openList();
        showEpisode(1);
        // The server is restarted over a different root, so the episode's URL path is looked up in
        // another folder and the download ends with the ERROR status.
        remoteHost.stop();
        remoteHost = RemoteHost.start(new File("stubs/host/audio"));
        assertTrue(episodeMenu().performIdentifierAction(R.id.download, 0));
        settleUntil(() -> text(R.id.status_text).startsWith("Error: "));
        assertEquals(CacheItem.CacheState.ERROR, cache().getStatus(EPISODE_2));
    }

    @Test
    public void deletingAnEpisodeWhoseFileIsGoneOnlyResetsItsState() throws Exception {
        openList();
        assertTrue(pick(0, 12));
        settleUntil(() -> cache().isReady(EPISODE_1));
        // The file is removed without the cache's knowledge, so the cache still reports the
        // episode as ready.
        assertTrue(new File(cache().getFilePath(EPISODE_1)).delete());
        // Clearing toasts first means the null check below sees only what this delete raised.
        ShadowToast.reset();
        assertTrue(pick(0, 19));
        host.settle(100);
        assertFalse(cache().isReady(EPISODE_1));
        // No toast is raised when there was no file to delete; the episode's state simply goes
        // back to none.
        assertNull(ShadowToast.getLatestToast());
        assertEquals("", row(0, R.id.row_status));
    }

    @Test
    public void anUnreadableDateIsShownAsItsTextAndLeftOutOfTheShareText() throws Exception {
        openList();
        // The date is changed directly on the shared playlist item, then the adapter is notified
        // so row 0 rebinds.
        Podcast10811_PlaylistManager.getCurrentPlaylist().getItem(0).pubDate = "someday";
        list().getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("someday", row(0, R.id.row_date));
        assertTrue(pick(0, 4));
        // With an unreadable date, the parentheses hold only the podcast title.
        assertEquals("Listening to John 1 (Daily Reading) " + EPISODE_1,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        showEpisode(0);
        assertEquals("someday", text(R.id.date_text));
    }
}
