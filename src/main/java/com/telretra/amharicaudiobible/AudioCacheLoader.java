/*
 * Loads a saved cache index off the main thread when started. Each start request is queued on one
 * worker thread, which reads the file, registers the map with AudioCacheService and answers with a
 * local broadcast whose action ends in the outcome.
 */
package com.telretra.amharicaudiobible;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the index file FILENAME from the app's files, registers the map under that name with
 * AudioCacheService.registerCache and replies LOADED, FILE_NOT_FOUND or ERROR with the FILENAME
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends Service {
    /**
     * One thread, so requests run one at a time in arrival order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, final int aStartId) {
        final String aFileName = aIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The flag is not read here, only passed back in the reply.
        final boolean aMerge = aIntent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File aFile = getFileStreamPath(aFileName);
                String aEvent = "LOADED";
                try {
                    if (aFile.exists()) {
                        AudioCacheService.registerCache(aFileName, AudioCacheMap.read(aFile));
                    } else {
                        // A missing file is reported rather than replaced with an empty map;
                        // nothing is registered.
                        aEvent = "FILE_NOT_FOUND";
                    }
                } catch (IOException | RuntimeException e) {
                    // A malformed line makes AudioCacheMap.read throw, so a broken file also ends
                    // here and nothing is registered.
                    aEvent = "ERROR";
                }
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(
                        new Intent("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast." + aEvent)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(AudioCacheService.EXTRA_FILENAME, aFileName)
                                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, aMerge));
                // Stops the service only if this is the latest start request, so a queued request
                // keeps it running.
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
