/*
 * Marks one track downloaded in a cache index. A single worker thread prefers the map registered
 * under the index name, so the live cache sees the change, and otherwise builds a map from the
 * file or a fresh empty one; in every case the map is written back to the file before the reply is
 * sent.
 */
package com.telretra.amharicaudiobible;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download in a cache index that is not the current one (action
 * SET_DOWNLOADED): the KEY is marked downloaded with its file PATH in the map registered under
 * AUDIO_CACHE_FILENAME, or else in that index file, which is then written. It works in the
 * foreground and replies SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent aIntent, int aFlags, final int aStartId) {
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        // The intent is final and read inside the worker, since the extras are only taken when the
        // job runs.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String aFileName = aIntent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
                String aKey = aIntent.getStringExtra(AudioCacheService.EXTRA_KEY);
                String aEvent = "SAVED";
                try {
                    File aFile = getFileStreamPath(aFileName);
                    AudioCacheMap aCache = AudioCacheService.getCache(aFileName);
                    if (aCache == null) {
                        // Neither a read nor a new map has a status listener, so setStatus below
                        // notifies no one in these cases.
                        aCache = aFile.exists() ? AudioCacheMap.read(aFile)
                                : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                    }
                    // The path's directory is dropped; only the file name is stored.
                    aCache.setFilePath(aKey, aIntent.getStringExtra(AudioCacheService.EXTRA_PATH));
                    aCache.setDownloaded(aKey, true);
                    // On a registered map this can notify its status listener from the worker
                    // thread.
                    aCache.setStatus(aKey, CacheItem.CacheState.DOWNLOADED);
                    aCache.write(aFile);
                } catch (IOException | RuntimeException e) {
                    aEvent = "ERROR";
                }
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(
                        new Intent("com.telretra.amharicaudiobible.AudioCacheUpdater.broadcast." + aEvent)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtras(aIntent));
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
