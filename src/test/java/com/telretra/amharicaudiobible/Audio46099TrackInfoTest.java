/*
 * Exercises the row context menu of Audio46099 against fake media metadata, a local RemoteHost
 * HTTP server and Robolectric shadows. handList swaps in a list the way the playlist manager does.
 * contextItem long-presses a row and picks an entry, and trackInfo waits for the progress dialog
 * to give way to the info dialog. The ringtone tests walk the write-settings, storage-permission
 * and rationale steps. They learn the outcome from SetRingtoneService's local broadcasts,
 * collected in answers.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info and set-as-sound on Audio46099's rows, through the screen's own menu and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class Audio46099TrackInfoTest {

    /**
     * Status pages and files are asked of this address; a test that hasn't started a RemoteHost
     * gets a failed lookup.
     */
    private static final String HOST = "http://localhost:" + RemoteHost.PORT;
    /**
     * Action prefix of the two broadcasts SetRingtoneService answers with.
     */
    private static final String PREFIX = "com.telretra.amharicaudiobible.SetRingtoneService.";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHost host;
    private ActivityController<Audio46099> controller;
    private Audio46099 screen;
    /**
     * Broadcast actions in arrival order; empty means no answer yet.
     */
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
        }
    };

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio46099.class).setup();
        screen = controller.get();
        host.settle(0);
        // Only the success and error answers are collected.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(answerReceiver, filter);
    }

    /** The broadcast manager outlives the test: the screen, the services and this receiver leave it. */
    @After
    public void leave() {
        controller.pause().stop().destroy();
        host.service(AudioService.class).onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        // Left registered, the receiver would collect the next test's broadcasts.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(answerReceiver);
    }

    /** Hands the screen a list the way its playlist manager does when it has expanded one. */
    private void handList(String[] files, String[] types) throws Exception {
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // The long description makes the dialog's scroll view scrollable, so the rotation test
            // can check that a scroll position of 40 survives.
            descriptions[i] = "About track " + i + "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\nEnd";
        }
        // Fixed titles "Track i" let tests see when the dialog falls back to the item's title.
        Audio46099_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio46099/playlist_2", "Audio")
                .addTracks(files, titles, descriptions, types).build());
        // The same broadcast the manager sends, so the screen takes its list from
        // getLoadedPlaylist.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        host.settle(0);
    }

    /** Long-presses the row and picks the context item at that position. */
    private void contextItem(int row, int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Scrolling and idling 100 ms lets the row be laid out and get a view holder.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long-press opens a platform AlertDialog listing the row's actions.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
    }

    /** Asks for the row's track info and waits for the track-info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        contextItem(row, 0);
        // The lookup first shows a progress dialog, which the info dialog later replaces.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return infoDialog();
    }

    private static Dialog infoDialog() throws Exception {
        // Polls up to 500 times 10 ms, about 5 s of real time; the info dialog is a support
        // AlertDialog, unlike the platform context menu, which tells them apart.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Android prepares a managed dialog each time it is shown, Robolectric only when it creates
     * one; removing it has the next show prepare it.
     */
    private void close(Dialog dialog) {
        dialog.dismiss();
        // 2 is the managed-dialog id of the track-info dialog, the same id the rotation test shows
        // again.
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden fields read as null, so tests can assert that a section is absent.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void allowSounds(boolean canWriteSettings) throws Exception {
        // The screen's flag (its code leaves it off; a screen that allows ringtones sets it) and
        // the system's write-settings switch
        Field flag = Audio46099.class.getDeclaredField("allowRingtone");
        flag.setAccessible(true);
        flag.setBoolean(screen, true);
        // MODE_IGNORED makes the write-settings check fail, so the screen sends the user to the
        // system settings first.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Answers the screen's question with OK; the question. */
    private String ok() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle(0);
        return message;
    }

    /** Picks "Set as ringtone" on row 0 and answers the write-settings dialog with OK. */
    private ShadowActivity.IntentForResult askForRingtone() throws Exception {
        // Context entry 1 is set-as-ringtone.
        contextItem(0, 1);
        assertEquals(screen.getString(R.string.write_settings_permission_request), ok());
        // The settings screen is started for a result, so the screen learns when the user returns.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void liveStreamShowsItsServersStatusPageAndTheDialogOutlivesARotation() throws Exception {
        // Serves stub status pages from stubs/host.
        RemoteHost server = RemoteHost.start(new File("stubs/host"));
        // A server that never answers, so the lookup is still running when it is cancelled
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            handList(new String[] {"http://localhost:" + silent.getLocalPort() + "/stream", HOST + "/stream"},
                    new String[] {"LIVE_STREAM", "LIVE_STREAM"});
            contextItem(0, 0);
            // Cancelling the progress dialog must cancel the running lookup.
            ShadowDialog.getLatestDialog().cancel();
            // Closing the socket ends the pending connection so the lookup's thread can finish;
            // any report would show the info dialog.
            silent.close();
            host.settle(500);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            // The progress dialog is still the latest, now hidden: the cancelled task showed
            // nothing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            Dialog dialog = trackInfo(1);
            // For a stream, the title section joins the item title and a "Live" line.
            assertEquals("Track 1\n\nLive", text(dialog, R.id.title_text));
            // Each status line is formatted from the parsed stub page; bitrate 32 and the maximum
            // listeners come from RemoteHost.
            assertEquals(screen.getString(R.string.metadata_status_online) + "\n"
                    + screen.getString(R.string.metadata_current_listeners, 0, 0) + "\n"
                    + screen.getString(R.string.metadata_peak_listeners, 0) + "\n"
                    + screen.getString(R.string.metadata_max_listeners, RemoteHost.MAX_LISTENERS) + "\n"
                    + screen.getString(R.string.metadata_bitrate, 32), text(dialog, R.id.shoutcast_text));
            assertTrue(text(dialog, R.id.description_text).startsWith("About track 1"));
            assertNull(text(dialog, R.id.artist_text));
            // Sections without data hide their heading too.
            assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());

            // This scroll position must be kept through the recreation.
            dialog.findViewById(R.id.scrollview).scrollTo(0, 40);
            controller.recreate();
            screen = controller.get();
            // Android shows the managed dialog again after the recreation; Robolectric leaves it to the test
            screen.showDialog(2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dialog = infoDialog();
            assertEquals("Track 1\n\nLive", text(dialog, R.id.title_text));
            assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
        } finally {
            silent.close();
            server.stop();
        }
    }

    @Test
    public void assetShowsItsTags() throws Exception {
        // An asset's descriptor is known by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset's start offset in the package file becomes its DataSource key, matching the
        // transform above.
        DataSource asset = DataSource.toDataSource("asset@"
                + host.app.getAssets().openFd("Audio46099/genesis_2.mp3").getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Genesis 2");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Row 1 of the screen's own list is genesis_2.mp3.
        Dialog dialog = trackInfo(1);
        // A file shows no stream status, and its description comes from the screen's arrays.
        assertArrayEquals(new String[] {"Genesis 2", "Genesis", "Reader", "2001", null, "The garden of Eden."},
                new String[] {text(dialog, R.id.title_text), text(dialog, R.id.album_text),
                        text(dialog, R.id.artist_text), text(dialog, R.id.year_text),
                        text(dialog, R.id.shoutcast_text), text(dialog, R.id.description_text)});
    }

    @Test
    public void remoteFileShowsItsTagsAndTheItemsTitleWhenItHasNone() throws Exception {
        String song = HOST + "/audio/psalm_23.mp3";
        // Remote sources are keyed by URL plus an empty header map.
        DataSource source = DataSource.toDataSource(song, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        handList(new String[] {song}, new String[] {"REMOTE_FILE"});

        Dialog dialog = trackInfo(0);
        // Without a title tag, the item's own title is shown; other tags appear only when present.
        assertEquals("Track 0", text(dialog, R.id.title_text));
        assertEquals("Reader", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertTrue(text(dialog, R.id.description_text).startsWith("About track 0"));
    }

    @Test
    public void aTrackBecomesTheRingtoneAfterTheWriteSettingsAndStorageSteps() throws Exception {
        // Storage reads as mounted so the save step can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowSounds(false);
        ShadowActivity.IntentForResult settings = askForRingtone();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // 50 is the request code the screen uses for the settings screen.
        assertEquals(50, settings.requestCode);

        allowSounds(true);
        // The result code is CANCELED, yet the switch is now on; the flow goes on, so the screen
        // checks the switch itself, not the code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // 1 is the storage-permission request code.
        assertEquals(1, request.requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The copy runs in SetRingtoneService; poll up to about 2 s for its answer.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            host.settle(20);
        }
        assertEquals(PREFIX + "RINGTONE_SET", answers.get(0));
        // Row 0 is genesis_1.mp3, so the new ringtone's bytes must equal that asset's.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio46099/genesis_1.mp3").toPath()),
                    in.readAllBytes());
        }
    }

    @Test
    public void aFailedStatusPageIsNotAskedForAgainAndAnOfflineStreamSaysSo() throws Exception {
        // No server is running yet, so row 0's status page fails.
        handList(new String[] {HOST + "/stream", HOST + "/radio"}, new String[] {"LIVE_STREAM", "LIVE_STREAM"});
        Dialog dialog = trackInfo(0);
        assertEquals("Track 0", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        close(dialog);

        // Its server is up again, with nothing on the air
        RemoteHost server = RemoteHost.start(temp.getRoot());
        try {
            // Row 0's failed lookup is remembered and not retried, even though a server now
            // answers.
            dialog = trackInfo(0);
            assertNull(text(dialog, R.id.shoutcast_text));
            close(dialog);
            // Row 1 was never asked; its fresh page reports the stream offline.
            dialog = trackInfo(1);
            assertTrue(text(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_offline)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMissingAssetShowsItsItemAndARefusedPermissionSetsNothing() throws Exception {
        // An asset that doesn't exist has no tags, so the item's title and description fill the
        // dialog.
        handList(new String[] {"no_such.mp3"}, new String[] {"ASSET"});
        Dialog dialog = trackInfo(0);
        assertEquals("Track 0", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.description_text).startsWith("About track 0"));
        close(dialog);

        // Back from the settings screen without the right; then the storage request, after its
        // reason, refused
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowSounds(false);
        // Coming back still without the right ends the flow, and no storage permission is asked
        // for.
        shadowOf(screen).receiveResult(askForRingtone().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        allowSounds(true);
        // With a rationale due, the screen first explains why it needs storage, then requests it.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(0, 1);
        assertEquals(screen.getString(R.string.file_save_permission_request), ok());
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A refusal starts no copy, so no answer is broadcast.
        host.settle(200);
        assertTrue(answers.isEmpty());
    }
}
