/*
 * Drives SetRingtoneService directly and listens for its answers on the local broadcast manager.
 * Before each test, listen registers a receiver for the RINGTONE_SET and ERROR actions, which
 * appends every action it receives to answers. setSound builds an intent with an asset AudioItem,
 * the Audio46099 folder and a ringtone type, calls onHandleIntent itself, and then idles the main
 * looper so that queued broadcasts arrive. Each test then checks the first answer and the default
 * sound that RingtoneManager reports for that type.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra key used here is this prefix plus a short name, so the keys must
     * match the service's own keys character for character.
     */
    private static final String PREFIX = "com.telretra.amharicaudiobible.SetRingtoneService.";

    /**
     * Holds the actions in the order they arrived; the tests only read the first one.
     */
    private final List<String> answers = new ArrayList<>();
    private Application app;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Genesis 1", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio46099")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() only attaches the service. onHandleIntent is called by hand so that the work
        // has finished before setSound returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers its broadcasts through a handler on the main looper, so
        // without this idle, answers would still be empty when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheDefaultAlarmSound() throws Exception {
        setSound("genesis_1.mp3", RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "RINGTONE_SET", answers.get(0));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The stored default must open as content holding the same bytes as the asset in the
        // source tree. That path is relative to the directory the tests run in.
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(Files.readAllBytes(new File("src/main/assets/Audio46099/genesis_1.mp3").toPath()),
                    in.readAllBytes());
        }
        // The media row behind the URI must carry the alarm flag, which reads back as 1, and a
        // relative path under the alarms folder.
        try (Cursor row = app.getContentResolver().query(sound, new String[] {
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_ALARMS));
        }
    }

    @Test
    public void missingAssetAnswersErrorAndSetsNothing() {
        setSound("no_such.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "ERROR", answers.get(0));
        // On an error the service is expected to leave the ringtone default unset, so
        // RingtoneManager gives null for it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
