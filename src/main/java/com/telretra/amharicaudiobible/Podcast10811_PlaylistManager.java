/*
 * Runs playlist work as intents queued onto one worker thread: LOAD reads a playlist file and
 * checks its age, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can query
 * progress without a service instance. Each outcome is reported through local broadcasts. The
 * loaded or expanded playlist is kept in a static field, which later EXPAND and SAVE intents read.
 * CANCEL is acted on in onStartCommand on the calling thread, where it marks the running loader
 * and expander as cancelled.
 */
package com.telretra.amharicaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports the results with local broadcasts.
 */
public class Podcast10811_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
     * hence volatile. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its current name,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Latest loader, used for both reading and writing, kept so a cancel arriving on the main
     * thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL command and not cleared in this instance, so any LOAD or EXPAND that this
     * service instance handles afterwards reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives a service instance: LOAD and EXPAND store it here, and
     * EXPAND and SAVE read it back, possibly in a later instance in the same process.
     */
    private static Playlist currentPlaylist;


    public Podcast10811_PlaylistManager() {
        super("Podcast10811_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no expiry; without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ctx, Podcast10811_PlaylistManager.class);
        intent.setAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.LOAD");
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads a playlist from a file.
     *
     * @param filename     The file to read the playlist from.
     * @param maxAgeMillis The maximum age in milliseconds of the playlist. If the playlist is older, or its
     *                     timestamp lies in the future, {@code null} is returned. A non-positive value for
     *                     {@code maxAgeMillis} means no expiry.
     * @return The loaded playlist or {@code null} if the playlist could not be loaded for some reason.
     * @see PlaylistStatus
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                /* Read the playlist file. */
                long now = System.currentTimeMillis();
                // now is taken before the read, so time spent reading does not count toward the
                // playlist's age.
                loader.read(this, filename);

                /* Only go on if reading was neither cancelled nor failed. */
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    /* Check if the playlist is not older than the given age and if so return it. */
                    long playlistAge = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp two days
                    // old, playlistAge is 172,800,000, giving STALE. A timestamp ahead of now
                    // gives a negative age, also STALE. A maxAgeMillis of 0 skips the check.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the PLAYLIST_LOADED broadcast that
                        // onHandleIntent sends after this returns.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null for stale, missing, unreadable, cancelled or failed reads. A cancelled read sets no
        // status here, so the caller decides what to report.
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so other components can check progress even when no
     * service instance exists; it returns UNKNOWN when nothing is stored. The stored string must
     * be a PlaylistStatus constant name, since valueOf throws on anything else.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Prefix that every action and broadcast action string in this class starts with; the extra
     * keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast10811_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves a playlist to the given filename.
     *
     * @param playlist to be saved.
     * @param filename the playlist will be saved to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist does the writing; storing it in the field lets
            // onDestroy see it, but onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                success = true;
                // SAVED is recorded before PLAYLIST_SAVED goes out, so a receiver that calls
                // getStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the new status is readable through getStatus
                // before the next broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the reason. The filename is added for load and save errors
     * and the playlist id for expand errors, each only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step recorded by whichever
     * service instance ran most recently.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is not cancelled while saving; a pending or running read is marked
        // CANCELLED so it counts as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            // A LOAD sends exactly one broadcast: ERROR with CANCELLED_LOADING, PLAYLIST_LOADED
            // with filename and id, PLAYLIST_NOT_LOADED with the status, or ERROR with
            // ERROR_LOADING when no filename is given.
            if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                long maxAgeMillis = intent.getLongExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked first, so a read cut short reports CANCELLED_LOADING
                    // even though loadPlaylist set no status for it.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees it.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                    } else {
                        // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the playlist from the last LOAD or EXPAND; when none is stored
                // it ends with ERROR_EXPANDING and a null id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandPlaylist = getCurrentPlaylist();

                String expandedPlaylistId = null;
                if (expandPlaylist != null) {
                    expandedPlaylistId = expandPlaylist.id;
                    // All four ids must name string-array resources, because getStringArray throws
                    // for the default of 0, which is not a valid resource id.
                    int filesResId = intent.getIntExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag. A null filename still passes the
                    // empty check and then ends in ERROR_SAVING inside savePlaylist.
                    boolean save = !"".equals(expandedFilename) && intent.getBooleanExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist;
                    // Catches a CANCEL that arrived while an earlier intent was being handled,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    } else if (expandPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id, title and
                            // metadata, then adds tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(expandPlaylist.id, expandPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(typesResId);
                                expander.description = expandPlaylist.description;
                                expander.artwork = expandPlaylist.artwork;
                                expander.author = expandPlaylist.author;
                                expander.link = expandPlaylist.link;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked before the result, so an expansion cancelled from onStartCommand
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist first. The playlist then
                        // replaces the current one and PLAYLIST_EXPANDED is broadcast. Only after
                        // that is it saved, so any save status follows EXPANDED.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            expandedIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; a missing current
                // playlist or filename becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME"));
            } else if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand so that the cancelled flag is set and can be checked
                // while expanding, before the intent gets here.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * reaches the loader and expander while the worker is still busy with an earlier intent. The
     * CANCEL intent itself is still queued, and onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again marks any pending or
                // running loader or expander as cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
