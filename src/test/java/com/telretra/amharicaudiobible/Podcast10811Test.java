package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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

    static final String EPISODE_1 = "http://localhost:18089/podcast/episode_2.mp3";
    static final String EPISODE_2 = "http://localhost:18089/podcast/episode_1.mp3";

    private RemoteHost remoteHost;
    AppHost host;
    ActivityController<Podcast10811> controller;
    Podcast10811 activity;

    @Before
    public void setUp() throws Exception {
        remoteHost = RemoteHost.start(new File("stubs/host"));
        // A new process: no cache map is left registered from the test before
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast10811_cache.dat", null);
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Ends the screen and the services, so none of their receivers hears the next test. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        remoteHost.stop();
    }

    /** Opens the list screen and waits for the feed's two episodes. */
    void openList() throws Exception {
        controller = Robolectric.buildActivity(Podcast10811.class).setup();
        activity = controller.get();
        settleUntil(() -> list().getAdapter() != null && list().getChildCount() == 2);
    }

    void settleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.settle(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    String row(int index, int viewId) {
        return ((TextView) list().getChildAt(index).findViewById(viewId)).getText().toString();
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Long-presses the row and picks the entry of that action group; false when it isn't offered. */
    boolean pick(int index, int group) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    Menu optionsMenu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Test
    public void opensWithTheFeedsEpisodesAndTheirDownloadState() throws Exception {
        openList();
        assertEquals("Daily Reading", activity.getTitle().toString());
        assertEquals("John 1", row(0, R.id.row_title));
        assertEquals("Ruth 1", row(1, R.id.row_title));
        assertTrue(row(0, R.id.row_date).contains("15"));

        cache().setStatus(EPISODE_2, CacheItem.CacheState.QUEUED);
        cache().setProgress2(EPISODE_1, 42000);
        host.settle(50);
        assertEquals("Queued", row(1, R.id.row_status));
        assertEquals("Stopped at 0:42", row(0, R.id.row_progress));
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinnerShowing() throws Exception {
        openList();
        assertTrue(optionsMenu().performIdentifierAction(R.id.refresh, 0));
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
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
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("Ruth 1", Podcast10811_PlaylistManager.getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void contextMenuDownloadsPlaysCancelsDeletesAndShares() throws Exception {
        openList();
        AudioService audio = host.service(AudioService.class);

        // Download and play: the cache downloads the episode, then has the service play it
        assertTrue(pick(0, 11));
        settleUntil(() -> audio.isPlaying());
        assertTrue(cache().isReady(EPISODE_1));
        assertEquals(0, audio.trackIndex);
        assertTrue(audio.isLocalPlayback());
        assertEquals("Downloaded", row(0, R.id.row_status));

        // Pause, stop and rewind act on the playing episode
        assertTrue(pick(0, 16));
        settleUntil(() -> audio.isPaused());
        assertTrue(pick(0, 18));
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
        settleUntil(() -> !file.exists() && ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Play the downloaded one; the service's state change marks its row
        assertTrue(pick(1, 15));
        settleUntil(() -> audio.isPlaying() && audio.trackIndex == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list().getChildAt(1).isActivated());

        // Share
        assertTrue(pick(0, 4));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to John 1 (Daily Reading, ") && text.endsWith(") " + EPISODE_1));
    }

    @Test
    public void optionsShareOpenPreferencesGoToTheTrackSetRepeatAndStop() throws Exception {
        openList();
        AudioService audio = host.service(AudioService.class);
        assertFalse(optionsMenu().findItem(R.id.goto_current_track).isVisible());

        assertTrue(optionsMenu().performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Amharic Audio Bible",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(optionsMenu().performIdentifierAction(R.id.preferences, 0));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pick(1, 14);
        settleUntil(() -> audio.isPlaying());
        assertTrue(optionsMenu().performIdentifierAction(R.id.share, 0));
        assertEquals("Listening to Ruth 1 " + EPISODE_2,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        activity.invalidateOptionsMenu();
        host.settle(50);
        assertTrue(optionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(optionsMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

        assertTrue(optionsMenu().performIdentifierAction(R.id.repeat_mode_all, 0));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals("ALL_TRACKS", activity.getSharedPreferences(
                "com.telretra.amharicaudiobible.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));

        assertTrue(optionsMenu().performIdentifierAction(R.id.stop, 0));
        settleUntil(() -> audio.isStopped());
    }

    @Test
    public void cacheBroadcastsAndRotationKeepTheList() throws Exception {
        openList();
        broadcast(new Intent("com.telretra.amharicaudiobible.AudioCache.broadcast.ERROR")
                .putExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE", "Disk full"));
        host.settle(50);
        assertEquals("Disk full", ShadowToast.getTextOfLatestToast());

        controller.recreate();
        activity = controller.get();
        settleUntil(() -> list().getChildCount() == 2);
        assertEquals("Ruth 1", row(1, R.id.row_title));
    }

    @Test
    public void withoutNetworkNothingDownloads() throws Exception {
        openList();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(pick(0, 12));
        host.settle(100);
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(EPISODE_1));
        assertEquals("", row(0, R.id.row_status));
    }
}
