/*
 * Drives the Audio46099 screen end to end under Robolectric against the real AudioService. Each
 * test opens the screen through open(), acts through clicks, menu items or the seek bar, and lets
 * AppHost.settle run the posted work and started-service intents. It then checks both the views
 * and the service's state. Virtual time from advance() drives position updates and the paused-time
 * blink. tearDown destroys the screen and both services so receivers don't leak across tests.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio46099Test {

    /**
     * Created per test before any screen, so the screen's binds already resolve to the service
     * kept here.
     */
    private AppHost host;
    private AudioService service;
    private ActivityController<Audio46099> controller;
    private Audio46099 screen;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        service = host.service(AudioService.class);
        // The same resource array the screen builds its list from, so assertions don't hard-code
        // titles.
        titles = host.app.getResources().getStringArray(R.array.Audio46099_track_titles);
    }

    /** Ends the screen and the services, so none of their receivers hears the next test. */
    @After
    public void tearDown() {
        // Null when a test never opened the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        service.onDestroy();
        host.service(AudioCacheService.class).onDestroy();
    }

    private void open(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible; settling
        // afterwards runs what those steps posted.
        controller = Robolectric.buildActivity(Audio46099.class, intent).setup();
        screen = controller.get();
        host.settle(0);
    }

    /**
     * Every helper settles after acting, because the screen reaches the service through posted
     * work and started intents.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle(0);
    }

    private void menu(int id) throws Exception {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle(0);
    }

    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Uses the view holder at that adapter position, so the row must already be laid out.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String sharedText() {
        // Each call consumes the next started activity, so two shares in a row are checked one at
        // a time.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private SharedPreferences modes() {
        // The screen keeps its repeat and shuffle modes in this preferences file, as enum names.
        return host.app.getSharedPreferences("com.telretra.amharicaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    private static void advance(long millis) {
        // Moves the main looper's virtual clock and runs delayed posts such as position updates
        // and the blink; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** True when the current time both hides and shows within two seconds. */
    private boolean timeBlinks() {
        // Four samples 500 ms apart span two seconds; a blink must show both states among them.
        boolean hidden = false;
        boolean visible = false;
        for (int i = 0; i < 4; i++) {
            advance(500);
            hidden |= !shown(R.id.time_current);
            visible |= shown(R.id.time_current);
        }
        return hidden && visible;
    }

    @Test
    public void opensWithItsTitleTracksAndPlayerBar() throws Exception {
        open(new Intent());
        assertEquals(screen.getString(R.string.Audio46099_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // No track is chosen yet, so the total shows the zero duration.
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The list from the arrays is handed to the service, not played; it is not expandable
        assertEquals(titles[0], service.getPlaylist().getItem(0).title);
        assertTrue(service.isStopped());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.share).isVisible());
        // No parent screen, so no Up
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open(new Intent());
        // Row 1 is the second track, whose asset is genesis_2.mp3.
        row(1).performClick();
        host.settle(0);
        assertTrue(service.isPlaying());
        assertEquals("genesis_2.mp3", service.getCurrentItem().uri);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Activation marks the playing row and leaves the others unmarked.
        assertTrue(row(1).isActivated() && !row(0).isActivated());
    }

    @Test
    public void playPausePreviousAndNext() throws Exception {
        open(new Intent());
        click(R.id.play);
        // Play with nothing chosen starts at index 0; next and prev step one track each.
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(1, service.trackIndex);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.trackIndex);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(service.isPlaying() && service.trackIndex == 0);
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndTheTimeBlinksWhilePaused() throws Exception {
        open(new Intent());
        click(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's range is the duration in milliseconds, the 60000 AppHost gives every
        // source.
        assertEquals(AppHost.MEDIA_DURATION_MS, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // 5.5 s of virtual playback; formatTime truncates, so the current time reads "0:05".
        advance(5500);
        assertEquals("0:05", text(R.id.time_current));

        // A drag seeks the player
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle(0);
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(timeBlinks());
        // Left, the screen stops the blink with the time shown; back, it blinks again
        controller.pause().stop();
        assertTrue(!timeBlinks() && shown(R.id.time_current));
        controller.start().resume();
        host.settle(0);
        // Resuming while still paused restarts the blink.
        assertTrue(timeBlinks());
        click(R.id.play);
        // After play the blink must have stopped with the time visible, even 1.5 s later.
        advance(1500);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItemsSetTheKeptModes() throws Exception {
        open(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // The repeat button cycles ONE_TRACK, ALL_TRACKS and OFF, with one toast per step.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The icon shows the repeat-one drawable while ONE_TRACK is set.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        // The menu's radio items write the same preferences as the buttons.
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        // Rebuilding the menu from the kept modes must leave the matching items checked.
        screen.invalidateOptionsMenu();
        host.settle(0);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());

        // The kept modes are the next screen's modes
        controller.pause().stop().destroy();
        // A new screen reads the preferences back and hands the mode to the service.
        open(new Intent());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        open(new Intent());
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // After a stop the title is empty, not the no_track text shown at first open.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        open(new Intent());
        Playlist before = service.getPlaylist();
        // The refresh item is absent from this menu, so it is passed straight to
        // onOptionsItemSelected.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        // The expansion runs in the background; poll up to 100 times, settling 20 ms each, until
        // the service's list object changes.
        for (int i = 0; i < 100 && service.getPlaylist() == before; i++) {
            host.settle(20);
        }
        Playlist expanded = service.getPlaylist();
        assertSame(Audio46099_PlaylistManager.getLoadedPlaylist(), expanded);
        // A new object with the same identity and the same two tracks: expanding this list adds
        // nothing.
        assertTrue(expanded != before && expanded.isSameAs(before) && expanded.size() == 2);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open(new Intent());
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        open(new Intent());
        menu(R.id.share);
        // With no playing track, the share text names the app.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());
        click(R.id.play);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[0]), sharedText());

        // The row's context menu: the track with the parts of its tags that it has
        AudioItem item = service.getPlaylist().getItem(1);
        item.artist = "Reader";
        item.year = "2001";
        row(1).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two entries; index 1 is share.
        assertEquals(2, contextMenu.getListView().getAdapter().getCount());
        shadowOf(contextMenu).clickOnItem(1);
        host.settle(0);
        // Only the tag parts that are set follow the title, in parentheses and separated by a
        // comma.
        assertEquals(screen.getString(R.string.listening_to, titles[1] + " (Reader, 2001)"), sharedText());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceBound() throws Exception {
        // AutoPlayTrack is a track index, acted on once the screen is bound to the service.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(1, service.trackIndex);
        assertEquals(titles[1], text(R.id.track_title));
    }

    @Test
    public void theStateOutlivesARotation() throws Exception {
        open(new Intent());
        row(1).performClick();
        host.settle(0);
        click(R.id.pause);
        // Recreation replaces the activity object, so screen must be fetched again.
        controller.recreate();
        screen = controller.get();
        host.settle(0);
        assertEquals(titles[1], text(R.id.track_title));
        assertTrue(row(1).isActivated());
        assertTrue(shown(R.id.play) && service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying() && service.trackIndex == 1);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void aPlayerErrorIsShownAsTheTrackTitle() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 0);
            // The error fires 2000 ms into playback, so advancing 3000 ms passes it.
            info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        open(new Intent());
        click(R.id.play);
        advance(3000);
        assertTrue(service.isStopped());
        // The title slot shows the error text with the track's title filled in.
        assertEquals(screen.getString(R.string.error_unable_to_play_track, titles[0]), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void anotherListsPlaybackLeavesTheScreenAloneAndItsButtonsOnlyMoveTheSelection() throws Exception {
        open(new Intent());
        Playlist other = new Playlist.PlaylistExpander("Audio46099/other", "Other")
                .addTracks(new String[] {"genesis_1.mp3"}, new String[] {"Other"}, new String[1], new String[] {"ASSET"})
                .build();
        // A list under another id takes over the service.
        service.setPlaylist(other);
        // Next only moves this screen's selection while the service holds another list; the
        // service stays stopped.
        click(R.id.next);
        assertTrue(row(0).isActivated());
        assertTrue(service.isStopped());

        // Starts the other list's first track through an explicit play intent to onStartCommand.
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 99);
        host.settle(0);
        assertTrue(service.isPlaying());
        // The screen ignores playback of a list that isn't its own: its title and play button stay
        // as they were.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void timesAndNamesFollowTheirRules() {
        assertEquals("0:00", TimeFormat.formatTime(0));
        // 61999 ms truncates to 61 s.
        assertEquals("1:01", TimeFormat.formatTime(61999));
        assertEquals("1:02:03", TimeFormat.formatTime(3723000));
        assertEquals("2:05", TimeFormat.formatDuration(125));
        assertEquals(2048, TimeFormat.scaleBytes(2048L * 1024));
        // Formatter gives "1.00 kB" for 1000 bytes and fills both places of the template.
        assertEquals("1.00 kB of 2.00 kB", TimeFormat.formatProgress(host.app, 1000, 2000, "%1$s of %2$s"));
        assertEquals(R.string.app_name, AppNameResolver.getAppNameId(host.app));
        assertEquals(host.app.getString(R.string.app_name), AppNameResolver.getAppName(host.app, 3));
        // Each call returns a new id.
        assertTrue(NotificationIds.nextId() != NotificationIds.nextId());
    }
}
