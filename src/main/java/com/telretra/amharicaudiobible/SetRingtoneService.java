/*
 * An IntentService handles one request at a time on its worker thread. It reads the extras, opens
 * a stream on the source, inserts a media-store row flagged for the chosen sound type, copies the
 * bytes into that row's file, and only then makes the row the default for that type. A handled
 * request ends with one local broadcast.
 */
package com.telretra.amharicaudiobible;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or
 * 4, as RingtoneManager numbers them). It copies the track (an asset under the playlist's folder
 * AUDIO_FOLDER, a local file or a remote file) into the media store, in the shared folder for that
 * kind of sound, and sets the copy as the default. It answers with the local broadcast
 * RINGTONE_SET, or ERROR when any step fails. The screens check the write-settings and storage
 * permissions before they start it.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.telretra.amharicaudiobible.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // A missing RINGTONE_TYPE means ringtone. Any value other than ringtone or notification
        // falls through to the alarms folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        // The last path segment serves both as the stored file name and as the basis of the MIME
        // guess. An unknown extension gives a null MIME type.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // ERROR is the default answer and is replaced only after the default sound is set, so any
        // caught exception along the way is reported as ERROR.
        String answer = PREFIX + "ERROR";
        // Assets live under the playlist folder when one is given: folder "Audio46099" with uri
        // "a.mp3" opens "Audio46099/a.mp3". An empty or missing folder opens the uri as it is.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 the media store places the file itself; before, the app writes it to
            // the shared folder of its sound type and tells the store where it is.
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File shared = Environment.getExternalStoragePublicDirectory(directory);
                shared.mkdirs();
                file = new File(shared, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The row is inserted before any bytes are written. From Android 10 its returned uri
            // is where the data goes; before that, the row points at the file written next.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = file != null ? new FileOutputStream(file)
                    : getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Runs only after the output stream is closed, so the default never points at a partly
            // written sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent after a success and after a caught failure alike, carrying whichever answer was
        // reached.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }
}
