package com.telretra.amharicaudiobible;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. The playlist managers tell it through the static hooks when a
 * saved list was loaded or a list was expanded.
 */
public class AudioService extends Service {

    /** Mixed-case names: valueOf reads the STATE extra, and name() is persisted. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * The list a manager loaded last from its file (e.g. through a PLAYLIST_LOAD_INTENT), until an
     * expansion of the same list makes it out of date.
     */
    private static volatile Playlist loadedPlaylist;

    /** Called on a manager's worker thread after a FRESH load. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** Called on a manager's worker thread after an expansion, with the list before it. */
    static void onPlaylistExpanded(Playlist base) {
        Playlist loaded = loadedPlaylist;
        if (loaded != null && loaded.isSameAs(base)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
