/*
 * Saves a registered cache map to its index file when started. Each request first puts the service
 * in the foreground with a saving notification, then a single worker thread writes the map and
 * answers with a local broadcast ending in SAVED or ERROR.
 */
package com.telretra.amharicaudiobible;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map registered under FILENAME to the index file of that name in the app's
 * files, in the foreground, and replies SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, final int aStartId) {
        // Called on every start, before the work is queued, with the same notification id, so the
        // one notification is reused.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        final String aFileName = aIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String aEvent = "SAVED";
                try {
                    // When getCache returns null for the name, the call throws a
                    // NullPointerException and the reply is ERROR.
                    AudioCacheService.getCache(aFileName).write(getFileStreamPath(aFileName));
                } catch (IOException | RuntimeException e) {
                    aEvent = "ERROR";
                }
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(
                        new Intent("com.telretra.amharicaudiobible.AudioCacheSaver.broadcast." + aEvent)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(AudioCacheService.EXTRA_FILENAME, aFileName));
                // Stops only when this is the newest request; the foreground notification goes
                // with the service.
                stopSelfResult(aStartId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
