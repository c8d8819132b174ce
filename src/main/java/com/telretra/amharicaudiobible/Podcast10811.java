/*
 * Shows a podcast playlist in a RecyclerView and drives playback, downloading and sound settings
 * for its tracks through background services. In onStart it binds to AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop unbinds both services
 * and unregisters the receivers again. The playlist comes either straight from resource arrays or,
 * when it is expandable, from Podcast10811_PlaylistManager, which answers LOAD and EXPAND requests
 * with broadcasts that install the result and hand it to the player. Menu, click and context-menu
 * handlers mostly turn into Intents sent to the services, while CacheStatusTask reconciles cache
 * entries with files on disk and with the player's state. Setting a ringtone, notification or
 * alarm sound passes through a write-settings screen and a storage permission request, keeping the
 * choice in pendingSoundType and pendingTrackIndex across those round trips.
 */
package com.telretra.amharicaudiobible;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast10811 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackSelectionListener, AudioListAdapter.TrackContextMenuListener, ListenerHost.OnItemActionListener, ListenerHost.ErrorListener {

    /**
     * Static, so the value is shared by every instance of this screen; onCreateTrackContextMenu
     * offers the download and download-and-play entries only while it is true.
     */
    private static boolean showDownloadActions = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen for
     * the "material" key can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, resolved once in onCreate while it is still -1; the share
     * actions build a listening_to text from that name when no track text exists.
     */
    int appNameId = -1;

    /**
     * Sound choice waiting on the write-settings screen or the storage permission dialog: 1
     * ringtone, 2 notification, 3 alarm, -1 none. It and pendingTrackIndex are set together and
     * reset to -1 together when the flow finishes or is abandoned through its dialogs.
     */
    private int pendingSoundType = -1;

    /**
     * Playlist index of the track whose audio is to become the pending sound; meaningful only
     * while pendingSoundType is not -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list. It stays null until a load or expand broadcast arrives when the
     * playlist is expandable, so most readers test it first; the audio connection may swap in the
     * player's own instance when both describe the same list.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last status task started; onStop cancels it and clears the field.
     */
    private CacheStatusTask cacheStatusTask;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Cache service instance taken from the binder on connection; onStop clears it after
     * unbinding, so cache-dependent menu entries and actions are only offered or taken while it is
     * set.
     */
    private AudioCacheService audioCacheService;

    /**
     * Set once the cache connection reports in. cacheServiceStarted is set before bindService is
     * called, so together they keep onStart from binding twice while a connection is still
     * pending, and onStop unbinds when either is set.
     */
    private boolean cacheServiceBound;

    private boolean cacheServiceStarted;

    /**
     * The receivers are registered in onStart only while their field is null and nulled again in
     * onStop, so each start registers each receiver once.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Player instance taken from the binder. It is cleared only in onDestroy, not in onStop.
     */
    private AudioService audioService;

    /**
     * Bound and started flags for the audio connection, used like the cache pair: started guards
     * against a second bind before onServiceConnected, and either one makes onStop unbind.
     */
    private boolean audioServiceBound;

    private boolean audioServiceStarted;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Looked up lazily by setTitleText and reset to null in playTrack and onStop so the next call
     * finds the view again.
     */
    private TextView titleText;

    private SeekBar seekBar;

    private TextView timeCurrentText;

    /**
     * Current blink phase; true means the time text is hidden and the next tick shows it.
     */
    private boolean timeBlinkHidden = false;

    /**
     * Context-menu groups 1, 2 and 3 act only while the matching flag among these three is true;
     * each then leads into the write-settings and storage-permission flow.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    /**
     * Adds the share entry, group 4, to each track's context menu and lets group 4 act.
     */
    private boolean shareEnabled = true;

    /**
     * Chooses in onCreateOptionsMenu between pinning the share action to the toolbar and removing
     * it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Refresh item of the inflated menu, or null when the menu has not been built or the item was
     * removed; the progress animation can only be attached while it is set.
     */
    private MenuItem refreshItem;

    /**
     * Remembers that a refresh animation was requested before the menu existed;
     * onCreateOptionsMenu replays it, and it survives recreation through the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh item stays in the options menu; it is true when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * Title text colour reported by onToolbarSwatchReady, kept only when it is not -1.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources describe a playlist that Podcast10811_PlaylistManager must
     * expand; it selects load-or-expand over building from resources, makes onStop save the list
     * and makes onRestart reload it.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    /**
     * True while the track info dialog, id 2, is meant to be on screen; its OK button and cancel
     * clear it, and it is saved so a recreated activity restores the dialog's content.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the info dialog's ScrollView, read from the view in
     * onSaveInstanceState and reapplied in onPrepareDialog; each fresh fetch resets it to 0.
     */
    int infoScrollY;

    /**
     * The info strings feed dialog 2. A null or empty value hides that section's heading, rule and
     * text; the title alone falls back to track_has_no_title.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    String infoShoutcast;

    String infoDescription;

    /**
     * Track whose information is being fetched while progress dialog 3 shows; it is parcelled into
     * the saved state, and a restored value makes onCreate treat the screen as retaining.
     */
    AudioItem pendingInfoItem;

    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Uri of the last live stream whose info request came back null, so isNewHtml lets the next
     * request for it show empty info instead of fetching again. Volatile, and written from the
     * onStreamInfo callback.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTitleText, saved and restored across recreation even when no title
     * view was found.
     */
    private String statusMessage;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is used once, either when
     * the audio service connects with a playlist present or in setupAdapter, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation read at the end of onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * When set, track 0 is played once both the playlist and the player are ready; onCreate sets
     * it to false, and each place that acts on it clears it.
     */
    private boolean playFirstPending;

    /**
     * Created during construction, which happens on the main thread, so runnables posted from
     * fetch callbacks run their dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Root view of the track info dialog, inflated in onCreateDialog for id 2 and filled in
     * onPrepareDialog.
     */
    private View infoView;

    private ServiceHandle serviceHandle;

    /**
     * Play mode read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by setRepeatMode, so fast taps on the repeat indicator replace the shown
     * text instead of queueing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Мигание текста текущего времени
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast10811.this.timeCurrentText != null) {
                int visibility;
                // Each tick flips the text between visible and invisible, so a full blink cycle
                // takes two ticks; nothing happens until the time view has been found.
                if (Podcast10811.this.timeBlinkHidden) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                Podcast10811.this.timeCurrentText.setVisibility(visibility);
                Podcast10811.this.timeBlinkHidden = !Podcast10811.this.timeBlinkHidden;
            }
        }
    });

    /**
     * Обновление позиции воспроизведения раз в секунду
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast10811.this.audioService != null) {
                if (Podcast10811.this.seekBar != null) {
                    int position = Podcast10811.this.audioService.getPosition();
                    // A position of -1 means the service has none; the bar still receives it,
                    // which ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        Podcast10811.this.seekBar.setProgress(position);
                        Podcast10811.this.setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        Podcast10811.this.seekBar.setProgress(position);
                        Podcast10811.this.setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service is playing;
                    // after a pause or stop the chain ends and something must post it again to
                    // resume updates.
                    if (Podcast10811.this.audioService.isPlaying()) {
                        Podcast10811.this.seekBar.postDelayed(Podcast10811.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for a service start. PendingIntents that differ only in extras count
     * as the same one, so callers pass a distinct requestCode per track to keep a later request
     * from reusing an earlier track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, Podcast10811.createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Builds a PLAY request for AudioService carrying the track index, player type 2, the playlist
     * id when a playlist is given, the manager's action prefix, an optional title, and a
     * PendingIntent for the manager's load request of Podcast10811_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent playIntent = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Podcast10811_PlaylistManager.getActionPrefix());
        // A null or empty title leaves the TITLE extra out.
        if (trackTitle != null && !"".equals(trackTitle)) {
            playIntent.putExtra("com.telretra.amharicaudiobible.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast10811_PlaylistManager.createLoadIntent(context, "Podcast10811_playlist.json");
        // The nested load request takes its request code from NotificationIds.nextId, which keeps
        // it apart from other PendingIntents for the same component.
        playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, NotificationIds.nextId(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Обработчик событий кэша
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, where LocalBroadcastManager delivers. Status changes and
         * finished loads redraw the whole list, while deletions of this playlist's tracks and
         * error messages raise a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String error;

            String action = intent.getAction();
            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A status change for any uri redraws every row, since the broadcast is not
                // matched to a position here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.telretra.amharicaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    Playlist pl = Podcast10811.this.playlist;
                    if (pl != null) {
                        pl.indexOfUri(fromUri);
                    }
                }
            } else if ("com.telretra.amharicaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    Playlist list = Podcast10811.this.playlist;
                    // indexOfUri returns -1 for uris outside this playlist, so deletions of tracks
                    // belonging to other lists in the shared cache raise no toast.
                    if (list != null && list.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast10811.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.telretra.amharicaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FILENAME");
                // Only the shared audio_cache.dat or this screen's Podcast10811_cache.dat counts;
                // when either finishes loading, the on-disk check runs again and the rows redraw
                // with the loaded states.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast10811_cache.dat"))) {
                    Podcast10811.this.startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.telretra.amharicaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.telretra.amharicaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                error = intent.getStringExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE");
                // A missing or empty message raises no toast.
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast10811.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Подключение к сервису кэша
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Keeps the service, selects the shared audio_cache.dat and then calls loadAndMerge with
        // this screen's cache file, the same pair onStart repeats when the service is already
        // bound.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast10811.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast10811.this.cacheServiceBound = true;
            Podcast10811.this.audioCacheService.selectCache("audio_cache.dat");
            Podcast10811.this.audioCacheService.loadAndMerge("Podcast10811_cache.dat");
            // The player gets caching enabled only when it holds this same playlist; for another
            // list its setting is left alone.
            if (Podcast10811.this.audioService != null && Podcast10811.this.playlist != null &&
                    Podcast10811.this.playlist.isSameAs(Podcast10811.this.audioService.getPlaylist())) {
                Podcast10811.this.audioService.setCacheEnabled(true);
            }
            // The adapter exists only once a playlist has been installed; if it is still missing,
            // setupAdapter passes the cache service when it creates one.
            ListenerHost adapter = (ListenerHost) Podcast10811.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(Podcast10811.this.audioCacheService);
            }
            // The status check needs the cache service, so it starts only now that one is
            // available.
            Podcast10811.this.startCacheStatusTask();
        }

        // When the connection drops, the bound flag and serviceHandle are cleared and the adapter
        // is told to stop using the cache service.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Podcast10811.this.cacheServiceBound = false;
            Podcast10811.this.serviceHandle = null;
            ListenerHost adapter = (ListenerHost) Podcast10811.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Асинхронная задача проверки обновления кэша
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the main thread and walks every playlist item, bringing each known cache entry
         * in line with the files on disk and, when the player is known, with its playback state.
         * It returns true if any write was made, so onPostExecute redraws the list once instead of
         * per item.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            int currentIndex;
            AudioItem item;
            String uri;
            int count;
            boolean isCurrentItem;
            CacheItem cacheItem;
            CacheItem.CacheState newState;
            boolean changed = false;
            // The services are read once: onStop and onDestroy clear the fields on the main thread.
            AudioCacheService cacheService = Podcast10811.this.audioCacheService;
            AudioService player = Podcast10811.this.audioService;
            // Without a playlist or cache service nothing is checked and false is returned.
            if (Podcast10811.this.playlist != null && cacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean connected = NetworkState.isConnected();
                // With a player the loop also fixes playing and streaming marks; without one it
                // only reconciles pinned and downloaded entries with the disk.
                if (player != null) {
                    boolean isCurrentList = Podcast10811.this.playlist.isSameAs(player.getPlaylist());
                    // When the player holds another list, currentTrack is AudioItem.empty();
                    // isCurrentItem is only ever read together with isCurrentList, so its value
                    // does not matter then.
                    AudioItem currentTrack = isCurrentList ? player.getCurrentItem() : AudioItem.empty();
                    count = Podcast10811.this.playlist.size();
                    // isCancelled is tested before every item, so the cancel in onStop ends the
                    // walk between two items rather than after the whole list.
                    for (currentIndex = 0; currentIndex < count && !isCancelled(); currentIndex++) {
                        item = Podcast10811.this.playlist.getItem(currentIndex);
                        if (item != null) {
                            uri = item.uri;
                            isCurrentItem = item.isSameItem(currentTrack);
                            // Only uris the cache already knows are reconciled; unknown tracks go
                            // straight to the current-item check below.
                            if (cacheService.isLoaded(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry keeps its pin only while storage is ready and its
                                // file exists. An unpinned DOWNLOADED entry becomes pinned when
                                // its file is present and drops to NONE when it is not; either
                                // outcome counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && Podcast10811.this.cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && Podcast10811.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.status;
                                // A QUEUED remote track that is not a live stream starts
                                // downloading once the network is up. A PLAYING or STREAMING mark
                                // on any track other than the player's current one of this list
                                // becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track is written with its live state: STREAMING
                            // or PLAYING while playing, depending on isStreaming, or PAUSED; when
                            // it is neither playing nor paused, continue leaves its entry as it
                            // is. With isPlaying true and isStreaming false, for example, the
                            // entry becomes PLAYING.
                            if (isCurrentList && isCurrentItem) {
                                if (player.isPlaying()) {
                                    newState = player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the disk rules apply; each continue skips an entry
                    // that is already consistent, so changed is set only after a write.
                    count = Podcast10811.this.playlist.size();
                    for (currentIndex = 0; currentIndex < count && !isCancelled(); currentIndex++) {
                        item = Podcast10811.this.playlist.getItem(currentIndex);
                        if (item != null) {
                            uri = item.uri;
                            if (cacheService.isLoaded(uri)) {
                                cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && Podcast10811.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && Podcast10811.this.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a pass that changed nothing leaves the list as it is.
            if (!isCancelled() && result && Podcast10811.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast10811.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int defaultPositionX = -536870913;
    private int defaultPositionY = -536870913;

    /**
     * Обработчик меню
     *
     * @param item MenuItem
     * @return response
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled id sets handled; ids not handled here, including repeat entries chosen
        // while no playlist is loaded, fall through to the superclass at the end.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String description;
                String nowPlaying;
                // The share text comes from the first source available: the player's current title
                // and uri, then the playlist's current item, then the app name.
                description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    nowPlaying = this.audioService.getTrackTitle();
                    // A title equal to the no_track text counts as no title. With title "T" and
                    // uri "u" the text is the listening_to text for "T", a space and "u"; with no
                    // usable title it is "u" alone.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }

                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Reached only when the player has no track and the playlist has a current
                    // index other than -1.
                    description = describeItem(this.playlist.getCurrentItem());
                }
                // When every source gives empty text, the listening_to text is built from the app
                // name.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.preferences:
                handled = true;
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.goto_current_track: {
                // The episode screen opens only when the player holds this same playlist and it
                // has a current index; the list is published through
                // Podcast10811_PlaylistManager.setCurrentPlaylist before the activity starts with
                // that index.
                boolean isCurrentList = false;
                int currentTrack = -1;
                if (this.playlist != null && this.audioService != null) {
                    isCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    currentTrack = this.playlist.getCurrentIndex();
                }
                if (isCurrentList && currentTrack != -1) {
                    Intent trackIntent = new Intent(this, Podcast10811_Episode.class);
                    trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    trackIntent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast10811_PlaylistManager.setCurrentPlaylist(this.playlist);
                    startActivity(trackIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position and state are saved before expansion replaces the playlist,
                // so setupAdapter can restore the scroll when the new list arrives.
                saveScrollAndState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu change the mode with no toast; without a playlist
                // they are left to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                handled = true;
                // The stop request is sent as a service start with the player's own stop action
                // and class, so it is only possible while the player instance is known.
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks Podcast10811_PlaylistManager to expand the playlist from four resource arrays and save
     * the result to Podcast10811_playlist.json. A Playlist built from the expander settings is
     * published first as the manager's current list; the outcome arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast handled by PlaylistManagerReceiver. It is called from the refresh item,
     * after PLAYLIST_NOT_LOADED and from onRestart.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast10811_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast10811/podcast_playlist_4";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.telretra.amharicaudiobible.Podcast10811_Episode";
        Podcast10811_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast10811_track_files);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast10811_track_titles);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast10811_track_descriptions);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast10811_track_types);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Podcast10811_playlist.json");
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The refresh spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // stops it.
        this.startRefreshAnimation();
    }

    /**
     * Анимируем загрузку
     */
    private void startRefreshAnimation() {
        boolean startAfterReady = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startAfterReady = false;
        }
        this.startProgressWhenReady = startAfterReady;
    }

    /**
     * Builds share text for an item: the title, a bracketed list of album, artist and publication
     * date when any is present, then a space and the uri. With title "T", album "A", no artist and
     * a readable date the result is "T (A, <date>) " followed by the uri; with only a title it is
     * "T " plus the uri. An item without a title yields its uri alone, and a null item or one with
     * neither yields an empty string.
     */
    private String currentInfoStrings(AudioItem item) {
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String pubDate = item.pubDate;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // A date that DateParser can't read is left out, as on the episode screen.
                boolean hasPubDate = pubDate != null && pubDate.length() > 0 && DateParser.parse(pubDate) != null;
                if (hasAlbum || hasArtist || hasPubDate) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasPubDate) {

                            Date pubDateParsed = DateParser.parse(pubDate);
                            // The date is formatted for the device locale with abbreviated names
                            // and no time of day.
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    pubDateParsed.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasPubDate) {
                            Date pubDateParsed = DateParser.parse(pubDate);
                            title = title + ", " + DateUtils.formatDateTime(this,
                                    pubDateParsed.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        // With no album and no artist the date follows the opening bracket
                        // directly, without a comma.
                        if (hasPubDate) {
                            Date pubDateParsed = DateParser.parse(pubDate);
                            title = title + DateUtils.formatDateTime(this,
                                    pubDateParsed.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title = title + ")";
                }
                // The title is never empty at this point, so one space always separates it from
                // the uri.
                if (title.length() > 0) {
                    title = title + " ";
                }
                return title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    return item.uri;
                }
            }
        }
        return "";
    }

    /**
     * Wraps currentInfoStrings in the listening_to text; the share actions call it for the current
     * or the chosen track.
     */
    private String describeItem(AudioItem item) {
        String itemText = currentInfoStrings(item);
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Проверяем, что адрес не совпадает с последним адресом, для которого не удалось получить данные
     * @param uri адрес
     * @return true, если адрес новый
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Обработка действий запуска разрешений
     *
     * @param requestCode  код которым мы пытались сгенерировать разрешение
     * @param permissions  разрешения назначения
     * @param grantResults результаты назначения разрешений
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound choices that setSoundWithPermission passes
        // straight through as the request code. An empty result array, which the platform delivers
        // when the request is interrupted, counts as a refusal.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every result, including codes passed to the
        // superclass, so a later request starts from -1.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Устанавливаем звук с разрешениями
     * @param soundType тип звука
     * @param trackIndex индекс фрагмента
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means external-storage write access is still
        // missing. The rationale dialog is shown only when the platform says the user refused
        // before.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                Podcast10811.this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Podcast10811.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any button other than OK clears the pending choice.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale to show, the system dialog is requested directly with the
                // same code scheme.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // The sound codes are translated rather than passed through: 1 and 2 match
            // TYPE_RINGTONE and TYPE_NOTIFICATION, but TYPE_ALARM is 4, so code 3 has to map to it
            // here.
            switch (soundType) {
                case 1:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared right after applying, because no callback follows on this path.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Applies the mode to the player and to the playlist, stores its enum name under REPEAT_MODE
     * in the com.telretra.amharicaudiobible.SoundBoardActivity preferences, and shows the toast
     * text when one is given. Either object may be absent; the preference is written in every
     * case.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.telretra.amharicaudiobible.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            // The toast is created once with empty text and afterwards only gets new text.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(toast);
                this.statusToast.show();
            }
        }
    }

    /**
     * Both buttons share one listener that switches on the button id; a cancel, such as the back
     * key, goes to the separate cancel listener, so each way out of the dialog reaches one of the
     * two.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener canceller) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceller)
                .create().show();
    }

    /**
     * Результат запроса на изменение системных настроек
     *
     * @param requestCode  код запроса
     * @param resultCode   код результата
     * @param data        пакет результата
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // 50 is the code requestWriteSettings uses for the system write-settings screen. The
        // screen's result code is not used; canWriteSettings is read again, and when access now
        // exists the stored choice re-enters setSoundWithPermission for the storage step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the text for the saved state before touching the view, so a message set while the
     * view is missing is still restored after recreation.
     */
    private void setTitleText(String text) {
        statusMessage = text;
        if (this.titleText == null) {
            this.titleText = findViewById(R.id.track_title);
        }
        if (this.titleText != null) {
            this.titleText.setText(text);
        }
    }

    /**
     * Looks the time view up on first use; nothing is shown while the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(text);
        }
    }

    /**
     * Marks the track current, then, when both an adapter item and the player exist, gives the
     * player this playlist with caching enabled and sends a PLAY request for the index. When the
     * player is known but not bound, as after onStop, it binds again with the same intent so
     * onServiceConnected follows.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        ListenerHost adapter = (ListenerHost) this.recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setCacheEnabled(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            playIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                // Saved progress for the uri becomes SEEK_TO so playback resumes where it stopped;
                // a negative value sends no seek and 0 starts from the beginning.
                int seekPosition = this.audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.telretra.amharicaudiobible.extra.SEEK_TO", seekPosition);
                }
            }
            startService(playIntent);
            // Dropped so setTitleText looks the view up again after the track change.
            this.titleText = null;
            if (!this.audioServiceBound) {
                this.audioServiceStarted = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Проверяем, разрешено ли изменять системные настройки
     * @return true, если изменение разрешено
     */
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for a ringtone, that the device has telephony; each failure
     * raises a toast. Passing all, it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type; SetRingtoneReceiver is registered for its RINGTONE_SET and
     * ERROR broadcasts.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    String typeName = this.soundTypeName(soundType);
                    String message = this.getString(R.string.unable_to_set_live_stream,
                            typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            }
        } else {
            String typeName = this.soundTypeName(soundType);
            String message = this.getString(R.string.unable_to_set_no_external_storage,
                    typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Проверка телефона на телефонность
     * @return возвращает логический ответ, является ли телефоном
     */
    private boolean hasPhone() {
        // A device without a TelephonyManager counts as a phone, so a ringtone is not refused on
        // that basis; otherwise PHONE_TYPE_NONE marks a device with no telephony.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * Accepts only the three RingtoneManager types, which every caller passes; any other value
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int typeResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(typeResId);
    }

    /**
     * Проверяем наличие внешней памяти
     * @return возвращает логический ответ, результат проверки
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount or absent storage returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Plays the playlist's current index, or index 0 when there is no playlist, through the
     * player's own PLAY action; nothing is sent while the player is unknown, and unlike playTrack
     * it neither enables caching nor binds.
     */
    private void startPlaying() {
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            Intent serviceIntent = new Intent(
                    this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            serviceIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 2);
            this.startService(serviceIntent);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Sends the player's pause action as a service start; without a known player the tap is
     * ignored.
     */
    private void pausePlaying() {
        if (this.audioService != null) {
            Intent serviceIntent = new Intent(
                    this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
        }
    }

    /**
     * Sends the player's stop action the same way; the stop entry of the options menu builds the
     * same request.
     */
    private void stopPlaying() {
        if (this.audioService != null) {
            Intent serviceIntent = new Intent(
                    this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(serviceIntent);
        }
    }

    /**
     * True only when the player is known and holds the same list as this screen by isSameAs; prev,
     * next and AudioServiceReceiver use it to decide whether the player or the local playlist is
     * addressed.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Transport buttons go to the player; prev and next address the player when it holds this
     * list, and otherwise move only this screen's playlist cursor and redraw the rows. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step in a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            this.startPlaying();
            return;
        } else if (id == R.id.pause) {
            this.pausePlaying();
            return;
        } else if (id == R.id.stop) {
            this.stopPlaying();
            return;
        } else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(
                        this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(
                        this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(serviceIntent);
            } else if (this.playlist != null) {
                this.playlist.advanceToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = this.currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
            return;
        } else if (id == R.id.indicator_repeat) {
            // With no playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Publishes this playlist as the manager's current list and asks for it to be saved to
     * Podcast10811_playlist.json; the PLAYLIST_SAVED reply triggers nothing here.
     */
    private void savePlaylistFile() {
        Intent savePlaylistIntent = new Intent("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.SAVE",
                null, this, Podcast10811_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Podcast10811_playlist.json");
        Podcast10811_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Возвращаем сохранённую позицию списка
     */
    private void restoreScrollPosition() {
        // Uses this activity's private preferences from getPreferences, the same file
        // saveScrollAndState writes; with nothing saved it scrolls to position 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Сохраняем позицию списка и состояние плеера
     */
    private void saveScrollAndState() {
        // Nothing is saved before the layout manager exists. When no row is fully visible the
        // position is -1 and is stored as 0; with a playlist the playback state's enum name and
        // the current index are stored too.
        if (this.layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a new status task on each call. AsyncTask.execute runs tasks one after another on a
     * single background thread on current platforms, so overlapping calls queue rather than run
     * together.
     */
    private void startCacheStatusTask() {
        this.cacheStatusTask = new CacheStatusTask();
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.execute();
        }
    }

    /**
     * False for a null or empty name or while no cache service is set; otherwise the service
     * resolves the name to a path and File.exists checks it.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Передаём список воспроизведения сервису, сохраняя текущий трек
     */
    private void setPlaylistOnService(Playlist pl) {
        // When the player already holds a list that is not equal to this screen's, pl replaces it
        // only if it is the same list by isSameAs; otherwise the method returns and the player
        // keeps its own. For the same list, the track the player is actually on is looked up in
        // pl, first as an item and then by uri: if the player's list says index 3 but the playing
        // item sits at 5 in pl, pl's index becomes 5.
        if (this.audioService != null && pl != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The player's own index is kept when it still points at the item being
                    // played; -1 or a different item triggers the search.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in pl stays -1 and leaves pl's current index unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // pl takes the player's playback state whenever the player has a list; the context
                // menu later reads it from playlist.playbackState.
                pl.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(pl);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Builds the list view, restores the info dialog and refresh flags from the saved state, and
     * chooses the playlist source; the player and cache bindings follow in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast10811_activity_title);

        this.recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameId == -1) {
            this.appNameId = AppNameResolver.getAppNameId(this);
        }
        // True when the saved state shows the info dialog or an unfinished info fetch; it chooses
        // the playlist age limit below.
        boolean currentlyRetaining = false;
        if (savedInstanceState != null) {
            currentlyRetaining = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = currentlyRetaining;
            // The key strings here must match those written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                currentlyRetaining = true;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusMessage = savedInstanceState.getString("StatusText");
            if (this.statusMessage != null) {
                setTitleText(statusMessage);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;
        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // from its saved file, while a fixed one is built from the resource arrays and shown at
        // once. When it is busy, its broadcast will install the list, so only the refresh flags
        // and the spinner are set here.
        if (!Podcast10811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast10811_track_types, R.array.Podcast10811_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved playlist is accepted up to one day old. While an info dialog is
                // being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !currentlyRetaining ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast10811/podcast_playlist_4";
                Playlist.PlaylistExpander filled = expander.withResources(this, R.array.Podcast10811_track_files, R.array.Podcast10811_track_titles,
                        R.array.Podcast10811_track_descriptions, R.array.Podcast10811_track_types);
                filled.expandMode = Playlist.ExpandMode.MANUAL;
                filled.shuffleMode = this.currentShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.detailActivityClassName = "com.telretra.amharicaudiobible.Podcast10811_Episode";
                this.playlist = filled.build();
                setupAdapter();
            }
        } else {
            // After a recreation the flags come from the saved state; only a fresh start derives
            // them from the resources.
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist
                        .isExpandable(this, R.array.Podcast10811_track_types, R.array.Podcast10811_track_files);
            }
            if (Podcast10811_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Builds entries whose item id is the track index and whose group id is the action
     * onContextItemSelected switches on. Remote tracks not yet ready in the cache get download,
     * cancel and stream entries, while local or ready tracks get play and delete; both sets offer
     * pause, stop and rewind by state. Every cache-based entry needs the cache service, and share
     * comes last when enabled.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !this.audioCacheService.isReady(item.uri)) {
                    if (showDownloadActions) {
                        CacheItem.CacheState state;
                        // Each status check reads the cache again. Among the download and stream
                        // entries, NONE offers download-and-play, download and stream; DOWNLOADING
                        // offers only cancel; STREAMING offers download but neither
                        // download-and-play nor stream.
                        boolean canDownload = this.audioCacheService != null
                                && (state = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = this.audioCacheService != null
                            && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    boolean canStream = this.audioCacheService != null
                            && (streamState = this.audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the player holds this list and this track is
                    // its current index.
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(trackIndex)) {
                        isCurrent = false;
                    }
                    // Pause needs the current track playing, stop needs it playing or paused, and
                    // rewind needs a positive position; for any other track, rewind appears when
                    // the cache holds progress above 0.
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(trackIndex)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's stored playbackState, copied from the
                    // player by setPlaylistOnService, instead of asking the player.
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered for every track except the current one while it is Playing;
                    // pause also covers Preparing, and stop covers every state but Stopped.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache reports the track ready.
                    if (item != null && this.audioCacheService.isReady(item.uri)) {
                        menu.add(19, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored. Otherwise the playlist is published through the manager and
     * the episode screen is started with the index through AdHelper.showInterstitial and an
     * ActivityStarter; FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing episode
     * screen in the task.
     */
    @Override
    public void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast10811_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast10811_PlaylistManager.setCurrentPlaylist(this.playlist);

        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Creates the list adapter on first use, with this activity as all three listeners, or hands
     * the current playlist and cache service to the existing one; then restores the scroll
     * position and handles any pending auto-play.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new ListenerHost(
                    this, this, this, playlist, this.audioCacheService));
        } else {
            ListenerHost adapter = (ListenerHost) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    adapter.setCacheService(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            // A requested track plays only if the player is stopped, or paused on a different
            // list, so a paused track of this list is not restarted; autoPlayTrack is consumed
            // either way.
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentList = this.playlist.isSameAs(
                        this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !isCurrentList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;

            } else if (!this.playFirstPending) {
                // With no auto-play request and nothing pending the method ends here.
                return;
            } else {
                boolean isCurrentList = this.playlist.isSameAs(
                        this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        this.audioService.isPaused() && !isCurrentList) {
                    playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    /**
     * Asks the manager to load Podcast10811_playlist.json with the given maximum age in
     * milliseconds; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.action.LOAD",
                null, this, Podcast10811_PlaylistManager.class);
        serviceIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Podcast10811_playlist.json");
        serviceIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * Dialog 2 is filled from the info fields each time it is shown. Dialog 3 starts the fetch for
     * pendingInfoItem: live streams use AssetInfoTask unless isNewHtml rejects the uri, asset
     * tracks are opened under the playlist folder, and others go to RemoteTrackInfoTask. Each
     * completed fetch closes dialog 3 and opens dialog 2, and with no item a toast is shown
     * instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView text;
                View heading;
                View line;
                TextView title = infoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((infoTitle == null || infoTitle.length() <= 0) ?
                            getString(R.string.track_has_no_title) : infoTitle);
                }
                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                text = infoView.findViewById(R.id.artist_text);
                // Each of the five sections shows its heading, rule and text only for a non-empty
                // value and hides all three with GONE otherwise, so empty sections take no space.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the new text has been
                            // laid out, keeping the scroll from being limited to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri that failed before, or a null uri, goes straight to empty info without
                    // another request.
                    if (this.isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        AssetInfoTask.Listener listener = new AssetInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null result marks this uri as failed, so the next request for
                                // it skips the fetch.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        AssetInfoTask streamTask = new AssetInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                }
                pendingInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    // Clears the fetch state at once and posts the dialog swap to the main thread;
                    // an empty title falls back to the item's own, the stream section is emptied,
                    // and the description always comes from the item.
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                infoTitle = title != null && title.length() > 0 ? title : item.title;
                                infoAlbum = album;
                                infoArtist = artist;
                                infoYear = year;
                                infoShoutcast = "";
                                infoDescription = item.description;
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Asset tracks are read through a file descriptor; the path joins the playlist
                // folder and the uri, so folder "f" and uri "a.mp3" open "f/a.mp3", while a null
                // or empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = item.uri;
                        String location = this.playlist != null ? this.playlist.folder : null;
                        if (location != null && !"".equals(location)) {
                            url = location + "/" + url;
                        }
                        AssetFileDescriptor asset = this.getAssets().openFd(url);
                        assetTask.execute(asset);
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, dialog 2 still appears with just the
                        // item's title and description.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler == null) {
                            return;
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                setTrackInfo(item, null);
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            if (handler == null) {
                return;
            }

            // With no item to describe, the progress dialog is removed and a toast is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    Toast.makeText(Podcast10811.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Clears the fetch state at once and posts to the main thread the swap from the progress
     * dialog to the info dialog, filled from the stream info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler == null) {
            return;

        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setTrackInfo(item, info);
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * Заполняем поля диалога информации о треке
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        // With info that is neither null nor StreamInfo.empty(), the title gains two line breaks
        // and the song title when there is one, and the stream section lists status, current and
        // unique listeners, peak, maximum and bitrate on five lines; status reads online for any
        // non-zero streamStatus. Otherwise only the item's title is used and the stream section
        // stays empty. Artist, album and year are always cleared, and the description comes from
        // the item.
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            String status = getString(info.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = status + newline +
                    current + newline +
                    peak + newline +
                    max + newline +
                    bitrate;
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Dialog 2 is the info view with one OK button, and both OK and cancel clear showingTrackInfo
     * so a recreation does not show it again. Dialog 3 is an indeterminate progress dialog;
     * cancelling it stops a running fetch and removes the dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // cancel(true) also interrupts the background thread when the fetch is
                            // running.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The item id carries the track index and the group id the action chosen in
     * onCreateTrackContextMenu; an id of -1 and unknown groups go to the superclass. Every known
     * group returns true, even when its guard makes it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    // Writing system settings is checked first: with it granted the storage
                    // permission step follows, and without it the system settings screen is
                    // offered.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each download-and-play gets its own request code, so its PendingIntent
                        // is not matched with one made for another track.
                        int requestCode = NotificationIds.nextId();

                        PendingIntent playPendingIntent = createPlayPendingIntent(this,
                                this.playlist, trackIndex, audioItem.title, requestCode);
                        if (playPendingIntent != null) {
                            // With the cache service set the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service carrying the same autoplay
                            // PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(
                                        audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        } else {
                            // A plain download takes the same two routes without autoplay.
                            this.audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Stream and play share playTrack, which resumes from the cached progress.
                this.playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the player's current track of this same list; other
                // tracks are ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setCacheEnabled(true);
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;
            case 18:
                // Rewinding the current track seeks the player to 0 and zeroes its saved progress;
                // for any other track only the saved progress is zeroed, which needs the cache
                // service. Rows redraw only if something was rewound.
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.setCacheEnabled(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through the cache service, or through a DELETE intent when
                        // none is set; a DELETED broadcast for a track of this list then raises a
                        // toast.
                        if (this.audioCacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.telretra.amharicaudiobible.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", audioItem.uri);
                            this.startService(cacheIntent);
                        } else {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the choice and asks for confirmation; OK opens the system write-settings screen for
     * this package with request code 50, whose return onActivityResult handles, and any other way
     * out clears the choice.
     */
    private void requestWriteSettings(final int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telretra.amharicaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast10811_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the banner into contentAdLayout again, as onCreate did, after the superclass step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, adLayout);
    }

    /**
     * Cancels an unfinished info fetch and drops the item and player references; the bindings are
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keeps the share action pinned to the toolbar or removes it, and keeps the refresh item only
     * when refreshNeeded, replaying a spinner requested before the menu existed. refreshItem is
     * set here, which startRefreshAnimation needs to attach its view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Saves the scroll position and playlist state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollAndState();
        this.retaining = false;
    }

    /**
     * The go-to-current item is visible under the same condition its handler checks;
     * supportInvalidateOptionsMenu after a connection or playlist change makes this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isCurrentList = false;
            int currentTrack = -1;
            if (this.playlist != null && this.audioService != null) {
                isCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                currentTrack = this.playlist.getCurrentIndex();
            }
            item.setVisible(isCurrentList && currentTrack != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist is refreshed: a manager status of EXPANDED starts a new
     * expansion and SAVED reloads the file with a one-day age limit; any other status leaves it
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast10811_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusMessage);
    }

    /**
     * Reconnects both services and registers the four local receivers. The cache service is
     * started as well as bound, while the audio service is only bound here; playTrack starts it
     * with each PLAY request.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.audioServiceBound && !this.audioServiceStarted) {
            // The started flag is set before bindService so a second onStart before
            // onServiceConnected does not bind again.
            this.audioServiceStarted = true;
            Intent serviceIntent = new Intent(
                    "com.telretra.amharicaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            Intent serviceIntent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(serviceIntent);
            // BIND_IMPORTANT asks the system to treat the cache service as being as important as
            // this client while it is in the foreground.
            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            // Already bound from an earlier start: the same two cache calls as onServiceConnected
            // are repeated.
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast10811_cache.dat");
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers it exactly once.
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telretra.amharicaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telretra.amharicaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves the playlist if the manager is idle, cancels the status task, unbinds
     * the player, detaches the cache from the adapter, asks the cache service to save, unbinds it,
     * unregisters every receiver and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only while the manager is neither saving nor expanding.
        if (this.playlistExpandable && !Podcast10811_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.audioServiceBound || this.audioServiceStarted) {
            this.unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.audioServiceStarted = false;
        }
        ListenerHost adapter = (ListenerHost) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // startSave runs before the unbind below clears audioCacheService, so it still receives
        // the bound instance when one exists.
        AudioCacheService.startSave(this, this.audioCacheService);

        if (this.cacheServiceBound || this.cacheServiceStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped; setTitleText and setCurrentTimeText look them up again when
        // needed.
        this.titleText = null;
        this.seekBar = null;
        // The spinner is removed and its pending flag cleared, so onCreateOptionsMenu will not
        // restart it.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor,
                                        int backgroundColor) {
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);

    }

    /**
     * Остановка анимации
     */
    private void stopRefreshAnimation() {
        // Removes the progress view from the refresh item when the item exists, and clears
        // startProgressWhenReady in every case.
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Обработчик SetRingtoneReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telretra.amharicaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Подключение к аудиосервису
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Keeps the player and reconciles playlists: a player without a list, or with an empty
        // one, receives this screen's list; a player holding the same list keeps it, and this
        // screen adopts the player's instance so both share one index and state. A player on
        // another list is left untouched. Then the status check runs, any pending auto-play is
        // honoured and the menu is rebuilt for the go-to-current item.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Podcast10811.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Podcast10811.this.audioServiceBound = true;
            if (Podcast10811.this.playlist != null && Podcast10811.this.audioService != null) {
                Playlist pl = Podcast10811.this.audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    Podcast10811.this.audioService.setPlaylist(Podcast10811.this.playlist);
                    Podcast10811.this.audioService.playerType = 2;
                    Podcast10811.this.audioService.setCacheEnabled(true);
                } else if (Podcast10811.this.playlist.isSameAs(pl)) {
                    Podcast10811.this.playlist = pl;
                    Podcast10811.this.audioService.playerType = 2;
                    Podcast10811.this.audioService.setCacheEnabled(true);
                    ListenerHost adapter = (ListenerHost) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }
                Podcast10811.this.startCacheStatusTask();
                // Here the requested track plays whatever the player's state, unlike in
                // setupAdapter, and both pending flags are cleared.
                if (Podcast10811.this.autoPlayTrack >= 0) {
                    Podcast10811.this.playTrack(Podcast10811.this.autoPlayTrack);
                    Podcast10811.this.autoPlayTrack = -1;
                    Podcast10811.this.playFirstPending = false;
                } else if (Podcast10811.this.playFirstPending) {
                    Podcast10811.this.playTrack(0);
                    Podcast10811.this.playFirstPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the player reference stays until onDestroy.
            Podcast10811.this.audioServiceBound = false;
        }
    };

    /**
     * Обработчик событий аудиосервиса
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts are ignored unless the player holds this screen's list. A state change
         * redraws every row, a position change moves the bar and time text when a bar exists, and
         * an error message replaces the title text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.telretra.amharicaudiobible.extra.STATE");
                intent.getIntExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without SEEK_POSITION reads as position 0.
                    int position = intent.getIntExtra("com.telretra.amharicaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telretra.amharicaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Обработчик ошибок / результатов менеджера списка воспроизведения
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Installs the manager's current playlist after a load or an expansion, starts an
         * expansion when no saved list was loaded, and stops the spinner when expansion fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the player counts as on this list when it
                // has no list or holds one that isSameAs the old one.
                boolean isCurrentList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isCurrentList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Podcast10811_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Repeat mode is reset to OFF on every install, and the shuffle mode comes
                    // from currentShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The player is synced first so the new list carries the player's index and
                    // state before the adapter draws it; the loaded list is then saved back to its
                    // file.
                    setPlaylistOnService(playlist);
                    setupAdapter();
                    savePlaylistFile();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the load reports PLAYLIST_NOT_LOADED, the list is expanded from the
                // resources instead.
                expandPlaylist();
            } else if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isCurrentList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Podcast10811_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    setupAdapter();
                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // An expansion reply ends the spinner whether or not the manager had a playlist.
                stopRefreshAnimation();
            } else if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.telretra.amharicaudiobible.Podcast10811.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be the exact name of a PlaylistStatus constant, since
                    // valueOf throws IllegalArgumentException otherwise; only ERROR_EXPANDING has
                    // an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
