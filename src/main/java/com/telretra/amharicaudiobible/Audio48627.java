/*
 * Runs a screen that lists an audio playlist and controls its playback through a bound
 * AudioService. onStart binds the audio and cache services and registers local broadcast
 * receivers. When the audio service connects, the callback matches the screen's Playlist with the
 * service's one, adopting the service's object when they are equivalent, and then starts any
 * pending auto-play. The playlist is built directly from resource arrays, or a playlist manager
 * service loads, expands and saves it as a JSON file and reports back through broadcasts that
 * PlaylistManagerReceiver handles. Shuffle and repeat modes are saved in SharedPreferences and
 * copied into both playlists, and per-track context menus set a track as ringtone, notification or
 * alarm after permission checks, share it, or drive cache downloads. onStop saves an expandable
 * playlist, unbinds both services and unregisters the receivers that onStart registered.
 */
package com.telretra.amharicaudiobible;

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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and is passed three times to AudioListAdapter.
 * The adapter reports taps through onTrackSelected and long presses through
 * onCreateTrackContextMenu, whose group ids onContextItemSelected later dispatches on.
 */
public class Audio48627 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.TrackSelectionListener,
        AudioListAdapter.TrackContextMenuListener,
        ListenerHost.OnItemActionListener,
        ListenerHost.ErrorListener {
    private static boolean initialized;
    /**
     * Shared by every instance of the screen. isParentReachable asks it whether a parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Written only by onToolbarSwatchReady when the swatch is not -1, and then used as the
     * background color of the music controls row.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and other methods compare it with the no_track string to decide whether a
     * new title may replace it.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef when the service connects. onStop unbinds without
     * clearing it; only onDestroy sets it back to null. Any code that uses it must therefore check
     * for null before each call.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and set to true again when the
     * connection arrives. onStop uses it to decide whether the cache connection must be unbound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcast manager for the player, ringtone and playlist-manager receivers. It is
     * obtained in onCreate, so onStart can register receivers on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background cache check does not outlive the visible
     * screen.
     */
    private PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it while the dialog is
     * showing, and onPrepareDialog restores it after layout. The trackInfo strings below feed the
     * sections of that dialog and survive recreation through the bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; non-null means a fetch is in progress. It is saved
     * as a parcelable so that a recreated screen can treat the fetch as still pending.
     */
    AudioItem pendingAudioItem;
    /**
     * AsyncTask that fetches the track info. It is cancelled by the progress dialog's cancel
     * listener and by onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose info page failed to load. It is volatile because the
     * stream-info callback writes it and canFetchStreamInfo later reads it, possibly on another
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point at which both a playlist and the service exist starts track 0,
     * and the flag is then cleared so playback starts only once.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the activity hands over a non-configuration instance during recreation, and
     * reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu. It is null when the menu has not been created yet
     * or when needRefresh removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation was requested but could not yet be shown for lack of a menu
     * item. onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is on screen. Its OK and cancel handlers clear it,
     * and it gates both the dialog's fill in onPrepareDialog and the saving of its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Screen's playlist. After onServiceConnected or mergeIntoCurrentPlaylist it can be the very
     * object the service holds, so changes to its index or modes then affect the service too.
     */
    private Playlist playlist;
    private ServiceHandle serviceHolder;
    /**
     * Views cached lazily through findViewById. onStop clears seekBar and trackTitleView so that
     * they are looked up again after the next onStart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves the app name resource. The share actions use it for their
     * fallback text.
     */
    int appLabelId;
    /**
     * Export request waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It is
     * paired with pendingTrackIndex, and both are reset to -1 on every path that finishes or
     * abandons the request.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playerType;
    /**
     * Single reused Toast, so that a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast;
    /**
     * Tint for the main controls and text. applyThemeColors overwrites it, and secondaryColor
     * holds the dimmer tint used by inactive shuffle and repeat indicators.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * onStop unbinds if either is set, so a bind still in flight is released as well.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Flags that gate both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. Only sharing starts out enabled.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareOptionEnabled;
    /**
     * Phase of the blink toggle; each timer tick shows or hides the current time and then flips
     * this flag.
     */
    private boolean timeBlinkOn;
    /**
     * Created in the constructor, which runs on the main thread for an activity, so posted
     * runnables run on the UI thread even when a task's callback fires elsewhere.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index taken from the AutoPlayTrack extra of the launching intent, -1 for none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first has both a
     * playlist and the service.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Timer that drives the current-time blink while the screen's playlist is paused. It is
     * started by startTimeBlink and stopped by resetTimeBlink.
     */
    private BlinkTimer blinkTimer;
    /**
     * Updates the seek bar and time label from the service and reposts itself every 1000 ms for as
     * long as the service reports that it is playing.
     */
    private Runnable progressUpdater;

    static {
        Audio48627.initialized = true;
        Audio48627.parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the sentinel defaults (-1 for unset ids and indexes) and builds the two service
     * connections and the two UI runnables, so they exist before onCreate or onStart use them.
     */
    public Audio48627() {
        this.appLabelId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = 0xDFFFFFFF;
        this.secondaryColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareOptionEnabled = true;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be the app's ServiceBinder; serviceRef.get() may yield
                // null, which the null checks below allow for.
                Audio48627.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio48627.this.serviceBound = true;
                // The player UI is refreshed before the playlists are reconciled. The blink starts
                // right away when the service is already paused on an equivalent playlist.
                Audio48627.this.updatePlayerUi();
                if (Audio48627.this.audioService != null && Audio48627.this.isPlayingCurrentPlaylist()
                        && Audio48627.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio48627.this.startTimeBlink();
                }
                // Reconciling needs both sides. If the service holds a different, non-empty
                // playlist, neither branch runs and the two lists stay separate.
                if (Audio48627.this.playlist != null && Audio48627.this.audioService != null) {
                    final Playlist servicePlaylist = Audio48627.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already has an equivalent playlist, the activity adopts
                        // the service's object so both share the current index and player state.
                        // playerType goes back to 0 and the cache flag is cleared.
                        if (Audio48627.this.playlist.isSameAs(servicePlaylist)) {
                            Audio48627.this.playlist = servicePlaylist;
                            Audio48627.this.audioService.playerType = 0;
                            Audio48627.this.audioService.setCacheEnabled(false);
                            final AudioListAdapter adapter = (AudioListAdapter) Audio48627.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service has no tracks, so it takes this screen's playlist as is.
                        Audio48627.this.audioService.setPlaylist(Audio48627.this.playlist);
                        Audio48627.this.audioService.playerType = 0;
                        Audio48627.this.audioService.setCacheEnabled(false);
                    }
                    // An explicit AutoPlayTrack index wins over the generic auto-play request.
                    // Both flags are cleared after use so that a later reconnect does not restart
                    // playback.
                    if (Audio48627.this.autoPlayTrack >= 0) {
                        Audio48627.this.playTrackAt(Audio48627.this.autoPlayTrack);
                        Audio48627.this.autoPlayTrack = -1;
                        Audio48627.this.autoPlayPending = false;
                    }
                    else if (Audio48627.this.autoPlayPending) {
                        Audio48627.this.playTrackAt(0);
                        Audio48627.this.autoPlayPending = false;
                    }
                }
                // Indicators are redrawn last because getShuffleMode and getRepeatMode can fall
                // back to the service's modes, which are readable only after connecting.
                Audio48627.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference.
                Audio48627.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same binder pattern as the audio connection. Once the connection arrives the
                // cache service is used straight away, without a null check.
                Audio48627.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio48627.this.cacheServiceBound = true;
                // The shared cache name is selected first, and the screen-specific file is then
                // loaded and merged. Reversing the two calls would merge before any cache is
                // selected.
                Audio48627.this.audioCacheService.selectCache("audio_cache.dat");
                Audio48627.this.audioCacheService.loadAndMerge("Audio48627_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio48627.this.cacheServiceBound = false;
                Audio48627.this.serviceHolder = null;
            }
        };
        // The timer's runnable does nothing while the current-time view is not yet known, so
        // blinking before layout is harmless.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio48627.this.currentTimeView != null) {
                    TextView view;
                    int visibility;
                    // The current-time label alternates between VISIBLE and INVISIBLE.
                    // INVISIBLE keeps its layout space, so the controls row does not shift while
                    // blinking.
                    if (Audio48627.this.timeBlinkOn) {
                        view = Audio48627.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        view = Audio48627.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    view.setVisibility(visibility);
                    Audio48627.this.timeBlinkOn = !Audio48627.this.timeBlinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio48627.this.audioService != null) {
                    if (Audio48627.this.seekBar != null) {
                        // -1 means no position. setProgress(-1) is clamped to 0 by the SeekBar,
                        // and the label shows "0:00".
                        final int position = Audio48627.this.audioService.getPosition();
                        if (position != -1) {
                            Audio48627.this.seekBar.setProgress(position);
                            Audio48627.this.setCurrentTimeText(TimeFormat.formatTime(position));
                        }
                        else {
                            Audio48627.this.seekBar.setProgress(position);
                            Audio48627.this.setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing makes the loop stop by itself on pause or
                        // stop. updatePlayerUi restarts it.
                        if (Audio48627.this.audioService.isPlaying()) {
                            Audio48627.this.seekBar.postDelayed(Audio48627.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" text for an item. Example: title "T", artist "A", no album, year
     * "Y" gives "T (A, Y)"; adding album "B" gives "T (A, B, Y)". Without a title the uri is used.
     * The result is wrapped in the listening_to format string, so it is not empty even for a null
     * item.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        final String withArtist = titleWithDetails + artist;
                        // With an artist, the album and the year follow it, each joined by ", ".
                        titleWithDetails = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + year;
                        }
                    }
                    else {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear) {
                            titleWithDetails = titleWithDetails + ", " + year;
                        }
                    }
                    title = titleWithDetails + ")";
                }
                // For shareable links the uri is appended after a space, for example "T (A) "
                // followed by the uri.
                text = audioItem.isShareableLink() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // An item with an empty title falls back to its uri, and with no uri either the
                // text stays "".
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending request first, so the rationale dialog and onRequestPermissionsResult can
     * find it later. When storage write permission is already granted, it dispatches the request
     * at once and clears it.
     */
    private void handleExportPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // This branch runs while the storage write permission is missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises showing a rationale, the dialog asks first, and the request is
            // made only after OK. The return leaves the pending fields set for the dialog's
            // handlers.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // BUTTON_NEGATIVE or any other button abandons the pending
                            // request. BUTTON_POSITIVE requests the permission with the
                            // stored code so onRequestPermissionsResult can resume it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio48627.this.pendingRequestCode = -1;
                                Audio48627.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio48627.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio48627.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio48627.this.pendingRequestCode = -1;
                                Audio48627.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio48627.this.pendingRequestCode = -1;
                        Audio48627.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The result arrives in onRequestPermissionsResult under the same requestCode.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Maps request codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
        // other code does nothing.
        switch (requestCode) {
            case 1: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis bounds how
     * old the saved file may be; callers pass 86400000 (24 hours) or 0. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.action.LOAD", null, this, Audio48627_PlaylistManager.class);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio48627_playlist.json");
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the trackInfo fields for the info dialog. streamInfo is compared by reference with
     * StreamInfo.empty(), so only a real result adds the song title and listener statistics.
     * Artist, album and year are set to "" so that those dialog sections are hidden.
     */
    private void setTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcastText;
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // The stream's current song goes below the item title after a blank line when it is
            // non-empty; otherwise the title stands alone.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : audioItem.title;
            // A non-zero streamStatus selects the online text. The listener counts and bitrate
            // follow on separate lines.
            shoutcastText = this.getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator + this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator + this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator + this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Can be called from a task callback. The task and pending item are cleared at once, and the
     * dialog work is posted to the UI handler: it removes the progress dialog (3), fills the
     * fields, resets the scroll to the top and shows the info dialog (2).
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.metadataTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio48627.this.removeDialog(3);
                    Audio48627.this.setTrackInfo(audioItem, streamInfo);
                    Audio48627.this.trackInfoScrollY = 0;
                    Audio48627.this.showingTrackInfo = true;
                    Audio48627.this.showDialog(2);
                    Audio48627.this.canFetchStreamInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary tint, and SHUFFLE keeps the current
     * icon in the primary tint. Any other value falls back to the secondary look and returns
     * early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and then to the service's one. The service list
     * is reshuffled only when it does not hold the same tracks, which avoids shuffling a shared
     * object twice. The mode is saved as PLAYLIST_MODE with a synchronous commit.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameTracks(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the repeat icon in the primary tint. The final color filter at
     * the end of the switch decides the tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first and then on the local playlist, redraws the indicator and
     * saves it as REPEAT_MODE. A null or empty message skips the toast, which the options menu
     * relies on.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same click listener is used for both buttons, so it must switch on `which`. Tapping
     * outside the dialog or pressing back reaches only the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while the service is playing this screen's playlist. Exactly
        // one of play and pause is visible; the other is GONE.
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false without a cache service or a file name; otherwise it checks the disk for the
     * path the cache service gives. PlaylistCacheTask calls it from its background work.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri and for the one uri whose info page last failed. All other live streams
     * may be queried.
     */
    private boolean canFetchStreamInfo(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used from API 23 when the app may not write system settings. OK opens the system screen for
     * this package with request code 50, and onActivityResult checks again and resumes through
     * handleExportPermission. Cancel and dismiss clear the pending request.
     */
    private void showWriteSettingsDialog(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio48627.this.pendingRequestCode = -1;
                        Audio48627.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.telretra.amharicaudiobible"));
                        Audio48627.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio48627.this.pendingRequestCode = -1;
                        Audio48627.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio48627.this.pendingRequestCode = -1;
                Audio48627.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track the service is currently on.
    private void mergeIntoCurrentPlaylist(final Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service that holds a list neither equal
        // to the previous one nor equivalent to the new one is left alone by the early return.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.isLoggingEnabled();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. The service's own index
                    // is reused only if it still points at the service's current item; otherwise
                    // the list is searched by item and then by uri. Example: the service plays an
                    // item at index 3, and the new list holds it at 5, so index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range is not applied, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so that the list and its row states match
                // what the service is doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Reached when the service has no list, or holds the previous or an equivalent list.
            // playerType is reset to 0 each time.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily and then reused, so
     * repeated calls replace the text on screen.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means derive the primary tint from the toolbar theme's contrast color; if there is no
     * toolbar theme, the previous primaryColor is kept. The secondary tint comes from the theme
     * when one exists and otherwise equals the primary. The shuffle and repeat indicators start in
     * the secondary tint, and updateModeIndicators recolors them per mode.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView playIcon = this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevIcon = this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and a telephony device for the ringtone type. Each failure shows a long toast
     * and stops. SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's cursor first, then plays only if the adapter has an item at that index
     * and the service is known. trackTitleView is cleared so the title view is looked up again.
     * When not yet bound, the same play intent is used to bind, and the UI updates once the
     * connection arrives.
     */
    private void playTrackAt(final int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }
        // The adapter cast assumes refreshPlaylistView installed an AudioListAdapter, and
        // recyclerView must exist, which onCreate ensures.
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(playlistIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setCacheEnabled(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", playlistIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the type label and appends a suffix, giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to a label: TYPE_ALARM is tested first, and ringtone and
     * notification are handled in the switch. Any other value, for example TYPE_ALL, throws
     * IllegalArgumentException with the value appended to "Invalid type: ".
     */
    private String getRingtoneTypeLabel(final int ringtoneType) {
        int labelId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    labelId = R.string.ringtone;
                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    labelId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
                }
            }
        }
        else {
            labelId = R.string.alarm_sound;
        }
        return this.getString(labelId);
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still survives through
     * onSaveInstanceState and is restored in onCreate.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Builds an empty playlist with the saved modes and this screen's class, and hands it to the
     * manager through the static setLoadedPlaylist slot. It then asks the manager to expand the
     * track resource arrays into it and save the result. The refresh animation runs until a
     * PLAYLIST_EXPANDED or expansion ERROR broadcast stops it.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio48627_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio48627/playlist_1";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.detailActivityClassName = this.getClass().getName();
        Audio48627_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48627_track_files);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48627_track_titles);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48627_track_descriptions);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48627_track_types);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio48627_playlist.json");
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the scroll position. Auto-play starts only if the service is preparing, or paused on a
     * different list, so playback of this list is not restarted. The requested index is consumed
     * even when nothing plays.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio48627));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !this.playlist.isSameAs(this.audioService.getPlaylist()))) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !this.playlist.isSameAs(this.audioService.getPlaylist()))) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named preferences shared by every screen that opens this file; the list position uses
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.telretra.amharicaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved mode first. Because loadSavedRepeatMode defaults to OFF whenever
     * preferences exist, the playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value first, then the playlist, the service and
     * SEQUENTIAL, where the later ones apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf requires the stored text to be an exact RepeatMode constant name; an unknown name
     * throws IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * The stored PLAYLIST_MODE must be an exact ShuffleMode constant name; the default is
     * SEQUENTIAL when the key is missing.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first fully visible row, defaulting to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, storing 0 when none is fully visible (-1), together
     * with the playlist's playback state and current index. It does nothing before the layout
     * manager exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar lazily, moves it to 0 and resets the time label to "0:00" even if the
     * bar is missing.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Compares playlists only, not playback state: a paused or stopped service with an equivalent
     * list still counts as playing this list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Write-settings permission exists from API 23 (M); on earlier releases it is granted at
     * install, so the check returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A device without a TelephonyManager counts as having telephony; PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Compares with the MEDIA_MOUNTED state string; read-only and unmounted storage both return
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    // When the refresh item is not there yet, the animation is started once the menu is created.
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        // true means the animation is still owed to the menu item, and onCreateOptionsMenu replays
        // it once the item exists.
        this.refreshing = pending;
    }

    /**
     * Clears both the action view and the owed flag, so a recreated menu does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshing = false;
    }

    /**
     * The seek bar is looked up again on each call. When the service plays an equivalent list, the
     * bar, times, title and play/pause state come from it. Otherwise every control is reset to the
     * idle state showing no_track.
     */
    private void updatePlayerUi() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the current one only when none is shown or the
                    // text is no_track, so that a text already set by a broadcast or by the saved
                    // state is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.formatTime(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    final int duration = this.audioService.getDuration();
                    // Duration -1 means unknown and shows "0:00". Example: duration 125000 ms goes
                    // through TimeFormat into the total-time label.
                    this.setTotalTimeText(duration != -1 ? TimeFormat.formatTime(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; the loop stops by itself when
                        // playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed again on each update. A user drag seeks only while the
                // service plays this list; otherwise it just moves the label.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio48627.this.audioService != null) {
                            if (Audio48627.this.isPlayingCurrentPlaylist()) {
                                Audio48627.this.audioService.seekTo(progress);
                            }
                            Audio48627.this.setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            // Stops the blink so the idle screen shows a steady "0:00". The rows are redrawn so
            // that no row keeps a playing state.
            this.resetTimeBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager's static slot before SAVE starts, so the service
     * has an object to write to the JSON file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.action.SAVE", null, this, Audio48627_PlaylistManager.class);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio48627_playlist.json");
        Audio48627_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Each indicator takes its mode from preferences first, through getShuffleMode and
     * getRepeatMode.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Needs both the timer and the view. The view ends VISIBLE, so a stop in the middle of a blink
     * does not leave the time hidden.
     */
    private void resetTimeBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(final int trackIndex) {
        // Negative indexes, such as a position with no row, are ignored.
        if (trackIndex < 0) {
            return;
        }
        this.playTrackAt(trackIndex);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id carries the action and its item id carries the track index; for
     * example, sharing track 4 is group 4, id 4. The info entry (group 6) is added only when the
     * item exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio48627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen is reachable in the "material" style.
        return Audio48627.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted
     * and a request is pending, it continues with the storage check; if not, the pending request
     * is dropped. The superclass receives every result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleExportPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play hands this playlist to the service and starts it at the current index, or 0 without
        // a playlist. The service may then replace whatever list it held.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advanceToNext(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, and the toast confirms the new one.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (this.getRepeatMode()) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the track index; -1 marks an item not built by
        // onCreateTrackContextMenu, which goes to the superclass.
        final int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info: the item is stored, and dialog 3 is shown, whose onPrepareDialog starts the
        // fetch. A missing playlist or item still returns true.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(trackIndex);
                if (item != null) {
                    this.pendingAudioItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Groups 1 to 3 run only when allowed. Without write-settings permission, the
                // settings dialog runs first; otherwise the storage permission check follows at
                // once.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleExportPermission(1, trackIndex);
                        break;
                    }
                    this.showWriteSettingsDialog(1, trackIndex);
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleExportPermission(2, trackIndex);
                        break;
                    }
                    this.showWriteSettingsDialog(2, trackIndex);
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleExportPermission(3, trackIndex);
                        break;
                    }
                    this.showWriteSettingsDialog(3, trackIndex);
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            final String nowPlayingText = this.getNowPlayingText(item);
                            // If the now-playing text is empty, the share falls back to the
                            // listening_to text with the app name.
                            final String shareText = nowPlayingText.length() == 0
                                    ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appLabelId)) : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download and then play: a PLAY intent for this track and playlist is wrapped in a
            // PendingIntent with a fresh request code, together with a PendingIntent for reloading
            // the playlist. The cache service fires it after downloading. Only remote, non-live
            // items qualify.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        final int requestCode = NotificationIds.nextId();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio48627_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.telretra.amharicaudiobible.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio48627_PlaylistManager.createLoadIntent(this, "Audio48627_playlist.json");
                        playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service, carrying the same
                            // uri and autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only, with no autoplay. The bound cache service is used directly, and a
            // DOWNLOAD intent is sent when it is not bound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.audioCacheService.download(item.uri, false);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track through playTrackAt.
            case 14:
            case 15: {
                this.playTrackAt(trackIndex);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop apply only when the service plays this list and the index is
                // selectable. playerType and the cache flag are cleared first.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCacheEnabled(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 0;
                    this.audioService.setCacheEnabled(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Resets a track's saved position. For the service's current track it also seeks to 0;
            // for other tracks only the cache progress is cleared. The rows are redrawn only when
            // something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 0;
                        this.audioService.setCacheEnabled(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting the cached file uses the bound cache service, or sends a DELETE intent when
            // it is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(trackIndex);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.audioCacheService.deleteCache(item.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The music controls stub is inflated before the buttons are looked up, because play,
        // pause, prev and next live inside it.
        super.onCreate(bundle);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio48627_activity_title);
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id. When inflation yields
            // nothing, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView must exist in the layout; later code calls getAdapter on it without a null
        // check.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppNameResolver.getAppNameId(this);
        }
        boolean metadataInProgress;
        // A restored state counts as a metadata fetch in progress when the info dialog was showing
        // or an item was still pending. This later decides the playlist load age.
        if (bundle != null) {
            metadataInProgress = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = metadataInProgress;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingAudioItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                metadataInProgress = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            metadataInProgress = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read on every create, including recreation, and -1 means
            // no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load is started only when the manager is neither loading nor expanding. An expandable
        // list is loaded with a 24-hour age limit, or 0 while track info is on screen or pending;
        // a plain list is built directly from the four resource arrays.
        if (!Audio48627_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio48627_track_types, R.array.Audio48627_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.loadPlaylist(!this.showingTrackInfo && !metadataInProgress ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio48627/playlist_1";
                final Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio48627_track_files, R.array.Audio48627_track_titles, R.array.Audio48627_track_descriptions, R.array.Audio48627_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.detailActivityClassName = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes expandability; a restored
            // state keeps the saved flags. The animation is started if an expansion is running.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio48627_track_types, R.array.Audio48627_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Audio48627_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation is recorded, using the window service's default
        // display.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme; onToolbarSwatchReady
        // may call it again with a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates the track info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState to use. Dialog 3 is an indeterminate progress dialog; its cancel
     * listener stops a running fetch and clears the pending item.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio48627.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio48627.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio48627.this.metadataTask != null) {
                            Audio48627.this.metadataTask.cancel(true);
                            Audio48627.this.metadataTask = null;
                            Audio48627.this.pendingAudioItem = null;
                            Audio48627.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the toolbar with an icon when enabled, and otherwise
        // removed.
        if (this.shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set. An animation owed from earlier is
        // started now that the item exists.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled so that it cannot post results to a destroyed
        // screen; the service reference is dropped with it.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expansion, so restoreListPosition can return to it
            // after the new list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.startPlaylistExpand();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's track: its title, if it is not no_track, plus
                // the uri of a shareable link. Without a service track, the now-playing text of
                // this list's current item is used, and with neither, the app name.
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppNameResolver.getAppName(this, this.appLabelId)) : text;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause, so it survives the process being killed while
        // in the background.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty and is hidden with GONE
            // otherwise, including its heading and divider line.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has laid out its content.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio48627.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Starting the fetch here, when dialog 3 is about to show, ties the task to the
            // progress dialog that can cancel it.
            final AudioItem pendingItem = this.pendingAudioItem;
            if (pendingItem != null) {
                // A live stream is queried by uri only when canFetchStreamInfo allows it. Otherwise
                // the dialog shows the item without stream info.
                if (pendingItem.type.isLiveStream()) {
                    if (this.canFetchStreamInfo(pendingItem.uri)) {
                        this.pendingAudioItem = pendingItem;
                        final AssetInfoTask streamInfoTask = new AssetInfoTask(new StreamInfoCallback() {
                            @Override
                            public final void streamInfoResult(final StreamInfo streamInfo, final Object extra) {
                                if (streamInfo == null) {
                                    // A failed page is remembered, so this stream is not asked again.
                                    Audio48627.this.lastBadHtml = pendingItem.uri;
                                }
                                Audio48627.this.showTrackInfo(pendingItem, streamInfo);
                            }
                        });
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }
                this.pendingAudioItem = pendingItem;
                final StreamInfoCallback streamInfoCallback = new StreamInfoCallback() {
                    @Override
                    public final void streamInfoResult(final StreamInfo streamInfo, final Object extra) {
                        Audio48627.this.showTrackInfo(pendingItem, streamInfo);
                    }
                };
                // Asset tracks are read through a file descriptor, with the playlist folder as a
                // prefix when non-empty: folder "f" and uri "a.mp3" open "f/a.mp3", and an empty
                // folder opens "a.mp3".
                if (pendingItem.isAsset()) {
                    final AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(streamInfoCallback);
                    this.metadataTask = assetTrackInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTrackInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio48627.this.showTrackInfo(pendingItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track is read remotely by uri with the same callback.
                final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(streamInfoCallback);
                this.metadataTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no pending item, dialog 3 has nothing to wait for and is removed through a
            // posted runnable.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio48627.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks the off entry.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem checkedShuffleItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem checkedRepeatItem = repeatMenu.findItem(checkedId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, sent when the request is interrupted, counts as denied.
                // Code 3 maps to alarm type 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, including codes passed to the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist reacts: a manager status of EXPANDED triggers a new
        // expansion, SAVED reloads with a 24-hour limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistStatus status = Audio48627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set to true when the framework asks for a retained instance during recreation; onPause
        // resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch is running; its presence makes onCreate
        // treat the fetch as in progress.
        if (this.pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll position is taken from the view only while it is showing; otherwise
        // the last stored trackInfoScrollY is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshing);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the play mode from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayMode(this);
        // Binds with a START intent unless a bind is already done or in flight, which prevents a
        // second bind to the same connection.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent("com.telretra.amharicaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so every start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.telretra.amharicaudiobible.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telretra.amharicaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs before the service connects, using any audioService reference kept from earlier;
        // onServiceConnected updates the UI again.
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        // The expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes to the same JSON file do not overlap.
        super.onStop();
        if (this.playlistExpandable && !Audio48627_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds when bound or still binding and resets both flags, so onStart binds again next
        // time.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart, and the refresh
        // animation is stopped because the menu item may not survive.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // The next connection starts the blink again while this playlist is paused.
        this.resetTimeBlink();
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // color is the swatch color, -1 when there is none. textColor goes to applyThemeColors, where -1
        // means use the theme.
        if (color != -1) {
            this.swatchColor = color;
            final LinearLayout linearLayout = this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telretra.amharicaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED adopt the list from the
     * manager's static slot, reapply the saved modes, merge it into the service and refresh the
     * screen. NOT_LOADED falls back to expanding the resources, and an ERROR with status
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the list to the service is decided before this.playlist is
                // replaced, because it compares the service's list with the old one. A service
                // with no list also qualifies.
                boolean updateService = true;
                if (Audio48627.this.audioService == null
                        || (Audio48627.this.audioService.getPlaylist() != null && !Audio48627.this.audioService.getPlaylist().isSameAs(Audio48627.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio48627.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio48627.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio48627_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio48627.this.playlist = loadedPlaylist;
                    Audio48627.this.playlist.repeatMode = repeatMode;
                    Audio48627.this.playlist.shuffleMode = shuffleMode;
                    Audio48627.this.mergeIntoCurrentPlaylist(Audio48627.this.playlist);
                    Audio48627.this.refreshPlaylistView();
                    Audio48627.this.updateModeIndicators();
                    // A loaded list is saved again after its modes are reapplied. The blink
                    // resumes if the service is paused on this list.
                    Audio48627.this.savePlaylist();
                    if (updateService) {
                        Audio48627.this.audioService.setPlaylist(Audio48627.this.playlist);
                        Audio48627.this.audioService.playerType = 0;
                    }
                    Audio48627.this.updatePlayerUi();
                    if (Audio48627.this.audioService != null && Audio48627.this.isPlayingCurrentPlaylist()
                            && Audio48627.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio48627.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio48627.this.startPlaylistExpand();
                return;
            }
            // Same adoption as LOADED but without saving, since the expansion request already
            // asked the manager to save. The animation stops even when no list was handed over.
            if ("com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio48627.this.audioService == null
                        || (Audio48627.this.audioService.getPlaylist() != null && !Audio48627.this.audioService.getPlaylist().isSameAs(Audio48627.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio48627.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio48627.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio48627_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio48627.this.playlist = loadedPlaylist;
                    Audio48627.this.playlist.repeatMode = repeatMode;
                    Audio48627.this.playlist.shuffleMode = shuffleMode;
                    Audio48627.this.mergeIntoCurrentPlaylist(Audio48627.this.playlist);
                    Audio48627.this.refreshPlaylistView();
                    Audio48627.this.updateModeIndicators();
                    if (updateService) {
                        Audio48627.this.audioService.setPlaylist(Audio48627.this.playlist);
                        Audio48627.this.audioService.playerType = 0;
                    }
                }
                Audio48627.this.stopRefreshAnimation();
                return;
            }
            if (!"com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telretra.amharicaudiobible.Audio48627.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws;
                // only ERROR_EXPANDING stops the refresh animation.
                final String status = intent.getStringExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio48627.this.stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays an equivalent playlist, so the screen does
     * not show another list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio48627.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.telretra.amharicaudiobible.extra.STATE");
                intent.getIntExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets progress to 0.
                    // Stopped resets the bar and blanks a real title. Playing updates everything
                    // and restarts progress. Paused shows play and starts the blink.
                    case Preparing: {
                        if (Audio48627.this.audioService != null) {
                            Audio48627.this.setTrackTitle(Audio48627.this.audioService.getTrackTitle());
                        }
                        Audio48627.this.updatePlayPauseButtons(true);
                        Audio48627.this.resetTimeBlink();
                        if (Audio48627.this.seekBar != null) {
                            Audio48627.this.seekBar.setProgress(0);
                        }
                        Audio48627.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio48627.this.resetSeekBar();
                        Audio48627.this.updatePlayPauseButtons(false);
                        Audio48627.this.resetTimeBlink();
                        if (Audio48627.this.statusText != null && !Audio48627.this.statusText.equals(Audio48627.this.getString(R.string.no_track))) {
                            Audio48627.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio48627.this.updatePlayerUi();
                        Audio48627.this.updatePlayPauseButtons(true);
                        Audio48627.this.resetTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio48627.this.updatePlayPauseButtons(false);
                        Audio48627.this.startTimeBlink();
                        break;
                    }
                    default:
                        break;
                }
                // After each state change the rows are redrawn so that row indicators match the
                // new state.
                final RecyclerView.Adapter adapter = Audio48627.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio48627.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0 and shows "0:00".
                    final int position = intent.getIntExtra("com.telretra.amharicaudiobible.extra.SEEK_POSITION", 0);
                    Audio48627.this.seekBar.setProgress(position);
                    Audio48627.this.setCurrentTimeText(TimeFormat.formatTime(position));
                }
                return;
            }
            if ("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telretra.amharicaudiobible.extra.NOW_PLAYING_TEXT");
                // While the service is stopped and a real title is shown, a new non-empty text
                // blanks the title instead. An empty or missing text shows no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio48627.this.audioService != null && Audio48627.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio48627.this.statusText != null && !Audio48627.this.statusText.equals(Audio48627.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio48627.this.getString(R.string.no_track);
                }
                Audio48627.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED".equals(action) && "com.telretra.amharicaudiobible.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title line. TRACK_CHANGED takes no
                // action here.
                final String errorMessage = intent.getStringExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio48627.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache entries of the owner's playlist in line with the files on disk and, when
     * the service is known, with its playback state. owner must be set before execute.
     * doInBackground returns a Boolean saying whether any entry changed, and onPostExecute redraws
     * the rows only then.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio48627 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                final boolean storageReady = NetworkState.isStorageReady();
                final boolean connected = NetworkState.isConnected();
                if (this.owner.audioService != null) {
                    final boolean sameAs = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used, so no row of
                    // this list matches the service's current track.
                    final AudioItem currentItem = sameAs ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matches = item.isSameItem(currentItem);
                            if (this.owner.audioCacheService.isLoaded(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while storageReady is true and the
                                // cached file exists. A downloaded, unpinned entry is pinned under
                                // the same condition and is otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.status;
                                // QUEUED downloads are queued again when a network is
                                // connected, for remote non-live items only.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matches)) {
                                    this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // the entry unchanged through continue.
                            if (sameAs && matches) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        audioCacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only pins are reconciled: invalid pins are removed, valid
                    // downloads are pinned, and downloads whose files are gone go back to NONE.
                    final int size = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.isLoaded(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task does not touch the list. Otherwise the rows are redrawn only when
            // the background pass changed something and the owner still has its RecyclerView.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
