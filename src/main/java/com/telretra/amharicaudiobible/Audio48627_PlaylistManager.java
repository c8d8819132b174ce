/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each result is reported
 * through LocalBroadcastManager and recorded as a PlaylistStatus in shared preferences, so other
 * components can query progress through the static is* helpers even when no service instance is
 * alive. A load reads a file with a PlaylistLoader and rejects it if it is too old. An expand
 * builds a new playlist from the static loadedPlaylist plus four string-array resources, and can
 * save it afterwards. A save writes loadedPlaylist. Cancel requests arrive on the main thread in
 * onStartCommand and reach the running job through the volatile cancelled, loader and expander
 * fields.
 */
package com.telretra.amharicaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio48627_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.telretra.amharicaudiobible.Audio48627.PlaylistManager.";
    /**
     * Extra keys use a different namespace from PREFIX, so receivers must read extras with these
     * constants rather than building keys from PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.telretra.amharicaudiobible.PlaylistManager.extra.";
    private static final String PREFS_NAME = "com.telretra.amharicaudiobible.Audio48627.PlaylistManager";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered within this
     * app process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
            PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME = // filename
            EXTRA_PREFIX + "FILENAME";
    /**
     * When this extra is absent, onHandleIntent falls back to ONE_DAY_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Holds status.name(); it is put on error and not-loaded broadcasts, but not on loaded,
     * expanded or saved ones.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * The four resource extras name string arrays for expansion; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance; IntentService stops itself when its
     * queue empties, yet later expand and save intents and getLoadedPlaylist still need it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. It is only ever set to true, so every later load or expand handled by
     * this same instance reports as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept in fields so cancellation from onStartCommand or onDestroy can reach the loader or
     * expander currently in use.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Mirrors the persisted value; broadcastError and broadcastPlaylistNotLoaded read this field,
     * not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so ONE_DAY_MILLISECS is 86,400,000 ms.
     */
    private static final long ONE_HOUR_MILLISECS = 3600000l;
    private static final long ONE_DAY_MILLISECS = 24 * ONE_HOUR_MILLISECS;

    public static String getPrefix() {
        return PREFIX;
    }

    public Audio48627_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super(Audio48627_PlaylistManager.class.getSimpleName());
    }

    // A max age of 0 disables the staleness check when loading
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio48627_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper without a running service;
     * it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playListStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                playListStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playListStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a PlaylistLoader and writes it to filename. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     * Replacing the loader field lets a cancel reach this write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                // Status is stored before the broadcast so that receivers calling readStatus see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers set status before broadcasting, because the broadcast methods copy the current value
     * into their intents.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String prefKey,
                                         PlaylistStatus playListStatus) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(prefKey,
                        playListStatus.name()
                );
                // commit() writes synchronously, so the new value is on disk before any broadcast
                // that follows; apply() would write asynchronously.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends whatever status was last set, adding the filename and playlist id only when they are
     * non-null. Receivers tell the failure kind apart by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio48627_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;
    }

    /**
     * Like the two helpers below, this tests the persisted status, which can lag if a save or
     * expand ended without a later setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playListStatus = readStatus(contextWrapper);
        return playListStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playListStatus = readStatus(contextWrapper);
        return playListStatus == PlaylistStatus.LOADING
                || playListStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playListStatus = readStatus(contextWrapper);
        return playListStatus == PlaylistStatus.SAVING
                || playListStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast method can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker thread with an earlier intent, so cancelling here takes effect at once instead of
        // waiting in the queue. The cancel intent is still passed to super, which queues it for
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // pending or running loader or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use while SAVING is left alone, so destroying the service does not cancel a
        // write in progress; the expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated, so observers see the
                // attempt even when it fails immediately.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(
                                Audio48627_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMilliSecs =
                        intent.getLongExtra(
                                Audio48627_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                                ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked only after loadPlaylist returns. If it had already reached FRESH and
                // notified AudioService, the status is overwritten with CANCELLED_LOADING and
                // loadedPlaylist is not replaced.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(
                                filename, playlist);
                    } else {
                        // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING; the
                        // broadcast carries that status so receivers can tell which.
                        broadcastPlaylistNotLoaded(
                                filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The local copy shadows the static field; it is the result of the last successful
                // load or expand.
                Playlist loadedPlaylist = getLoadedPlaylist();
                String loadedPlaylistId = null;
                if (loadedPlaylist != null) {
                    loadedPlaylistId = loadedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    int filesResId =
                            intent.getIntExtra(Audio48627_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(
                                    Audio48627_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    Audio48627_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    Audio48627_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(
                                    Audio48627_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename passes this test, so saveAfterExpanding can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel received before expansion starts skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                        return;
                    } else {
                        expandedPlaylist = getExpandedPlaylist(filesResId, titlesResId, descriptionsResId,
                                trackTypesResId, loadedPlaylist
                        );
                    }
                    // The expander field now refers to the one built by getExpandedPlaylist, so
                    // this catches a cancel that arrived during addTracks or build.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order: EXPANDED is stored, AudioService is notified, then the
                            // broadcast replaces the static loadedPlaylist. Only after that does
                            // the optional save move the status to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again. It saves the static loadedPlaylist, so it
                // saves whatever the last load or expand produced, and with null it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra(
                                Audio48627_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Builds a new expander keyed by the loaded playlist's id and title, copies its description,
     * author, location and comment, then passes the four resource arrays together to addTracks.
     * The expander is stored in the field before the arrays are read so it can be cancelled. The
     * result is null when getResources returns null.
     */
    private Playlist getExpandedPlaylist(
            int filesResId,
            int titlesResId,
            int descriptionsResId,
            int trackTypesResId,
            Playlist loadedPlaylist
    ) {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        if (resources != null) {
            expander = new Playlist.PlaylistExpander(
                    loadedPlaylist.id,
                    loadedPlaylist.title);
            if (expander != null) {
                String filesArray[] = resources.getStringArray(filesResId);
                String titlesArray[] = resources.getStringArray(titlesResId);
                String descriptionsArray[] = resources.getStringArray(
                        descriptionsResId);
                String trackTypesArray[] = resources.getStringArray(
                        trackTypesResId);
                expander.description = loadedPlaylist.description;
                expander.author = loadedPlaylist.author;
                expander.location = loadedPlaylist.location;
                expander.comment = loadedPlaylist.comment;
                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
                        trackTypesArray).build();
            }
        }
        return expandedPlaylist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The clock is read before the read, so age is measured from when loading began.
                // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms older, the
                // age is over the limit, giving STALE and null. A timestamp in the future gives a
                // negative age and is also STALE.
                long nowMillisecs = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read returns null without changing status, so the status stays
                // LOADING; a failed one is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAgeMillisecs = nowMillisecs - loader
                            .timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // The playlist is built only after the age check passes; AudioService is
                    // notified before onHandleIntent broadcasts the load.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ie) {
                ie.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Replaces the static playlist before sending, so a receiver calling getLoadedPlaylist gets
     * the new one. The intent carries the filename and id but no status.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Audio48627_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(playlist);
        intent.putExtra(Audio48627_PlaylistManager.EXTRA_FILENAME,
                filename);
        intent.putExtra(Audio48627_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(
            String filename) {
        Intent intent = new Intent();
        intent.setAction(
                Audio48627_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio48627_PlaylistManager.EXTRA_STATUS,
                status.name());
        intent.putExtra(Audio48627_PlaylistManager.EXTRA_FILENAME,
                filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like a load, this replaces the static playlist before sending; only the id is attached.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(
                Audio48627_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setLoadedPlaylist(expandedPlaylist);
        intent.putExtra(Audio48627_PlaylistManager.EXTRA_PLAYLIST_ID,
                expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

}
