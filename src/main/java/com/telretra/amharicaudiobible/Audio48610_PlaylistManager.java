/*
 * Loads a playlist file, expands the current playlist with tracks from string-array resources, and
 * saves playlists, reporting each outcome through local broadcasts. The work runs one intent at a
 * time in onHandleIntent. CANCEL is acted on in onStartCommand instead, so it can stop the running
 * loader or expander through volatile fields. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, which the static readStatus and
 * isLoading/isSaving/isExpanding helpers read. Loaded or expanded playlists go into a static field
 * that EXPAND and SAVE work from, so a load must succeed (or setCurrentPlaylist be called) before
 * expanding or saving.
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

public class Audio48610_PlaylistManager extends IntentService {
    /**
     * The four ACTION_ values choose the branch in onHandleIntent, though CANCEL does its work in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast goes out through LocalBroadcastManager, so only receivers in this process
     * get it, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ERROR = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EXTRA_FILENAME = "com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.telretra.amharicaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telretra.amharicaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telretra.amharicaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telretra.amharicaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telretra.amharicaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.telretra.amharicaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telretra.amharicaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name on error and not-loaded broadcasts, telling receivers why the
     * work stopped.
     */
    public static final String EXTRA_STATUS = "com.telretra.amharicaudiobible.PlaylistManager.extra.STATUS";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms; used only when a LOAD intent lacks
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24h

    /**
     * Names the private preferences file that keeps the last status under PREF_STATUS;
     * getActionPrefix also builds on it.
     */
    private static final String PREFERENCES_NAME = "com.telretra.amharicaudiobible.Audio48610.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its age, so a load from this
     * intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio48610_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this string; the EXTRA_ keys do not.
     */
    public static final String getActionPrefix() {
        return PREFERENCES_NAME + ".";
    }

    /**
     * In-memory copy of the last status, read when filling EXTRA_STATUS; setStatus keeps it in
     * step with the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance; EXPAND and SAVE start from it, and
     * other code reads it through getCurrentPlaylist.
     */
    static private Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These volatile fields are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, which cancel through them.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;

    public Audio48610_PlaylistManager() {
        super("Audio48610_PlaylistManager");
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            return PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, defaultValue.name()));
        else
            return defaultValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving too, so during an expansion all three helpers return
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Save a reference to the channel for publishing results
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending read attempt if there is one (but allow a pending
        // save attempt to finish, if there is one).
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
                (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Cancel any pending playlist expansion if there is one.
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is fresh
     * enough. Otherwise it returns null, leaving the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), or leaving status untouched if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist list = null;
        // Each load replaces the shared loader, so a CANCEL arriving on the main thread reaches
        // the current read.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the file's age is measured from when reading started.
                long nowMillisecs = System.currentTimeMillis();
                playlistFile.read(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long ageMillisecs = nowMillisecs - playlistFile.timestamp;
                    // A max age of 0 or less turns the check off. With 86,400,000, a file stamped
                    // 80,000,000 ms before now is FRESH, while one stamped 90,000,000 ms before is
                    // STALE; so is one stamped in the future, whose age is negative.
                    if (maxAgeMillisecs <= 0L ||
                            ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs ) {
                        list = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh load, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(list);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Needs a non-null list and a non-empty filename. If either is missing, or write throws
     * IOException, status becomes ERROR_SAVING and an error broadcast goes out; success sets SAVED
     * and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (!(list != null && filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistLoader(list);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoading reports true while the read runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails before any loader is made; when it was null,
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist list = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel from onStartCommand may set the flag or cancel the loader during the
                // read; either way the outcome is CANCELLED_LOADING, even if a list came back.
                if (cancelled || playlistFile != null && playlistFile.isCancelled() ||
                        expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    sendErrorBroadcast(filename, null);
                }
                else if (list == null) {
                    // Not cancelled but no list: EXTRA_STATUS tells receivers whether the file was
                    // stale, missing or unreadable.
                    Intent message = new Intent();
                    message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra(EXTRA_STATUS, status.name());
                    message.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(message);
                }
                else {
                    // This also makes the list the currentPlaylist that EXPAND and SAVE later use.
                    sendPlaylistLoadedBroadcast(filename, list);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the last loaded or expanded playlist, so without one it
                // fails straight away with ERROR_EXPANDING.
                final Playlist base = currentPlaylist;
                if (base == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String baseId = base.id;
                // Each id must name a string-array resource; all four arrays go to addTracks
                // together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a non-empty filename.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;

                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, base.id);
                    return;
                }
                else if (base != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the base id and title and copies the base's
                        // author, artwork, description and genre.
                        expander = new Playlist.PlaylistExpander(base.id, base.title);
                        if (expander != null) {
                            final String filesValues[] = res.getStringArray(filesResId);
                            final String titlesValues[] = res.getStringArray(titlesResId);
                            final String descriptionsValues[] = res.getStringArray(descsResId);
                            final String trackTypesValues[] = res.getStringArray(trackTypesResId);
                            expander.author = base.author;
                            expander.artwork = base.artwork;
                            expander.description = base.description;
                            expander.genre = base.genre;
                            expanded = expander.addTracks(filesValues,
                                    titlesValues, descriptionsValues,
                                    trackTypesValues).build();
                        }
                    }
                }

                // A cancelled expander wins over a built result, so a cancelled expansion is never
                // published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, baseId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, as receivers of the broadcast do
                    // through currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);
                    // The broadcast makes expanded the new currentPlaylist; the optional save then
                    // moves status on to SAVING and then to SAVED or ERROR_SAVING.
                    sendPlaylistExpandedBroadcast(expanded);
                    if (save)
                        savePlaylist(expanded, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, baseId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds at this moment; a null one ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist list = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so CANCEL takes effect while onHandleIntent is still busy with an
     * earlier intent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                // Cancel any pending playlist file access if there is one.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Cancel any pending playlist expansion if there is one.
                if (expander != null) {
                    expander.cancel();
                }

                // Stop ourselves
                stopSelf();
            }
        }
        // The superclass still queues every intent, CANCEL included, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here, so the field and the stored preference always match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        writeStatus(PREF_STATUS, newStatus);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so callers must set it before sending.
        message.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) message.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(message);
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist list) {
        if (list != null) {
            Intent message = new Intent();
            message.setAction(BROADCAST_PLAYLIST_LOADED);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the new list.
            currentPlaylist = list;
            message.putExtra(EXTRA_FILENAME, filename);
            message.putExtra(EXTRA_PLAYLIST_ID, list.id);
            broadcastManager.sendBroadcast(message);
        }
    }

    private void sendPlaylistExpandedBroadcast(Playlist list) {
        if (list != null) {
            Intent message = new Intent();
            message.setAction(BROADCAST_PLAYLIST_EXPANDED);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = list;
            message.putExtra(EXTRA_PLAYLIST_ID, list.id);
            broadcastManager.sendBroadcast(message);
        }
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(message);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio48610_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * commit writes synchronously, so readStatus called from elsewhere sees the value as soon as
     * setStatus returns.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
