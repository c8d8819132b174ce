/*
 * Keeps one current AudioCacheMap of audio items, keyed by remote URI, for the cache file named in
 * currentFileName, and runs every long task through other services started by intent. Those are
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and their replies come
 * back as local broadcasts to four inner receivers. The receivers update the map and re-announce
 * the results as this service's own ACTION_* broadcasts. The static audioCacheMaps registry passes
 * maps between components by cache file name. pendingDownloads and activeDownloadCount decide when
 * the foreground notification ends and a save is attempted, and lastChangeTime against
 * lastSaveTime decides whether a save is needed. onCreate must run first: it sets
 * localBroadcastManager, the notification channel and the static directory and network context
 * that downloads rely on.
 */
package com.telretra.amharicaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ServiceHandle {
    /**
     * Name of the private SharedPreferences file that holds the per-file "notfound_" flags;
     * markNotFound and isNotFound both use it, so the two must stay in step.
     */
    private static final String NOTFOUND_TAG = "AudioCacheService";
    /**
     * currentFileName names the cache file that currentCache belongs to and is "" until a cache is
     * selected. loadingFileName and savingFileName name the load and the save in flight; each
     * guards against a second request for the same name and filters loader and saver replies.
     * queuedFileName names a load to start once a save finishes. The loading and saving names are
     * null until onCreate sets them to "".
     */
    private String currentFileName = "", loadingFileName, savingFileName, queuedFileName = "";
    /**
     * Keys of downloads this service counts as its own. The set is created lazily and set back to
     * null whenever it empties, so every reader goes through isPending or a null check.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock millisecond stamps compared by isChanged. lastChangeTime moves on every status
     * change, merge or load; lastSaveTime moves only when a save is confirmed.
     */
    private long lastSaveTime, lastChangeTime;
    /** When the save in savingFileName started: changes after it are not in that file. */
    private long saveStartTime;
    /**
     * Number of downloads holding the service in the foreground. It rises in
     * startForegroundNotification and falls on terminal events for counted keys, and it is clamped
     * at zero, where the notification is removed and a save is tried.
     */
    private int activeDownloadCount;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate; every broadcast in and out of this service goes through it, so they stay
     * inside the app process and are delivered on the main thread.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener statusListener;
    /**
     * Given to every map this service creates or adopts, so that file deletions the map performs
     * are reported as ACTION_DELETED, or as ACTION_ERROR with the path when a delete fails.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created as the object is built so currentCache is never null before onCreate; onCreate
     * replaces it only if it is null or the EMPTY sentinel.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), mapListener);
    /**
     * Attached to each map that becomes current. Every item status change stamps lastChangeTime,
     * so the next saveIfChanged writes the map. It then broadcasts ACTION_STATUS_CHANGE with the
     * state name and key, and forwards the change to a listener set through setStatusListener.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState aStatus) {
            lastChangeTime = System.currentTimeMillis();
            localBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS_CHANGE)
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(EXTRA_STATUS, aStatus.name()).putExtra(EXTRA_FILE, key));
            if (statusListener != null) {
                statusListener.onStatusChanged(key, aStatus);
            }
        }
    };

    /**
     * Capacity argument passed to every AudioCacheMap constructed here, so all maps made by this
     * service share the same value.
     */
    static int getCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification aNotification) {
        // The count rises for every download that startDownload starts, and it falls only on
        // terminal events for counted keys.
        activeDownloadCount++;
        // Every call reposts under the same notification id, so concurrent downloads share one
        // notification, and PROGRESS updates under that id replace its content.
        startForeground(R.id.audio_download_notification, aNotification);
    }

    /**
     * Records that a cache file was merged away or reported missing during a merge, so
     * loadAndMerge will not try it again. Null or empty names are ignored, and apply writes the
     * flag asynchronously.
     */
    private static void markNotFound(Context aContext, String aFileName) {
        if ((aFileName != null) && (aFileName.length() > 0)) {
            SharedPreferences aPrefs = aContext.getSharedPreferences(NOTFOUND_TAG, Context.MODE_PRIVATE);
            if (aPrefs != null) {
                SharedPreferences.Editor aEditor = aPrefs.edit();
                if (aEditor != null) {
                    aEditor.putBoolean("notfound_" + aFileName, true);
                    aEditor.apply();
                }
            }
        }
    }

    /**
     * Returns false for null or empty names and for any name never passed to markNotFound.
     */
    private static boolean isNotFound(Context aContext, String aFileName) {
        boolean aRes = false;
        if ((aFileName != null) && (aFileName.length() > 0)) {
            SharedPreferences aPrefs = aContext.getSharedPreferences(NOTFOUND_TAG, Context.MODE_PRIVATE);
            if (aPrefs != null) {
                aRes = aPrefs.getBoolean("notfound_" + aFileName, false);
            }
        }
        return aRes;
    }

    /**
     * Looks up a map in the static registry by cache file name. It returns null for a null or
     * empty name, before any map has been registered, and for names with no entry.
     */
    public static AudioCacheMap getCache(String aFileName) {
        AudioCacheMap aRes = null;
        if ((aFileName != null) && (aFileName.length() > 0) && (audioCacheMaps != null)) {
            aRes = audioCacheMaps.get(aFileName);
        }
        return aRes;
    }

    /**
     * Adds, replaces or removes the registry entry for a cache file name: a null map removes the
     * entry. The ConcurrentHashMap is created on the first call with a usable name, and calls with
     * a null or empty name change nothing.
     */
    public static void registerCache(String aFileName, AudioCacheMap aCache) {
        if ((aFileName != null) && (aFileName.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (aCache != null)
                    audioCacheMaps.put(aFileName, aCache);
                else
                    audioCacheMaps.remove(aFileName);
            }
        }
    }

    /**
     * With a live service instance, the save check runs at once. Otherwise the service is started
     * with SAVE_CACHE and ONLY_IF_CHANGED, so onStartCommand saves the current file only if
     * isChanged is true.
     */
    static void startSave(Context aParent, AudioCacheService aService) {
        if (aService != null)
            aService.saveIfChanged();
        else {
            Intent aIntent = new Intent(ACTION_SAVE_CACHE, null, aParent.getApplicationContext(), AudioCacheService.class);
            aIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            aParent.startService(aIntent);
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or that same name is already being
     * saved. The saver intent carries only the file name, so the map is registered first to make
     * getCache(aFileName) return it.
     */
    private void startSaver(String aFileName, AudioCacheMap aCache) {
        if ((aFileName != null) && (aFileName.length() > 0) && (aCache != null) && (!aFileName.equals(savingFileName))) {
            Intent aIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(aFileName, aCache);
            aIntent.putExtra(EXTRA_FILENAME, aFileName);
            savingFileName = aFileName;
            // The start time, not the confirmation time, becomes lastSaveTime on SAVED. For
            // example, with a change at 100, a save started at 200, another change at 250 and
            // SAVED at 300, lastSaveTime is 200, and 250 > 200 keeps isChanged true for the next
            // save.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and later and plain startService
            // before that.
            ContextCompat.startForegroundService(AudioCacheService.this, aIntent);
        }
    }

    /**
     * Writes the current map under currentFileName only when a change is newer than the last
     * confirmed save. An empty currentFileName makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Unlike saveIfChanged, this does not check isChanged: it registers the current map under its
     * name and starts a save, unless that name is already being saved.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    /**
     * Makes the map for aFileName current and sets currentFileName. When aSave is true, the data
     * gathered in the old current map is kept, either as the new map or by merging it into the
     * registered one.
     */
    private void switchCache(String aFileName, boolean aSave) {
        AudioCacheMap aCandidate = getCache(aFileName);
        // With no registered map, an empty map becomes current right away (with aSave, the one
        // holding what was gathered) and the loader is started. The loaded contents arrive later
        // through the LOADED broadcast, which calls this method again with aSave true.
        if (aCandidate == null) {
            if (!aSave || currentCache == null)
                currentCache = new AudioCacheMap(getCacheSize(), mapListener);
            currentCache.statusListener = cacheListener;
            registerCache(aFileName, currentCache);
            loadCache(aFileName);
        } else {
            // A registered map may carry no listeners or older ones, for example after onDestroy
            // cleared them, so this service's listeners are attached before the map is adopted.
            aCandidate.deleteListener = mapListener;
            aCandidate.statusListener = cacheListener;
            // The candidate's merge is given the old current map only when the two are different
            // objects. If the registry still holds the map registered in the branch above,
            // candidate and current are the same object and nothing is merged.
            if (aSave && currentCache != null && aCandidate != currentCache) {
                aCandidate.merge(currentCache);
            }
            currentCache = aCandidate;
        }
        // Set after loadCache has been called, which does not matter because the LOADED reply
        // arrives later as a broadcast and is then checked against this name.
        currentFileName = aFileName;
    }

    /**
     * Handles the saver's replies. Only a reply for the name in savingFileName is acted on, which
     * clears savingFileName so the next save of that name can start, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String aAction = aIntent.getAction();
            if ("com.telretra.amharicaudiobible.AudioCacheSaver.broadcast.SAVED".equals(aAction)) {
                String aFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                if (aFileName != null) {
                    if (aFileName.equals(AudioCacheService.this.savingFileName)) {
                        // See saveStartTime: changes made while the file was being written stay
                        // newer than lastSaveTime.
                        lastSaveTime = saveStartTime;
                        localBroadcastManager.sendBroadcast(new Intent(AudioCacheService.ACTION_SAVED)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(AudioCacheService.EXTRA_FILENAME, aFileName));
                        savingFileName = "";
                        // The queued load waits until the save ends, so it cannot read a file
                        // while that file is being written.
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.telretra.amharicaudiobible.AudioCacheSaver.broadcast.CANCELLED".equals(aAction)) {
                String aFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                // A cancelled save leaves lastSaveTime as it was, so isChanged stays true and a
                // later saveIfChanged tries again.
                if (aFileName != null && aFileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastCancelled(aFileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.telretra.amharicaudiobible.AudioCacheSaver.broadcast.ERROR".equals(aAction)) {
                String aFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                // As with a cancel, a failed save keeps the map marked changed; listeners get only
                // the generic ACTION_ERROR with an empty file extra.
                if (aFileName != null && aFileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Announces a removed local file with its remote key and local path; it is used both for a
     * map's own deletions and for deleteCache.
     */
    final void broadcastDeleted(String aRemoteUri, String aLocalFilePath) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(ACTION_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, aRemoteUri)
                .putExtra(EXTRA_TO_PATH, aLocalFilePath));
    }

    /**
     * Both values are wall-clock milliseconds. Equal values count as unchanged, and lastSaveTime
     * is only set, to the time that save started, when the saver confirms the file in
     * savingFileName.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Handles the loader's replies. A load with MERGE_AND_DELETE folds another cache file into the
     * current one. A plain load is accepted only for the cache now selected, so a reply for a
     * cache switched away from is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String aAction = aIntent.getAction();
            if ("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.LOADED".equals(aAction)) {
                String aFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                if ((aFileName != null) && (aFileName.length() > 0)) {
                    // see if we want to merge and delete this file instead:
                    if (aIntent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // The name check is repeated inside this branch; a merge-and-delete of the
                        // file that is already current is skipped.
                        if ((aFileName != null) && (aFileName.length() > 0) && (!aFileName.equals(currentFileName))) {
                            final AudioCacheMap aCandidate = AudioCacheService.getCache(aFileName);
                            if (aCandidate != null) {
                                aCandidate.deleteListener = mapListener;
                                aCandidate.statusListener = cacheListener;
                                // The current map's data is merged into the map loaded for
                                // aFileName, and that loaded map then becomes current.
                                if ((aCandidate != currentCache) && (currentCache != null)) {
                                    aCandidate.merge(currentCache);
                                }
                                currentCache = aCandidate;
                                // The merged map is registered under the current file name, so the
                                // next save writes it there.
                                AudioCacheService.registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The merged file is deleted in the background,
                                // and the result is not awaited.
                                File aOrigFile = getFileStreamPath(aFileName);
                                String aOrigPath = aOrigFile.getAbsolutePath();
                                if (aOrigFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public final void onComplete(boolean aDeleted) {
                                            // the result of deleting the merged file is not used
                                        }
                                    }).execute(aOrigPath);
                                }
                                // Marking the file as not found, and removing its registry entry
                                // below, keeps loadAndMerge from loading it again.
                                AudioCacheService.markNotFound(AudioCacheService.this, aFileName);
                                if ((aFileName != null) && (aFileName.length() > 0) && (audioCacheMaps != null)) {
                                    audioCacheMaps.remove(aFileName);
                                }
                                // The merged data exists only in memory, so the change stamp is
                                // moved forward to make the next saveIfChanged write it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(aFileName);
                            }
                        }
                    } else if (aFileName.equals(currentFileName)) {
                        // its our intended target
                        switchCache(aFileName, true);
                        if (aFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The newly adopted map counts as changed, so it is written back on the
                        // next save even if loading brought nothing new.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(aFileName);
                        // Only this branch clears loadingFileName on success; the merge branch
                        // never set it.
                        loadingFileName = "";
                    }
                }
            } else if ("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.CANCELLED".equals(aAction)) {
                String aFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                // Cancels are matched against loadingFileName, so a cancelled merge load, which
                // never set that name, is ignored.
                if ((aFileName != null) && (aFileName.equals(loadingFileName))) {
                    broadcastCancelled(aFileName);
                    loadingFileName = "";
                }
            } else if ("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(aAction)) {
                String aFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                // see if we need to merge and delete this file instead:
                if (aIntent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // A missing merge source is marked so loadAndMerge will not ask for it again;
                    // no error is broadcast for it.
                    AudioCacheService.markNotFound(AudioCacheService.this, aFileName);
                } else if ((aFileName != null) && (aFileName.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.ERROR".equals(aAction)) {
                String aFileName = aIntent.getStringExtra(EXTRA_FILENAME);
                // see if we need to merge and delete this file instead:
                if (!aIntent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if ((aFileName != null) && (aFileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * One builder is kept, so each PROGRESS update and each new download reuses the same title,
     * icon and channel. It posts on CHANNEL_ID, the channel onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Handles FileDownloader broadcasts. aFileName is the cache file the download was started for,
     * which startDownload sends as currentFileName. An event is used when it belongs to the
     * current cache file or when the current map already contains the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String aAction = aIntent.getAction();
            // get and verify file name
            String aFileName = aIntent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // A download started before a cache switch carries the old name, so it only counts as
            // current if the key is also in the new map.
            boolean aIsCurrent = ((aFileName != null) && (aFileName.equals(currentFileName)));
            if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.DOWNLOADING".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_FROM_URI);
                if ((aKey != null) && (aKey.length() > 0) && // make sure this is our intended target
                        (aIsCurrent || currentCache.contains(aKey))) {
                    String aLocalFilePath = aIntent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setStatus(aKey, CacheItem.CacheState.DOWNLOADING);
                    // The key is marked pending here without touching activeDownloadCount. A
                    // download another component started therefore becomes countable by isPending
                    // when it ends.
                    addPendingDownload(aKey);
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction(ACTION_DOWNLOADING)
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra(EXTRA_FROM_URI, aKey)
                            .putExtra(EXTRA_TO_PATH, aLocalFilePath));
                }
            }
            if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.DOWNLOADED".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_FROM_URI);
                if ((aKey != null) && (aKey.length() > 0)) {
                    if (aIsCurrent || currentCache.contains(aKey)) {
                        String aLocalFilePath = aIntent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag and the DOWNLOADED state are set separately on the
                        // map; the state change reaches listeners through cacheListener.
                        currentCache.setDownloaded(aKey, true);
                        currentCache.setStatus(aKey, CacheItem.CacheState.DOWNLOADED);
                        // see if the intent extra is set to start the player
                        if (aIntent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            // The downloader hands the autoplay PendingIntent back in its
                            // broadcast; if it has been cancelled, autoplay is skipped without an
                            // error.
                            PendingIntent aPendingIntent = aIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (aPendingIntent != null) {
                                try {
                                    aPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ;
                                }
                            }
                        }
                        // Checked before the key leaves pendingDownloads, because after the remove
                        // isPending would always be false and the count would never fall for
                        // non-current keys.
                        boolean aAdjustCount = aIsCurrent || isPending(aKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(aKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(aKey, aLocalFilePath);
                        if (aAdjustCount) {
                            activeDownloadCount--;
                            // When the last counted download ends, the map is saved if changed and
                            // stopForeground(true) removes the notification. A count below zero is
                            // reset to zero.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above ran. A key from another cache file that the
                    // current map also contains updates the current map here and is also recorded
                    // in its own cache file by the updater.
                    if (!aIsCurrent) {
                        // start updater to store item in non-current cache
                        String aLocalFilePath = aIntent.getStringExtra(EXTRA_TO_PATH);
                        if ((aFileName != null) && (!aFileName.isEmpty()) &&
                                (aKey != null) && (!aKey.isEmpty()) &&
                                (aLocalFilePath != null) && (!aLocalFilePath.isEmpty())) {
                            Intent aUpdaterIntent = new Intent("com.telretra.amharicaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (aIntent != null) {
                                // The downloader's extras, including any autoplay flag and intent,
                                // are copied first, so the updater's SAVED broadcast can carry
                                // them back to AudioCacheUpdaterReceiver.
                                aUpdaterIntent.putExtras(aIntent.getExtras());
                            }
                            aUpdaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, aFileName);
                            aUpdaterIntent.putExtra(AudioCacheService.EXTRA_KEY, aKey);
                            aUpdaterIntent.putExtra(AudioCacheService.EXTRA_PATH, aLocalFilePath);
                            // A non-current download that is still pending keeps its count until
                            // the updater replies, for example when the cache was switched after
                            // the download started.
                            ContextCompat.startForegroundService(AudioCacheService.this, aUpdaterIntent);
                        }
                    }
                }
            } else if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.PROGRESS".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_FROM_URI);
                if ((aKey != null) && (aKey.length() > 0) &&
                        // make sure this is our intended target
                        (aIsCurrent || currentCache.contains(aKey))) {
                    // Both values default to 0 when the downloader leaves them out.
                    long aProgressBytes = aIntent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0);
                    long aTotalBytes = aIntent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0);
                    String aPath = aIntent.getStringExtra(EXTRA_TO_PATH);
                    String aFilename = "";
                    if (aPath != null) {
                        // get the file name from the local path:
                        aFilename = aPath;
                        // Keeps only the last path segment for the notification text:
                        // "/data/audio_cache/a.mp3" gives "a.mp3". A backslash is tried only when
                        // no slash is found, and a path with neither is shown whole.
                        int idx = aFilename.lastIndexOf('/');
                        if (idx < 0) {
                            idx = aFilename.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            aFilename = aFilename.substring(idx + 1);
                        }
                    }
                    // The long byte counts are cast to int because setProgress takes ints; the bar
                    // is never indeterminate.
                    Notification aNotification = getNotificationBuilder()
                            .setContentText(aFilename)
                            .setProgress((int) aTotalBytes, (int) aProgressBytes, false)
                            .build();
                    // Posted under the foreground notification's id, so this updates that
                    // notification rather than adding another one.
                    notificationManager.notify(R.id.audio_download_notification, aNotification);
                }
            } else if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.CANCELLED".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_FROM_URI);
                if ((aKey != null) && (aKey.length() > 0) &&
                        // make sure this is our intended target
                        (aIsCurrent || currentCache.contains(aKey))) {
                    // The state is set for every matching key, but the count falls only for
                    // downloads this service counts.
                    currentCache.setStatus(aKey, CacheItem.CacheState.CANCELLED);
                    // if we were the ones that started it or the item was started by the current
                    if (aIsCurrent || isPending(aKey)) {
                        // Same release order as for DOWNLOADED: drop the key, lower the count, and
                        // at zero save and leave the foreground.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(aKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.ERROR".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_FROM_URI);
                if ((aKey != null) && (aKey.length() > 0) &&
                        // make sure this is our intended target
                        (aIsCurrent || currentCache.contains(aKey))) {
                    // The ERROR state is stored before any broadcast, so listeners that query the
                    // map see it.
                    currentCache.setStatus(aKey, CacheItem.CacheState.ERROR);
                    // A downloader message goes out with the key. Without one, the generic
                    // ACTION_ERROR with an empty file extra is sent.
                    String aErrorMessage = aIntent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((aErrorMessage != null) && (aErrorMessage.length() > 0)) {
                        broadcastErrorMessage(aKey, aErrorMessage);
                    } else {
                        broadcastError();
                    }
                    // if we were the ones that started it or the item was started by the current
                    if (aIsCurrent || isPending(aKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(aKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater about downloads recorded in a non-current cache file.
     * Only keys still pending lower activeDownloadCount, since DOWNLOADED already released keys
     * that were current or pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
            String aAction = aIntent.getAction();
            if ("com.telretra.amharicaudiobible.AudioCacheUpdater.broadcast.SAVED".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_KEY);
                if ((aKey != null) && (aKey.length() > 0)) {
                    String aLocalFilePath = aIntent.getStringExtra(EXTRA_PATH);
                    // see if the intent extra is set to start the player
                    if (aIntent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent aPendingIntent = aIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (aPendingIntent != null) {
                            try {
                                aPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }
                    // Only pending keys adjust the foreground count. A key the current map knows was
                    // announced already when the downloader reported it.
                    if (isPending(aKey)) {
                        // A pending key reaches here when the current map lacked it at DOWNLOADED
                        // time, so this is where its download is first announced and its count
                        // released.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(aKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Keys that are neither pending nor in the current map are still announced
                        // once here; keys in the current map were announced when the downloader
                        // reported them.
                        broadcastDownloaded(aKey, aLocalFilePath);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (!currentCache.contains(aKey))
                        broadcastDownloaded(aKey, aLocalFilePath);
                }
            } else if ("com.telretra.amharicaudiobible.AudioCacheUpdater.broadcast.CANCELLED".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_KEY);
                // Cancel and error from the updater only release the count of pending keys;
                // nothing is broadcast for them.
                if ((aKey != null) && (aKey.length() > 0) &&
                        isPending(aKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(aKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.telretra.amharicaudiobible.AudioCacheUpdater.broadcast.ERROR".equals(aAction)) {
                String aKey = aIntent.getStringExtra(EXTRA_KEY);
                // Same release as for a cancelled update; a key not pending here was already
                // released when the downloader reported it.
                if ((aKey != null) && (aKey.length() > 0) &&
                        isPending(aKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(aKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Always saves currentCache, whatever name is given, so a SAVE_CACHE with another file name
     * writes the current map under that name.
     */
    private void saveFile(String aFileName) {
        startSaver(aFileName, currentCache);
    }

    /**
     * Sent by startDownload instead of starting a download when the item's file is already on
     * disk.
     */
    private void broadcastAlreadyInCache(String aRemoteUri, String aLocalFilePath) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(ACTION_ALREADY_IN_CACHE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, aRemoteUri)
                .putExtra(EXTRA_TO_PATH, aLocalFilePath));
    }

    /**
     * Listeners get the cache file name that was loaded or merged; for a merge it is the merged
     * file's name, not currentFileName.
     */
    final void broadcastLoaded(String aFileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(ACTION_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, aFileName));
    }

    final void broadcastDownloaded(String aRemoteUri, String aLocalFilePath) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(ACTION_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, aRemoteUri)
                .putExtra(EXTRA_TO_PATH, aLocalFilePath));
    }

    /**
     * Used for both loader and saver cancels and carries only the cache file name.
     */
    final void broadcastCancelled(String aFileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(ACTION_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, aFileName));
    }

    /**
     * The generic error always carries an empty EXTRA_FILE, so listeners cannot tell which item
     * failed.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILE, ""));
    }

    /**
     * Here EXTRA_FILE holds whatever name is passed: a cache key from downloads and deletions.
     */
    final void broadcastErrorMessage(String aFileName, String aErrorMessage) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction(ACTION_ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_ERROR_MESSAGE, aErrorMessage)
                .putExtra(EXTRA_FILE, aFileName));
    }

    @Override
    public final int getProgress(String aKey) {
        // -1 means no current map, as after onDestroy; other values come from the map.
        return (currentCache != null ? currentCache.getProgress(aKey) : -1);
    }

    /**
     * Calls with no current map are ignored, as they are in setItemProgress and setStatus.
     */
    public final void setProgress(String aKey, int aPosition) {
        if ((currentCache != null))
            currentCache.setProgress(aKey, aPosition);
    }

    public final void setItemProgress(String aKey, int aPosition, CacheItem.CacheState aStatus) {
        if ((currentCache != null))
            currentCache.setProgress(aKey, aPosition, aStatus);
    }

    @Override
    public final void setStatusListener(StatusListener aListener) {
        // Only one external listener is held; a new call replaces the previous one, and null stops
        // forwarding.
        statusListener = aListener;
    }

    public final void setStatus(String aKey, CacheItem.CacheState aStatus) {
        if ((currentCache != null))
            currentCache.setStatus(aKey, aStatus);
    }

    /**
     * Starts a download without overwrite and without an autoplay PendingIntent, so only the flag
     * travels to the downloader.
     */
    public final boolean download(String aKey, boolean aAutoplay) {
        return startDownload(aKey, false, aAutoplay, null);
    }

    /**
     * The set is created on first use because it is set to null whenever it empties.
     */
    private void addPendingDownload(String aKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(aKey);
    }

    /**
     * Returns true when the item is already being fetched, is already on disk, or a new download
     * was started. It returns false when there is no current map, the key is empty, or the network
     * is unavailable and the file is not on disk.
     */
    public final boolean startDownload(String aKey, boolean aOverwrite, boolean aAutoplay, PendingIntent aAutoplayIntent) {
        // We want to do the following:
        //  - if we are downloading this item already, say we have it
        //  - if the current cache has the item and its file exists, return already in cache
        //  - otherwise start downloading

        // see if we started this download already
        if (isPending(aKey)) {
            // A pending key returns true without a second request or a second increment of the
            // foreground count.
            return (true);
        }

        if ((currentCache != null) && (aKey != null) && (aKey.length() > 0)) {
            // see if the cache contains this key
            if (!aOverwrite && currentCache.isDownloaded(aKey)) {
                // we should have a filepath since we have it in the cache
                String aLocalFilePath = currentCache.getFilePath(aKey);
                final File aFile = new File(aLocalFilePath);
                // The map can say downloaded while the file is gone; then the code falls through
                // and downloads it again.
                if (aFile.exists()) {
                    // update the cache and return
                    currentCache.setStatus(aKey, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(aKey, aLocalFilePath);
                    return (true);
                }
            }
            // so either we don't have it, its file is missing or we are overwriting it
            if (NetworkState.isAvailable()) {
                // QUEUED is set before the request is sent, so cancelDownload can already cancel
                // it.
                currentCache.setStatus(aKey, CacheItem.CacheState.QUEUED);
                // make sure the directory exists
                File aDir = new File(currentCache.getDirectory());
                // The map's directory is created because the downloader is given a full target
                // path inside it.
                aDir.mkdirs();
                // get the local file path and set in cache item
                String aFilePath = currentCache.makeFilePath(aKey);
                currentCache.setFilePath(aKey, aFilePath);
                Intent aIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                aIntent.putExtra(EXTRA_FROM_URI, aKey);
                aIntent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(aKey));
                aIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                aIntent.putExtra(EXTRA_AUTOPLAY, aAutoplay);
                // The current file name goes with the request so the downloader's broadcasts can
                // be matched back to this cache; see aIsCurrent.
                aIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                aIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (aAutoplayIntent != null) {
                    aIntent.putExtra(EXTRA_AUTOPLAY_INTENT, aAutoplayIntent);
                }
                aIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> aMimeTypes = new ArrayList<>();
                aMimeTypes.add("text/html");
                // The downloader is told to reject text/html responses so an HTML page is not
                // saved as audio.
                aIntent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, aMimeTypes);
                // The service enters the foreground only for a download that starts, since only
                // its end brings the count down again.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // The foreground notification is posted before startService, and the key is made
                // pending only after the request has gone out.
                startService(aIntent);
                addPendingDownload(aKey);
                return (true);
            }
        }
        // if we don't have it return false
        return (false);
    }

    /**
     * Ignores null or empty names and a name that is already loading. The loaded map comes back
     * through the LOADED broadcast, not as a return value.
     */
    final void loadCache(String aFileName) {
        // clear the queued file name if this is the request
        if ((aFileName != null) && (aFileName.length() > 0) && (!aFileName.equals(loadingFileName))) {
            Intent aIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            aIntent.putExtra(EXTRA_FILENAME, aFileName);
            // Recorded so the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies can be matched
            // to this request.
            loadingFileName = aFileName;
            startService(aIntent);
            if (aFileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Without a current map, CacheItem.empty() is returned, so callers get an item rather than
     * null.
     */
    public final CacheItem getCacheItem(String aKey) {
        return currentCache != null ? currentCache.getItem(aKey) : CacheItem.empty();
    }

    public final boolean isLoaded(String aKey) {
        return (currentCache != null) && currentCache.contains(aKey);
    }

    public final boolean isReady(String aKey) {
        return (currentCache != null) && currentCache.isDownloaded(aKey);
    }

    @Override
    public final CacheItem.CacheState getStatus(String aKey) {
        return currentCache != null ? currentCache.getStatus(aKey) : CacheItem.CacheState.NONE;
    }

    public final String getFilePath(String aKey) {
        return (currentCache != null ? currentCache.getFilePath(aKey) : "");
    }

    public final String getCacheDirectory() {
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    public final String getFileName(String aKey) {
        return (currentCache != null ? currentCache.getFileName(aKey) : "");
    }

    /**
     * aFileName must not be null, since its length is read first. Selecting the current name does
     * nothing.
     */
    public final void selectCache(String aFileName) {
        if (aFileName.length() > 0) {
            if (currentCache != null) {
                if (aFileName.equals(currentFileName)) {
                    return;
                }
                // With a named current cache, it is saved under its own name before switching, and
                // the new cache starts without the old data.
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    saveCurrent();
                } else {
                    // Data gathered before any cache was selected has no file of its own, so it is
                    // carried into the new cache.
                    switchCache(aFileName, true);
                    return;
                }
            }
            // Also reached when there is no current map at all; the new map does not receive a
            // merge.
            switchCache(aFileName, false);
        }
    }

    /**
     * Asks the loader to read another cache file for merging into the current one and then
     * deleting it; the result is handled in AudioCacheLoaderReceiver's MERGE_AND_DELETE branch.
     */
    public final void loadAndMerge(String aFileName) {
        // Files once marked not found, and the current file itself, are skipped. aFileName must
        // not be null.
        if (aFileName.length() > 0 && !isNotFound(AudioCacheService.this, aFileName) && !aFileName.equals(currentFileName)) {
            Intent aIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            aIntent.putExtra(EXTRA_FILENAME, aFileName);
            aIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(aIntent);
        }
    }

    /**
     * A null key or an absent set counts as not pending.
     */
    final boolean isPending(String aKey) {
        return ((pendingDownloads != null) && (aKey != null) && (pendingDownloads.contains(aKey)));
    }

    /**
     * Sends a cancel only for items the current map shows as QUEUED or DOWNLOADING. The result
     * arrives as the downloader's CANCELLED broadcast, which updates the state and the count.
     */
    public final void cancelDownload(String aKey) {
        // check for valid parameter
        if ((currentCache != null) && (aKey != null) && (aKey.length() > 0)) {
            // see if the cache contains this key
            CacheItem.CacheState aStatus = currentCache.getStatus(aKey);
            if ((aStatus == CacheItem.CacheState.QUEUED) ||
                    (aStatus == CacheItem.CacheState.DOWNLOADING)) {
                Intent aIntent = new Intent(FileDownloader.ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                aIntent.putExtra(EXTRA_FROM_URI, aKey);
                aIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                aIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                // The current cache file name is sent with the cancel, as with the original
                // request, so the downloader can match it.
                startService(aIntent);
            }
        }
    }

    /**
     * Returns true for any key the current map shows as downloaded, even before the background
     * delete finishes. The outcome is reported later by ACTION_DELETED or an error with the path.
     */
    public final boolean deleteCache(final String aKey) {
        // We want to do the following:
        //  - if the current cache has the item, delete its file if it is there
        //    and mark the item as no longer downloaded
        //  - otherwise return false

        // check for valid parameter
        if ((currentCache != null) && (aKey != null) && (aKey.length() > 0) &&
                currentCache.isDownloaded(aKey)) {
            // we should have a filepath since we have it in the cache
            final String aFilePath = currentCache.getFilePath(aKey);
            // An empty stored path leaves the item untouched but still returns true.
            if ((aFilePath != null) && (aFilePath.length() > 0)) {
                final File aFile = new File(aFilePath);
                if (aFile.exists()) {
                    // delete the file
                    new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public final void onComplete(boolean aDeleted) {
                            if (aDeleted) {
                                // The listener reads currentCache when the delete completes, not
                                // when it was requested.
                                currentCache.setDownloaded(aKey, false);
                                currentCache.setStatus(aKey, CacheItem.CacheState.READY);
                                broadcastDeleted(aKey, aFilePath);
                            } else {
                                broadcastErrorMessage(aKey, getString(R.string.unable_to_delete_file, aFilePath));
                            }
                        }
                    }).execute(aFilePath);
                } else {
                    // update the cache and return
                    currentCache.setDownloaded(aKey, false);
                    // A file that is already missing is treated as deleted, but no ACTION_DELETED
                    // is broadcast for it.
                    currentCache.setStatus(aKey, CacheItem.CacheState.READY);
                    // no need for broadcastDeleted since it isn't there anyway
                }
            }
            return (true);
        }
        // if we don't have it return false
        return (false);
    }

    /**
     * Pinning sets the same downloaded flag that downloads and deletions use.
     */
    public final void setPinned(String aKey, boolean aPinned) {
        if (currentCache != null) {
            currentCache.setDownloaded(aKey, aPinned);
        }
    }

    @Override
    public IBinder onBind(Intent aIntent) {
        // Each bind returns a new binder around this instance.
        return (new ServiceBinder<>(this));
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        // see what action we need to process
        String aAction = aIntent.getAction();
        // aIntent and its action must not be null here. START and SET_ITEM only make sure the
        // service is running.
        if (aAction.equals(ACTION_START)) {
            // nothing to do
        } else if (aAction.equals(ACTION_SAVE_CACHE)) {
            String aFileName = aIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // see if we need to use the current as a default
            if (((aFileName == null) || (aFileName.length() == 0)) &&
                    ((currentFileName != null) && (currentFileName.length() > 0))) {
                aFileName = currentFileName;
            }
            // see if we need to check the changed flag:
            if (!aIntent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
                // A save is forced unless ONLY_IF_CHANGED is set; with the flag, it runs only when
                // isChanged is true. Without a name and with no current name, saveFile's
                // startSaver ignores the empty name.
                saveFile(aFileName);
            }
        } else if (aAction.equals(ACTION_LOAD_CACHE)) {
            String aFileName = aIntent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // see if we need to use the current as a default
            if (((aFileName == null) || (aFileName.length() == 0)) &&
                    ((currentFileName != null) && (currentFileName.length() > 0))) {
                aFileName = currentFileName;
            }
            loadCache(aFileName);
        } else if (aAction.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (aAction.equals(ACTION_DOWNLOAD)) {
            // Started-service downloads may overwrite and carry an autoplay PendingIntent, unlike
            // download().
            startDownload(aIntent.getStringExtra(EXTRA_FROM_URI),
                    aIntent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    aIntent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    aIntent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        } else if (aAction.equals(ACTION_DELETE)) {
            deleteCache(aIntent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent aIntent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return (true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These must be set before any receiver or download runs; every broadcast and notification
        // call uses them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The static network check and the map directory are set here, so both rely on the service
        // having been created.
        NetworkState.context = getApplicationContext();
        // getExternalFilesDir(null) is the app's directory on shared storage, and all maps store
        // audio under its "audio_cache" folder.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, for
            // the quiet download progress notification.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY sentinel is replaced by a real map, so later writes go to a map this service
        // owns.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getCacheSize(), mapListener);
        }
        currentCache.statusListener = cacheListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter aLocalFilter = new IntentFilter("com.telretra.amharicaudiobible.FileDownloader.broadcast.DOWNLOADED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.FileDownloader.broadcast.DOWNLOADING");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.FileDownloader.broadcast.PROGRESS");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.FileDownloader.broadcast.CANCELLED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.FileDownloader.broadcast.ERROR");
            aLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                // Register to receive local broadcasts.
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, aLocalFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter aLocalFilter = new IntentFilter("com.telretra.amharicaudiobible.AudioCacheSaver.broadcast.SAVED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.AudioCacheSaver.broadcast.CANCELLED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.AudioCacheSaver.broadcast.ERROR");
            aLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register to receive local broadcasts.
                localBroadcastManager.registerReceiver(saverReceiver, aLocalFilter);
                // Starts with no save in flight, so the first save of any name is not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter aLocalFilter = new IntentFilter("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.LOADED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.CANCELLED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.AudioCacheLoader.broadcast.ERROR");
            aLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register to receive local broadcasts.
                localBroadcastManager.registerReceiver(loaderReceiver, aLocalFilter);
                // Starts with no load in flight, so loader replies cannot match a stale name.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter aLocalFilter = new IntentFilter("com.telretra.amharicaudiobible.AudioCacheUpdater.broadcast.SAVED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.AudioCacheUpdater.broadcast.CANCELLED");
            aLocalFilter.addAction("com.telretra.amharicaudiobible.AudioCacheUpdater.broadcast.ERROR");
            aLocalFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register to receive local broadcasts.
                localBroadcastManager.registerReceiver(updaterReceiver, aLocalFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent aIntent) {
        super.onTaskRemoved(aIntent);
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            // Unregister since the service is about to be destroyed.
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // Unregister since the service is about to be destroyed.
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            // Unregister since the service is about to be destroyed.
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            // Unregister since the service is about to be destroyed.
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered, so the saver's SAVED reply is not handled by
        // this instance and lastSaveTime stays as it was.
        saveIfChanged();
        if (currentCache != null) {
            // The listeners are cleared because the map may stay in the static registry after this
            // service is gone.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Broadcast actions sent through localBroadcastManager for UI listeners, each with the
     * CATEGORY_DEFAULT category.
     */
    static public final String ACTION_ERROR = "com.telretra.amharicaudiobible.AudioCache.broadcast.ERROR";
    static public final String ACTION_DOWNLOADING = "com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADING";
    static public final String ACTION_DOWNLOADED = "com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADED";
    static public final String ACTION_ALREADY_IN_CACHE = "com.telretra.amharicaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE";
    static public final String ACTION_DELETED = "com.telretra.amharicaudiobible.AudioCache.broadcast.DELETED";
    static public final String ACTION_LOADED = "com.telretra.amharicaudiobible.AudioCache.broadcast.LOADED";
    static public final String ACTION_CANCELLED = "com.telretra.amharicaudiobible.AudioCache.broadcast.CANCELLED";
    static public final String ACTION_SAVED = "com.telretra.amharicaudiobible.AudioCache.broadcast.SAVED";
    static public final String ACTION_STATUS_CHANGE = "com.telretra.amharicaudiobible.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM do no work.
     */
    static final String ACTION_START = "com.telretra.amharicaudiobible.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.telretra.amharicaudiobible.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.telretra.amharicaudiobible.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.telretra.amharicaudiobible.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.telretra.amharicaudiobible.AudioCache.action.DELETE";
    /**
     * Extra keys shared with FileDownloader, AudioCacheLoader, AudioCacheSaver and
     * AudioCacheUpdater; both sides must use the same strings.
     */
    static final String EXTRA_FROM_URI = "com.telretra.amharicaudiobible.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.telretra.amharicaudiobible.extra.TO_PATH";
    static final String EXTRA_ONLY_IF_CHANGED = "com.telretra.amharicaudiobible.extra.ONLY_IF_CHANGED";
    static final String EXTRA_AUTOPLAY = "com.telretra.amharicaudiobible.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.telretra.amharicaudiobible.extra.AUTOPLAY_INTENT";
    static final String EXTRA_ACCEPT_HEADER = "com.telretra.amharicaudiobible.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.telretra.amharicaudiobible.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.telretra.amharicaudiobible.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.telretra.amharicaudiobible.extra.OVERWRITE";
    private static final String EXTRA_STATUS = "com.telretra.amharicaudiobible.extra.STATUS";
    private static final String EXTRA_FILE = "com.telretra.amharicaudiobible.extra.FILE";
    static final String EXTRA_FILENAME = "com.telretra.amharicaudiobible.extra.FILENAME";
    static final String EXTRA_KEY = "com.telretra.amharicaudiobible.extra.KEY";
    static final String EXTRA_PATH = "com.telretra.amharicaudiobible.extra.PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.telretra.amharicaudiobible.extra.ERROR_MESSAGE";
    /**
     * Public so callers outside this package can tell merge loads from normal loads.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "com.telretra.amharicaudiobible.extra.MERGE_AND_DELETE";
    /**
     * Notification channel id created in onCreate and used by getNotificationBuilder.
     */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Static registry of maps by cache file name, shared across service instances and with other
     * components through getCache and registerCache; it stays null until registerCache first runs
     * with a usable name.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
}
