/*
 * Runs playback for the screens as a started and bound service. PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT arrive through onStartCommand; playTrack releases the old MediaPlayer, picks an asset,
 * cached file or uri and prepares asynchronously, and onPrepared, onCompletion and onError carry
 * the track on. Each state change is mirrored into the shared Playlist and broadcast locally. With
 * the cache enabled, AudioCacheService supplies downloaded files and keeps each track's position
 * across plays.
 */
package com.telretra.amharicaudiobible;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the screens' playlists. Screens bind with audio.action.START and get the service through a
 * ServiceBinder, hand it their playlist, then send PLAY / PAUSE / STOP / PREVIOUS / NEXT intents;
 * the service reports back with local broadcasts. The playlist managers tell it through the static
 * hooks when a saved list was loaded or a list was expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Mixed-case names: valueOf reads the STATE extra, and name() is persisted. */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * These actions are answered in onStartCommand; getPlayAction and the other action getters
     * hand them to the screens.
     */
    private static final String ACTION_PLAY = "com.telretra.amharicaudiobible.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.telretra.amharicaudiobible.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.telretra.amharicaudiobible.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.telretra.amharicaudiobible.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.telretra.amharicaudiobible.audio.action.NEXT";
    /**
     * All broadcasts go out through send, which adds CATEGORY_DEFAULT, so receivers must list that
     * category in their filters.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.telretra.amharicaudiobible.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.telretra.amharicaudiobible.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.telretra.amharicaudiobible.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.telretra.amharicaudiobible.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.telretra.amharicaudiobible.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.telretra.amharicaudiobible.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.telretra.amharicaudiobible.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.telretra.amharicaudiobible.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.telretra.amharicaudiobible.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.telretra.amharicaudiobible.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.telretra.amharicaudiobible.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.telretra.amharicaudiobible.extra.FILE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.telretra.amharicaudiobible.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.telretra.amharicaudiobible.extra.ERROR_MESSAGE";

    /**
     * Player type of the screen that handed over the playlist (0 audio screens, 2 podcast), the
     * same value the screens send as PLAYER_TYPE.
     */
    public int playerType;
    /**
     * Index of the track the service is on, -1 before the first one.
     */
    public int trackIndex = -1;

    /**
     * The very instance a screen passed in, so changes to its index, state or repeat mode are seen
     * by both.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Only setRepeatMode writes this, and onCompletion reads the playlist's own repeatMode
     * instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * prepared is true only between onPrepared and the next release, completion or error;
     * streaming is chosen in playTrack; cacheBound keeps the result of bindService so onDestroy
     * unbinds only a binding that was made.
     */
    private boolean prepared, streaming, cacheEnabled, cacheBound;
    /**
     * Where the track being prepared starts, in ms; 0 or less starts at the beginning.
     */
    private int startPosition;
    /**
     * Null until the binding connects and after it drops; every use checks for null first.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one wait for a loaded playlist is pending; a newer load request replaces it.
     */
    private BroadcastReceiver loadReceiver;

    /**
     * The list a manager loaded last from its file (e.g. through a PLAYLIST_LOAD_INTENT), or its
     * expansion.
     */
    private static volatile Playlist loadedPlaylist;

    /** Called on a manager's worker thread after a FRESH load. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Written on a worker thread and read on the main thread in the load receiver, hence
        // volatile.
        loadedPlaylist = playlist;
    }

    /** Called on a manager's worker thread after an expansion, with the expanded list. */
    static void onPlaylistExpanded(Playlist expanded) {
        Playlist loaded = loadedPlaylist;
        // An expansion of some other list leaves the saved one in place.
        if (loaded != null && loaded.isSameAs(expanded)) {
            loadedPlaylist = expanded;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another kind leaves the cache unused.
            cacheService = binder instanceof ServiceBinder
                    ? (AudioCacheService) ((ServiceBinder) binder).serviceRef.get() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache is bound at once, so it is there by the time a podcast screen plays a track.
        cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder pointing at this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing or Stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                // The paused position goes to the cache when it is enabled, so the next play can
                // start there.
                saveProgress(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            // -1 as the seek lets playTrack take the saved cache position when the cache is on.
            playTrack(playlist.getCurrentIndex(), -1);
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advanceToNext(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex(), -1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing first stores the last position while the cache binding still exists.
        releasePlayer();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    /**
     * PLAY: TRACK_INDEX of the service's playlist, optional SEEK_TO in ms. A PLAY from the cache's
     * autoplay PendingIntent also names the playlist; when the service holds another one, it has
     * the playlist manager load that list first.
     */
    private void play(Intent intent) {
        // A PLAY without PLAYER_TYPE keeps the last type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null) {
            // The track was just downloaded, so it plays from the cache
            cacheEnabled = true;
            if (playlist == null || !playlistId.equals(playlist.id)) {
                // The playlist is loaded first; the index is played once the manager reports the
                // list loaded.
                loadPlaylist(intent, playlistId, index);
                return;
            }
        }
        if (playlist == null) {
            // Without a playlist the PLAY is dropped; a screen must call setPlaylist first.
            return;
        }
        if (index < 0) {
            // No current track: the first in play order
            playlist.advanceToNext(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Already on this track: go on from where it is
        if (hasTrack() && index == trackIndex && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // A Playing track just takes the seek; a Stopped one never gets here, since hasTrack
            // is false then.
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // Reached also for the current track while it is still preparing, since hasTrack is false
        // then; the preparation starts over.
        playTrack(index, seekTo);
    }

    private void loadPlaylist(Intent intent, final String playlistId, final int index) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without the PendingIntent or the prefix there is no way to load the list, and the PLAY
        // is dropped.
        if (loadIntent == null || prefix == null) {
            return;
        }
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver removes itself on the first broadcast, so a load of another list
                // ends the wait without playing anything.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                // The manager hands a freshly loaded list to onPlaylistLoaded before it broadcasts
                Playlist loaded = loadedPlaylist;
                if (loaded != null && playlistId.equals(loaded.id)) {
                    setPlaylist(loaded);
                    playTrack(index, -1);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the send, so a load that finishes quickly is not missed.
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no broadcast will come, so the receiver is dropped.
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * Prepares the track at the index (stops when there is none there): an asset from the
     * playlist's folder, the cached file when the cache holds it, else the uri itself (a remote
     * file, a live stream or a local file).
     */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // An index with no item stops playback and ends the started service.
            stop();
            return;
        }
        // Released before trackIndex and currentItem change, so the old track's position is saved
        // under the old uri.
        releasePlayer();
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Screens hear of the new track before preparation begins.
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));

        boolean useCache = cacheEnabled && cacheService != null;
        // Example: seekTo 30000 starts at 30000; seekTo -1 with the cache takes the saved
        // position; -1 without it stays -1 and onPrepared starts at 0.
        startPosition = seekTo >= 0 || !useCache ? seekTo : cacheService.getProgress(item.uri);
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is broadcast before the source is set, so a failure below still reports
        // Stopped after it.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fd.close();
            } else if (useCache && cacheService.isReady(item.uri) && new File(cacheService.getFilePath(item.uri)).exists()) {
                // Used only when the cache marks the track ready and its file still exists;
                // otherwise the uri is played directly.
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                // Every type other than LOCAL_FILE that reaches this branch counts as streaming.
                streaming = !item.isLocalFile();
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Failures of openFd, setDataSource or prepareAsync all end as a player error with
            // MEDIA_ERROR_UNKNOWN.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // From here on hasTrack is true, so getPosition, seekTo and saveProgress work.
        prepared = true;
        // A live stream has no length and no position to go back to
        int position = startPosition > 0 && mp.getDuration() > 0 ? startPosition : 0;
        // Example: startPosition 45000 on a 600000 ms track seeks to 45000; a track that reports
        // no positive duration starts at 0.
        if (position > 0) {
            mp.seekTo(position);
        }
        mp.start();
        setState(PlaybackState.Playing);
        // The screens learn the position play began at.
        sendPosition(position);
    }

    /**
     * The end of a track: the same again for ONE_TRACK, else the next one in the playlist's play
     * order (shuffled in SHUFFLE mode, from the last back to the first for ALL_TRACKS); playback
     * stops when there is none.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Resets the saved position to 0 while prepared is still true, so a finished track starts
        // from the beginning next time.
        saveProgress(0);
        // Cleared now so that releasePlayer in playTrack does not store the end position over that
        // 0.
        prepared = false;
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Seek 0 replays from the start even when the cache holds a position.
            playTrack(playlist.getCurrentIndex(), 0);
        } else if (playlist != null) {
            playlist.advanceToNext(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read first, since getTrackTitle gives no_track once the state is Stopped.
        String title = getTrackTitle();
        // Cleared before the release so no position is taken from the failed player.
        prepared = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track, title)));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The service itself lives on while screens are still bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // A player that never prepared has no position worth keeping.
            if (prepared) {
                saveProgress(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * With the cache on, the position of a track with a length is kept in AudioCacheService, so the
     * next play starts there.
     */
    private void saveProgress(int position) {
        // Tracks with no known length, live streams among them, are never stored; the cache must
        // also be enabled and bound.
        if (cacheEnabled && cacheService != null && hasTrack() && player.getDuration() > 0) {
            cacheService.setProgress(currentItem.uri, position);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the shared playlist so screens reading it see the same state.
            playlist.playbackState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, getCurrentItem()));
        // Every state change also refreshes the now-playing text, which depends on the state.
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
    }

    private void sendPosition(int position) {
        send(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_SEEK_POSITION, position)
                .putExtra(EXTRA_FILE, getCurrentItem().uri));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * True: the cached file and the saved position of AudioCacheService are used for this playlist.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The service keeps this very instance; a screen with the same list adopts it.
     */
    public void setPlaylist(Playlist playlist) {
        // The service's repeat mode is not copied into the new list, and cacheEnabled is left as
        // it was.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * @return the position in ms, -1 with no track
     */
    public int getPosition() {
        // -1 while the track is still preparing too.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length in ms, -1 with no track or when unknown
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return prepared && player != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes from the network.
     */
    public boolean isStreaming() {
        // During Preparing this already reflects the source chosen in playTrack.
        return state != PlaybackState.Stopped && streaming;
    }

    /**
     * True while the track comes from an asset, a local or a cached file.
     */
    public boolean isLocalPlayback() {
        return state != PlaybackState.Stopped && !streaming;
    }

    /**
     * The now-playing text: the track's title (its uri when it has none), no_track when idle.
     */
    public String getTrackTitle() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return getString(R.string.no_track);
        }
        // Example: a title of "" shows the uri instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            // While nothing is prepared the request is dropped; the broadcast reports the
            // requested position.
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The item the service is on; the empty item before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // May differ from the playlist's own mode after setPlaylist with another list.
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }
}
