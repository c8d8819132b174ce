/*
 * Shows a playlist as a scrolling track list and turns taps, context-menu picks and options-menu
 * picks into commands for a bound audio playback service and an audio cache service. In onCreate
 * the playlist is either built at once from resource arrays or, when it is expandable, requested
 * from the playlist manager service; that service's broadcasts then install the loaded or expanded
 * playlist, hand it to the player and refresh the list. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so player updates
 * reach the screen only between those calls. Player broadcasts plus a one-second progress runnable
 * keep the seek bar, times, title and play/pause buttons current, but only while the service holds
 * this activity's playlist. Shuffle and repeat modes are stored in shared preferences and copied
 * into both playlists, and ringtone actions pass write-settings and storage permission checks
 * before a separate service is started.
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
import android.support.v4.content.LocalBroadcastManager;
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

/*
 * Audio activity: shows the track list and controls playback through the audio service
 * (play, pause, previous/next, shuffle and repeat, track info, ringtones and sharing).
 */
public class Audio46099 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.TrackSelectionListener,
        AudioListAdapter.TrackContextMenuListener,
        ListenerHost.OnItemActionListener,
        ListenerHost.ErrorListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it with this activity and the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when a swatch colour other than -1 arrives, and used there
     * as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view could not be found.
     * It is saved and restored with the instance state, and it is compared with the no-track
     * string to decide whether a new title may overwrite the current one.
     */
    private String statusText;
    /**
     * Assigned when the player connection is established and cleared only in onDestroy, so after
     * onStop or a disconnect it still refers to the last connected service. Most uses check it for
     * null first.
     */
    private AudioService audioService;
    /**
     * This and the two receiver fields below are created and registered in onStart and
     * unregistered and set to null in onStop, so a non-null value means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Holds the result of bindService from onStart and is set again when the connection arrives. A
     * refused bind leaves it false, so the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives and again after onStop. Cache actions that find it
     * null fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a reconciliation running in the background does not
     * outlive the bindings it reads.
     */
    private CacheSyncTask cacheSyncTask;
    // Track info dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the track info scroll view. onSaveInstanceState stores it while dialog 2 is
     * showing, onPrepareDialog reapplies it after layout, and it is reset to 0 whenever freshly
     * fetched info is shown.
     */
    int infoScrollY;
    /**
     * Title of the track info dialog. This and the info strings below fill dialog 2 and are saved
     * in and restored from the instance state, so a recreated dialog shows the same text; a null
     * or empty value hides that section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is set before progress dialog 3 is shown, read by
     * onPrepareDialog to start the fetch, and cleared when the result arrives, when the fetch is
     * cancelled or in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info query returned null; dialog 3 does not query that uri
     * again and shows empty stream info for it instead. Declared volatile, so a write made on
     * another thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager service rather than being built
     * directly from resources. It decides whether onRestart reloads and onStop saves the playlist,
     * and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next player connection starts track 0, and refreshList does so if the service
     * is preparing or paused on another playlist; both paths then clear it.
     */
    private boolean autoPlay;
    /**
     * Set when the framework asks for retained state during a configuration change, and cleared in
     * onPause.
     */
    private boolean retainingInstance;
    // UI fields
    protected RecyclerView recyclerView;
    /**
     * Read by saveListPosition and restoreListPosition to store and bring back the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. While it is null,
     * showRefreshAction records a pending request instead of showing the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner once the item exists. The flag is kept across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 shows fetched info. onPrepareDialog fills the dialog only when it is
     * set, and both the OK button and cancelling the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds a playlist that isSameAs this one,
     * the connection callback replaces this reference with the service's instance, so the list and
     * the player share one current index and state.
     */
    private Playlist playlist;
    private ServiceHandle cacheHelper;
    /**
     * Looked up lazily and set to null in onStop, so the next updateControls finds it again.
     * progressUpdater stops rescheduling itself once this is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. playTrack and onStop set it to null, which lets updateControls replace
     * the title with the service's track title on its next run.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet. The resolved name is the fallback
     * share text when nothing better is known.
     */
    int appNameResId = -1;
    /**
     * Request code of a ringtone, notification or alarm action waiting for a permission (1, 2 and
     * 3 respectively), or -1 when none is waiting; pendingItemIndex holds the playlist row it
     * applies to. Both are cleared whenever the request finishes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from the podcast preferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created once and reused, so a new mode message replaces the text of the one
     * already shown rather than queuing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint until applyTheme derives colours from the toolbar theme. activeColor tints the
     * playback controls and an enabled mode indicator, inactiveColor a disabled one.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * True between onServiceConnected and a disconnect or onStop. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending, and onStop unbinds a pending connection as well as a completed one.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These three flags gate the ringtone, notification sound and alarm sound entries in the track
     * context menu and the handling of those entries; allowShare gates the share entry the same
     * way.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    /**
     * When true the share action is pinned to the toolbar with its icon; otherwise
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blink timer applies to the current time view on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Activities are constructed on the main thread, so runnables posted here from info-task
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. The player
     * connection or refreshList plays it and resets it to -1, whichever gets to it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the bound service, refreshes the controls, reconciles the activity's playlist with
     * the one on the service and then performs any pending auto-play. The connection is bound in
     * onStart and, when needed, in playTrack, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the null checks
            // below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so isPlayingThisPlaylist here still compares
            // against the activity's own playlist.
            updateControls();

            // Keep the time blinking while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // When the service holds a non-empty playlist that isSameAs this one, the activity
            // switches to the service's instance and points the adapter at it. When the service
            // holds no playlist or an empty one, this playlist is handed over without starting
            // playback. A different non-empty playlist on the service is left as it is.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        // Replace the activity playlist with the one on the audio service
                        playlist = currentPlaylist;
                        // Player type 0 and caching off are set on every hand-over this activity
                        // makes to the service.
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Playlist is not on the audio service, so hand it over without playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                }

                // A track index from the intent wins over autoPlay. Either way the request is
                // consumed here, so refreshList does not start the same track a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
            // Called last so the indicators are drawn after any playlist swap; the modes
            // themselves come from preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared and audioService keeps its last value, which is why
            // playTrack binds again when it finds serviceBound false.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Marks the cache service as bound and passes it the shared cache file name through
            // selectCache and then this activity's own cache file name through loadAndMerge, in
            // that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio46099_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again.
            cacheBound = false;
            cacheHelper = null;
        }

    };

    /**
     * Each tick flips blinkVisible, so consecutive ticks alternate between showing and hiding the
     * current time. startTimeBlink starts it on pause, and stopTimeBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked the view up; blinkVisible flips
            // only when the view exists, so each tick alternates visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. Each run posts the next one
     * only if the service reports playing and the seek bar is still set, so pausing, stopping or
     * onStop (which drops the seek bar) ends the chain until updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known; the time then reads "0:00" and the
                // progress is set to -1, which the seek bar clamps to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * A colour of -1 means no swatch was found, so the controls keep their background. The text
     * colour goes to applyTheme in both cases, where -1 again means deriving the colour from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * Builds the analytics event name "audio_event" from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts the playlist manager service with the playlist file name and a maximum age in
     * milliseconds. PlaylistManagerReceiver handles the LOADED broadcast by installing the
     * playlist and NOT_LOADED by expanding it afresh from the resource arrays.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.telretra.amharicaudiobible.Audio46099.PlaylistManager.action.LOAD",
                null,
                this,
                Audio46099_PlaylistManager.class);
        // expandPlaylist and savePlaylist pass this same file name, so loads, expansions and saves
        // all work on one JSON file.
        loadIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio46099_playlist.json");
        loadIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Lays out the controls, restores saved dialog, title and menu state, reads the auto-play
     * request and then either builds the playlist from resource arrays or leaves it to the
     * playlist manager service. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Fetched first because onStart registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio46099_activity_title);

        // Set up the controls
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Inflating replaces the stub with the music controls layout; NO_ID as inflated id
            // keeps whatever id the inflated root declares in its own layout.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached. The activity is the click listener for
        // all six controls, and onClick dispatches by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the recycler that adapter changes do not change its own size, so
        // it can skip a full relayout when rows change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; -1 is the unresolved marker.
        if (appNameResId == -1) {
            appNameResId = AppNameResolver.getAppNameId(this);
        }

        // Restore the track info state, if it exists
        if (bundle != null) {
            // Restores what onSaveInstanceState wrote: the track info dialog fields and fetch
            // state, the title text, the refresh spinner state and whether the playlist is
            // expandable. The keys must match the ones written there.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");

            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // Putting the saved title back through setTrackTitle shows it before the service
            // reconnects and refreshes the controls.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner requested before recreation is shown again once the options menu is built.
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack stays -1 when the intent carries no AutoPlayTrack extra.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = false;

        // Initialize the playlist
        if (!Audio46099_PlaylistManager.isLoading(this)) {
            // No second load is started while the manager is already loading. Otherwise
            // Playlist.isExpandable decides, from the track type and file arrays, whether the
            // manager loads the playlist from its JSON file or the playlist is built here at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio46099_track_types,
                    R.array.Audio46099_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                needRefresh = true;
                // A max age of 0 is passed while track info is showing or being fetched.
                startPlaylistLoad((showingTrackInfo || pendingItem != null) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Builds the playlist directly from the file, title, description and type arrays,
                // with the fixed path, automatic expansion, the stored shuffle and repeat modes
                // and this class as detail activity. refreshList then binds it to the list and
                // handles any auto-play.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Audio46099/playlist_2";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this,
                                R.array.Audio46099_track_files,
                                R.array.Audio46099_track_titles,
                                R.array.Audio46099_track_descriptions,
                                R.array.Audio46099_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.detailActivityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running load, both flags are computed from the resource
            // arrays; after recreation the restored values stay as they are.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio46099_track_types,
                        R.array.Audio46099_track_files);
            }
            // When an expansion is already running, the spinner is shown, or recorded until the
            // options menu exists.
            if (Audio46099_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into its container
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Gives the controls theme-derived colours before any toolbar swatch arrives.
        applyTheme(-1);
    }

    /**
     * Picks the active tint (the passed text colour, or with -1 the contrast colour of the toolbar
     * theme) and an inactive tint derived from it, then tints the controls. With -1 and no toolbar
     * theme attribute, activeColor keeps its previous value. Shuffle and repeat start in the
     * inactive tint; updateModeIndicators later switches an enabled mode to the active one.
     */
    private void applyTheme(int textColor) {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeAttr));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }
        // Falls back to the active tint when there is no toolbar theme to derive a secondary
        // colour from.
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Stops the blinking and leaves the current time visible
    private void stopTimeBlink() {
        // The timer is stopped only once the current time view has been looked up, and the view is
        // then forced visible so stopping between ticks does not leave the time hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is looked up on first use and cached for later calls.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Used for the Stopped state; it clears the progress and current time but leaves the total
     * time untouched.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Synchronises the controls with the service. When the service holds this playlist, the seek
     * bar gets the duration as maximum, the current and total times and a seek listener, the title
     * is replaced if needed and progress polling starts while playing. Otherwise everything is
     * reset to the no-track state and the list is redrawn.
     */
    private void updateControls() {
        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the title view has not been cached yet,
                    // no title is known or the title is the no-track text, so now-playing text set
                    // by a broadcast is not replaced by the plain track title. playTrack and
                    // onStop clear the cached view to force the replacement.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String posCurrent;
                    // -1 from the service means no position or duration is known yet, and is shown
                    // as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posCurrent = TimeFormat.formatTime(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        posCurrent = "0:00";
                    }
                    setCurrentTimeText(posCurrent);
                    int duration = audioService.getDuration();
                    String posTotal;
                    if (duration != -1) {
                        posTotal = TimeFormat.formatTime(duration);
                    }
                    else {
                        posTotal = "0:00";
                    }
                    setTotalTimeText(posTotal);

                    // Starts the one-second progress polling; progressUpdater reschedules itself
                    // from here on for as long as the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still holds this playlist, but the
                // time label follows the thumb either way. Changes made in code (fromUser false)
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The seek bar is disabled so no drag can reach a service that holds another
                // playlist or none.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // The no-track title and stopped blink leave no trace of another playlist's
                // playback on this screen.
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(); // Clear any playback markers among the list items
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio46099_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Asks the shared parent checker whether the parent screen can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not consulted; canWriteSettings is asked again, and if the permission is now
     * granted the pending ringtone, notification or alarm request continues in saveAsSound,
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: // Write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        saveAsSound(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop reach the service as
     * intents; previous and next reach the service only while it holds this playlist and otherwise
     * just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist. Nothing happens before the first
            // connection.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on another playlist or unknown, previous only moves the local
            // current index and redraws the list, so the marked row changes without any playback.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    // Next works the same way, advancing the local cursor with the MANUAL reason.
                    playlist.advanceToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles between its two modes and reports the new one in a toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a press while repeating
            // one track, for example, switches to repeating all tracks.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone only, that the device has phone service;
     * the first failing check shows a toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the ringtone type.
     */
    private void setItemAsSound(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the playlist is treated like a missing item.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent setIntent = new Intent(this, SetRingtoneService.class);
        setIntent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        setIntent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setIntent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setIntent);
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Builds the "listening to" text for a track: the title, then artist, album and year in
     * parentheses separated by commas with empty ones skipped, then the uri after a space when the
     * item is a shareable link. For title "Track 1", no artist, album "Album" and year "2001" the
     * message is "Track 1 (Album, 2001)"; with only a year it is "Track 1 (2001)". Without a title
     * the uri alone is used, and with neither the format receives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }

                if (item.isShareableLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                msg = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes index the playlist's current track, then, if the adapter has an item there and a
     * service is known, hands the playlist to the service and starts playback of that index. If
     * the service is not bound, binding with the same intent lets the connection callback refresh
     * the controls; otherwise they are refreshed here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist, so a row with no adapter item
        // starts nothing, although the playlist cursor has already moved.
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes updateControls show the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {

                updateControls();
            }
        }
    }

    /**
     * Each entry carries the row index as item id and the action as group id, and
     * onContextItemSelected reads both back. Track info needs an item at the row, and the ringtone
     * entry also needs phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int rowIndex) {
        if (playlist != null && playlist.isValidIndex(rowIndex)) {
            AudioItem item = playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as the playlist row. An item id of -1 is not a
     * row and goes straight to the superclass, and unknown groups also fall through to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean used = true;
        switch (menuItem.getGroupId()) {
            case 6: // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // Storing the item before showing progress dialog 3 is what makes its
                        // onPrepareDialog start the info fetch.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 1, 2 and 3 double as request codes for ringtone, notification and alarm.
            // Without write-settings permission the user is asked first and the request continues
            // in onActivityResult.
            case 1: // Ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        saveAsSound(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // Notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        saveAsSound(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // Alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        saveAsSound(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // Share
                // Sharing builds a plain-text send intent from describeTrack, with the app name as
                // fallback text; a missing item or playlist shows a toast instead.
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String shareText = describeTrack(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Cache management
            case 11: // Play once cached
                // Play once cached: for a remote, non-live item, builds a PLAY intent for
                // AudioService carrying the row, player type, playlist id, playlist manager
                // prefix, title and a pending intent that reloads the playlist file, and wraps it
                // in a pending intent the cache service receives with the download request.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null
                            && item.isRemote()
                            && !item.type.isLiveStream()) {

                        // Each pending intent gets a fresh request code from NotificationIds, so
                        // it is not matched to an earlier pending intent whose intent only differs
                        // in its extras.
                        int playbackRequestCode = NotificationIds.nextId();

                        String title = item.title;

                        Intent playbackIntent = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", index);
                        playbackIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playbackIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }

                        String playlistManagerPrefix = Audio46099_PlaylistManager.getActionPrefix();
                        playbackIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.telretra.amharicaudiobible.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio46099_PlaylistManager.createLoadIntent(this, "Audio46099_playlist.json");

                        playbackIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playbackRequestCode, playbackIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with autoplay on.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of a remote, non-live item, without autoplay, through the bound
            // service or a DOWNLOAD intent.
            case 12: // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null
                            && item.isRemote()
                            && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track, so a menu opened on another row changes nothing.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Forgetting progress seeks the player to 0 when the row is the current track of this
            // playlist on the service, and sets the stored cache progress for the row's uri to 0
            // whenever the cache service is bound. The list is redrawn only if something was
            // cleared.
            case 18: // Forget track progress
                if (audioService != null && playlist != null) {
                    boolean progressCleared = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(index),
                                    0);
                        }
                        progressCleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(
                                playlist.getUri(index),
                                0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service or, without it,
            // through a DELETE intent.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                used = false;
                break;
        }
        return used || super.onContextItemSelected(menuItem);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes before the menu
     * is shown; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem selectedItem = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: break;
                }
                MenuItem selectedItem = subMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items left with used false are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = true;
        switch (item.getItemId()) {
            // The shuffle entries apply the mode without a toast and still leave the item to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                used = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                used = false;
                break;

            // The repeat entries need a playlist; without one they are passed to the superclass
            // unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    used = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // The scroll position is saved first so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text comes from the service's track title and link when it has a track, else
            // from the playlist's current item via describeTrack, and falls back to the app name.
            // A title equal to the no-track text is not shared.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index, i.e. getCurrentIndex is not
                    // -1.
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;

            default:
                used = false;
                break;
        }
        return used || super.onOptionsItemSelected(item);
    }

    /**
     * Named preferences file for the shuffle and repeat modes. getPreferences, used for the list
     * position, is a separate file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telretra.amharicaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state and current track when there is a playlist.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before this method
                // returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Scrolls back to the saved first row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; valueOf throws for a stored name that
     * matches no mode. Null comes back only without a preferences object, which is the one case in
     * which getRepeatMode falls back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, updates the indicator,
     * persists the mode and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, under the PLAYLIST_MODE key with SEQUENTIAL as
     * default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist. The local one is
     * reshuffled each time SHUFFLE is chosen; the service's one only when there is no local
     * playlist or hasSameTracks reports that the two differ. The mode is then shown on the
     * indicator, persisted and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !currentPlaylist.hasSameTracks(playlist) : true) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive tint; SHUFFLE keeps the current icon
     * and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; of the
     * three, only OFF is drawn in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The stored preference wins; the local playlist, then the service and finally OFF are used
     * only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gate used by the receivers and controls: true only when a service is known, a local playlist
     * exists and the service's playlist isSameAs it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays and save it
     * afterwards. A builder with path, modes and detail class but no resource arrays is stored as
     * the manager's loaded playlist first, and the resource array ids travel as extras.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent(
                "com.telretra.amharicaudiobible.Audio46099.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio46099_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Audio46099/playlist_2";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.detailActivityClassName = getClass().getName();

        // Set before the service is started, so the manager already holds it when the EXPAND
        // intent arrives.
        Audio46099_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        playlistIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio46099_track_files);
        playlistIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio46099_track_titles);
        playlistIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio46099_track_descriptions);
        playlistIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio46099_track_types);

        playlistIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio46099_playlist.json");
        // PlaylistManagerReceiver hides the spinner shown below on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        playlistIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and then handles any
     * pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created once with this activity as its selection, context-menu and
            // item-action listener; later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio46099));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play starts only when the service is preparing, or paused on a different playlist;
        // any other state is left alone. For example, autoPlayTrack 3 with the service paused on
        // another playlist plays track 3. The requested index is consumed whether or not it
        // played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * Inflates the list menu, pins the share action or removes it, and keeps the refresh item only
     * when needRefresh is set, showing a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Removes the spinner and drops any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows a progress spinner as the refresh item's action view, or defers it through
     * startProgressWhenReady while the menu has not been created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Shown once the options menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Pause is visible only when the service is playing and holds this playlist, and play is
     * visible in every other case, so the two never show together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseForThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseForThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseForThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds the player with a START intent unless it is bound or a bind is pending, binds the
     * cache service, registers the three local receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.telretra.amharicaudiobible.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound records whether bindService accepted the request, so a refused bind is
            // tried again at the next start.
            cacheBound = bindService(new Intent("com.telretra.amharicaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.telretra.amharicaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telretra.amharicaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService is not cleared in onStop, so this can show the last known service state
        // before the new connection arrives.
        updateControls();
    }

    /**
     * Only expandable playlists are reloaded. An expanded playlist is expanded again, and a saved
     * one is reloaded if under 24 hours old.
     */
    @Override
    protected void onRestart() {
        // onRestart runs only when the activity comes back from stopped, not on a first start.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio46099_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // Any other status leaves the current playlist in place.
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the scroll position on every pause so it can be restored when the list is rebound.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache sync,
     * unbinds both services and unregisters all three receivers. The dropped view caches are
     * looked up again on the next start, and the refresh spinner is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio46099_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds a completed or a pending connection. bindRequested is reset so onStart binds
        // again next time.
        if (serviceBound || bindRequested) {
            // unbindService covers a pending bind too, since the connection was registered when
            // bindService was called.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // The next connection starts the blink again while this playlist is paused.
        stopTimeBlink();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only while a fetch is
     * running, and the scroll position only while dialog 2 is showing, otherwise onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    infoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it is fetched
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position. Dialogs shown through showDialog are managed by the
                // activity and recreated after a configuration change, which is why the fields
                // that fill dialog 2 are saved.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so a later prepare does
                            // not refill old info.
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one; nothing happens when no task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * Fills dialog 2 from the info fields, and for dialog 3 starts the info fetch for pendingItem.
     * A finished fetch removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // The dialog is filled only while showingTrackInfo is set. Each section (artist,
            // album, year, stream status, description) shows its heading, divider and text only
            // when its value is non-empty and hides all three otherwise; an empty title shows the
            // track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((infoTitle != null && infoTitle.length() > 0) ?
                            infoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(infoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(infoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(infoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(infoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(infoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved offset is applied from a posted runnable, so it runs after the
                        // scroll view has laid out the new description.
                        final ScrollView descriptionScrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (descriptionScrollView != null) {
                            descriptionScrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            descriptionScrollView.scrollTo(0, infoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3:
                if (pendingItem != null) {

                    final AudioItem item = pendingItem;
                    // Live streams never go through the file-tag tasks. Either AssetInfoTask
                    // queries the stream, or the dialog is filled at once from the item with empty
                    // stream info.
                    if (item.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml, or has no uri, is not queried
                        // again and gets empty stream info right away.
                        if (isNotLastBadHtml(item.uri)) {
                            pendingItem = item;

                            AssetInfoTask.Listener streamListener = new AssetInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    if (info == null) {
                                        // A failed page is remembered, so this stream is not asked again.
                                        lastBadHtml = item.uri;
                                    }
                                    onStreamInfoLoaded(item, info);
                                }
                            };
                            AssetInfoTask liveTask = new AssetInfoTask(streamListener);
                            infoTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                            // Leaves the switch, so the empty-info fallback below applies only to
                            // streams that are not queried.
                            break;

                        }

                        onStreamInfoLoaded(item, StreamInfo.empty());
                        break;
                    }

                    pendingItem = item;

                    // Callback that fills in the dialog with the results
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        // The callback hands its result to the handler, so dialog 3 is removed and
                        // dialog 2 shown on the UI thread. An empty or null title falls back to
                        // the item's title, the stream status section is cleared and the
                        // description comes from the item.
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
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
                        }
                    };

                    // Assets are opened through the asset manager, prefixed with the playlist
                    // folder when it is non-empty: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3", an empty folder opens just "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + assetName
                                    : assetName;
                            // openFd needs an uncompressed asset; a failure (IOException) shows
                            // the dialog at once with only the item's title and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                fillTrackInfo(item, StreamInfo.empty());
                                                infoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                            }
                        }
                    } else {
                        // Any other item is queried by uri through RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed; the removal is posted rather than done while the dialog is being
                    // prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * False for a null uri as well as for the last failed uri.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, then on the UI thread swaps dialog 3 for dialog 2, filled
     * from the item and the stream info and scrolled to the top.
     */
    private void onStreamInfoLoaded(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    // Fills the track info fields with the item and the stream's status
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String description;
        // Stream info other than StreamInfo.empty() puts the current song below the item title
        // after a blank line, e.g. "Radio", blank line, "Morning show", and builds five status
        // lines: online or offline (non-zero streamStatus means online), current and unique
        // listeners, peak listeners, maximum listeners and bitrate. Otherwise only the item title
        // is used and the status text is empty.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            infoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            description =
                    getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = item.title;
            description = "";
        }
        infoShoutcast = description;
        // Artist, album and year are cleared so dialog 2 hides those sections for streams.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Request codes 1, 2 and 3 come from saveAsSound; a grant continues with the matching sound
     * type for the saved row, and a denial does nothing. The pending request is cleared in every
     * case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result;
        switch (requestCode) {
            case 1: {
                result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (result) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (result) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (result) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /*
     * Audio service and its BroadcastReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from player broadcasts; every broadcast is ignored unless the
         * service holds this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // Ignore this broadcast
            }
            if ("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.telretra.amharicaudiobible.extra.STATE");
                intent.getIntExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no
                // AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the progress,
                    // since the new track has not started yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play, and blanks the title unless it
                    // already reads the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rebuilds the controls, which also restarts the one-second progress
                    // polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and starts blinking the current time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.telretra.amharicaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.telretra.amharicaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped, any other
                // text is replaced by an empty title, unless the current title is unknown or
                // already the no-track text, in which case the text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.telretra.amharicaudiobible.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title; without a message the title stays.
                String message = intent.getStringExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /*
     * Audio cache service and its BroadcastReceiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Ringtone setting service and its BroadcastReceiver
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telretra.amharicaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service: installs a loaded or expanded playlist, expands when
     * nothing could be loaded and hides the spinner when expanding finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced, so the service is compared with the old
                // playlist; a service without any playlist also counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the swap and applied to the new playlist, so
                // they override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46099_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistWithIndex may carry the service's current track over to the new
                    // playlist and hands it over; the samePlaylist step below hands it over again
                    // when the service held no playlist or the old one. Saving right after loading
                    // rewrites the JSON file with the installed playlist.
                    setPlaylistWithIndex(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // The controls and the blink are resynchronised, since the service may now
                    // hold this playlist.
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // When nothing could be loaded, the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Same installation as for a loaded playlist, but without saving (the expand
                // request already asks the manager to save) and without refreshing the controls;
                // the spinner is hidden even when no playlist arrived.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio46099_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistWithIndex(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do
            }
            else if ("com.telretra.amharicaudiobible.Audio46099.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // valueOf throws for a status name that matches no PlaylistStatus constant; only
                // ERROR_EXPANDING is acted on, by hiding the spinner.
                String statusName = intent.getStringExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Write-settings permission is a special setting only from API 23 (M); earlier versions count
     * as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Remembers the request and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package with request code 50, answered in onActivityResult;
     * the negative button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telretra.amharicaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Needs the external storage write permission. Without it, either a rationale dialog whose OK
     * requests the permission or a direct request is issued, with the action's request code (1
     * ringtone, 2 notification, 3 alarm) so onRequestPermissionsResult can resume it. With the
     * permission already granted the sound is set at once and the pending request is cleared.
     */
    private void saveAsSound(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // pendingRequestCode is read when OK is pressed, so it must still
                                // hold the code stored at the top of saveAsSound.
                                ActivityCompat.requestPermissions(Audio46099.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * True only when the primary external storage is mounted with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device without a telephony manager counts as having phone service; otherwise any phone
     * type other than NONE does.
     */
    private boolean hasPhoneService() {

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs the bound cache service to turn the cached name into a path; a null or empty name
     * counts as missing.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void setPlaylistWithIndex(Playlist playlist) {
        // When the service's playlist is not equal to the current local one but isSameAs the new
        // one, the current index is carried over: the service's own index is kept if its item is
        // the service's current item, otherwise that current item is looked up in the new playlist
        // by item and then by uri. For example, with the service's index at -1 and its current
        // item at position 2 of the new playlist, index 2 becomes current.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A service holding a different playlist keeps it, because this returns
                        // before the hand-over below.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A lookup that found nothing (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state before it is handed over.
                playlist.playbackState = audioService.getState();
            }
            // A service without a playlist, or one still on the old local playlist, receives the
            // new one here directly.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty messages are skipped; the toast is created once with empty text and reused for every
     * message.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * The playlist travels to the manager through setLoadedPlaylist, set before the service
     * starts, while the SAVE intent names only the file to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.telretra.amharicaudiobible.Audio46099.PlaylistManager.action.SAVE",
                null,
                this,
                Audio46099_PlaylistManager.class);
        saveIntent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio46099_playlist.json");
        Audio46099_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Brings the cache status of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services the task reads; doInBackground reads these
         * fields directly on the background thread.
         */
        Audio46099 activity;

        /**
         * Walks the playlist and reconciles each loaded cache entry. With a service, pins are
         * dropped when their file is gone, downloaded files are pinned or reset to NONE, queued
         * entries are downloaded when connected, PLAYING or STREAMING entries that are no longer
         * current become STOPPED, and the current track of this playlist gets STREAMING, PLAYING
         * or PAUSED from the player. Without a service only the pin and download checks run.
         * Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null
                    && activity.cacheService != null) {
                // Storage readiness decides whether a cached file may count as present, and
                // connectivity decides whether queued downloads start.
                boolean cacheEnabled = NetworkState.isStorageReady();
                boolean queueEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked for each row, so cancelling in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioItemUri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);
                            if (activity.cacheService.isLoaded(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);
                                // A pinned entry whose file cannot be confirmed (storage not ready
                                // or file gone) loses its pin.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        // Pinned file is gone
                                        activity.cacheService.setPinned(audioItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(audioItemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // Queued entries start downloading only while connected, and only
                                // for remote, non-live items.
                                if (queueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist on the service is marked STOPPED.
                                    activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and download reconciliation runs; entries
                    // that need no change skip to the next row without marking a change.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioItemUri = item.uri;
                            if (activity.cacheService.isLoaded(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Pinned file is gone
                                    activity.cacheService.setPinned(audioItemUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(audioItemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(audioItemUri, CacheItem.CacheState.NONE);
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

        /**
         * Redraws the list only when the task was not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
