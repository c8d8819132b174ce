/*
 * Runs each download request on one worker thread, in arrival order, while a cancel request only
 * flips a flag in a shared concurrent map that the worker checks before it starts and between
 * buffer reads. Data is written to a .part file that is renamed to the target when complete. Each
 * outcome goes out as a local broadcast named BROADCAST plus DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. When the map empties, the service stops itself.
 */
package com.telretra.amharicaudiobible;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file over HTTP, one at a time in the order asked. An intent without action asks for
 * a download (FROM_URI to TO_PATH); the action CANCEL stops the download of FROM_URI, running or
 * waiting, and a cancel for no download is answered at once. Every step is told by a local
 * broadcast that carries the extras of the request.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.telretra.amharicaudiobible.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.telretra.amharicaudiobible.FileDownloader.broadcast.";
    static final String EXTRA_PROGRESS_BYTES = "com.telretra.amharicaudiobible.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.telretra.amharicaudiobible.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.telretra.amharicaudiobible.extra.ERROR_MESSAGE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.telretra.amharicaudiobible.extra.UNACCEPTABLE_MIME_TYPES";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The uri of every download not yet finished, mapped to whether its cancel was asked for.
     */
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<>();
    /**
     * Holds the newest start id, so stopSelf stops the service only when no later request has
     * arrived since.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent aIntent, int aFlags, int aStartId) {
        lastStartId = aStartId;
        final String aUri = aIntent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (!ACTION_CANCEL.equals(aIntent.getAction())) {
            // A repeated request for the same uri clears any pending cancel and queues another
            // run.
            downloads.put(aUri, false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(aIntent, aUri);
                    // download catches IO and runtime failures itself, so finished runs after each
                    // of its outcomes.
                    finished(aUri);
                }
            });
        } else if (downloads.containsKey(aUri)) {
            // The worker sees this flag at its next check and answers CANCELLED itself.
            downloads.put(aUri, true);
        } else {
            // Nothing is running for this uri, so the cancel is acknowledged at once and may let
            // the service stop.
            send("CANCELLED", aIntent, null);
            finished(aUri);
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String aUri) {
        return Boolean.TRUE.equals(downloads.get(aUri));
    }

    /**
     * Synchronized so that a removal and the emptiness check, coming from the worker and the main
     * thread, can't interleave.
     */
    private synchronized void finished(String aUri) {
        downloads.remove(aUri);
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    private void send(String aEvent, Intent aRequest, Intent aExtras) {
        // The request's extras, including FROM_URI, are copied into every broadcast so receivers
        // can tell which download it concerns; aExtras adds event data on top.
        Intent aIntent = new Intent(BROADCAST + aEvent).addCategory(Intent.CATEGORY_DEFAULT).putExtras(aRequest);
        LocalBroadcastManager.getInstance(this).sendBroadcast(aExtras != null ? aIntent.putExtras(aExtras) : aIntent);
    }

    private void download(Intent aRequest, String aUri) {
        // A cancel that arrived while this request was still queued is honoured before any network
        // work.
        if (isCancelled(aUri)) {
            send("CANCELLED", aRequest, null);
            return;
        }
        File aFile = new File(aRequest.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        if (aFile.exists() && !aRequest.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // The file is written under another name and renamed when complete, so one that
            // exists is whole.
            send("DOWNLOADED", aRequest, null);
            return;
        }
        File aPart = new File(aFile.getPath() + ".part");
        HttpURLConnection aConnection = null;
        try {
            send("DOWNLOADING", aRequest, null);
            aConnection = (HttpURLConnection) new URL(aUri).openConnection();
            String aAccept = aRequest.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (aAccept != null) {
                aConnection.setRequestProperty("Accept", aAccept);
            }
            int aCode = aConnection.getResponseCode();
            if (aCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_error_http, aCode, aConnection.getResponseMessage()));
            }
            String aType = aConnection.getContentType();
            ArrayList<String> aRejected = aRequest.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // The media type is cut before any parameters and lowercased, e.g. "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so the rejected list must hold lowercase types.
            if ((aType != null) && (aRejected != null) && aRejected.contains(aType.split(";")[0].trim().toLowerCase())) {
                throw new IOException(getString(R.string.download_error_type, aType));
            }
            // This is -1 when the server sends no length; progress then reports the bytes received
            // so far as the total.
            long aTotal = aConnection.getContentLengthLong();
            // aLastReport starts at 0, so the first chunk always produces a PROGRESS broadcast.
            long aDone = 0, aLastReport = 0;
            byte[] aBuffer = new byte[16384];
            try (InputStream aIn = aConnection.getInputStream(); OutputStream aOut = new FileOutputStream(aPart)) {
                int aCount;
                while ((aCount = aIn.read(aBuffer)) > 0) {
                    if (isCancelled(aUri)) {
                        // The stream is closed before the delete so the partial file is no longer
                        // held open; the later close by try-with-resources does nothing on a
                        // closed stream.
                        aOut.close();
                        aPart.delete();
                        send("CANCELLED", aRequest, null);
                        return;
                    }
                    aOut.write(aBuffer, 0, aCount);
                    aDone += aCount;
                    // Progress is told at most twice a second.
                    if (System.currentTimeMillis() - aLastReport >= 500) {
                        aLastReport = System.currentTimeMillis();
                        send("PROGRESS", aRequest, new Intent().putExtra(EXTRA_PROGRESS_BYTES, aDone)
                                .putExtra(EXTRA_TOTAL_BYTES, aTotal > 0 ? aTotal : aDone));
                    }
                }
            }
            // Only the complete file takes the target name, which is what the existence check
            // above relies on.
            if (!aPart.renameTo(aFile)) {
                throw new IOException(aFile.getPath());
            }
            send("DOWNLOADED", aRequest, null);
        } catch (IOException | RuntimeException e) {
            // Any failure, including a failed rename, discards the partial file and reports the
            // exception's message, or its text when it has no message.
            aPart.delete();
            send("ERROR", aRequest, new Intent().putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (aConnection != null) {
                aConnection.disconnect();
            }
        }
    }
}
