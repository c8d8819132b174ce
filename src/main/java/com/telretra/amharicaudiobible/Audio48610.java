/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle and repeat controls, bound in onStart to AudioService for playback and to
 * AudioCacheService for downloads, and unbound in onStop. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Audio48610_PlaylistManager service, whose
 * broadcasts hand back a playlist that is then synced with the one the audio service holds. Local
 * broadcasts from the audio service drive the seek bar, time texts, title and play or pause
 * buttons, but only while that service plays this screen's playlist. Shuffle and repeat modes
 * persist in shared preferences.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click, track-selection, context-menu, item-action and error listener.
 * The adapter built in refreshPlaylistView receives this activity for those roles, so row taps
 * come back through onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio48610 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.TrackSelectionListener,
                AudioListAdapter.TrackContextMenuListener, ListenerHost.OnItemActionListener,
                ListenerHost.ErrorListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 until onCreate resolves it through AppNameResolver; the resolved id picks the app name
     * used in share text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Menu code (1 ringtone, 2 notification, 3 alarm) of a sound request that is waiting on a
     * permission answer, or -1 when none is pending. Every end of the permission flow, granted or
     * not, puts it back to -1.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index paired with pendingPermissionCode; the permission result carries no track, so
     * onRequestPermissionsResult and onActivityResult read the index from here.
     */
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at this fixed value and are replaced by applyThemeColors; primaryColor
     * tints the transport buttons and time texts, secondaryColor tints shuffle and repeat while
     * they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    private String statusText;
    /**
     * serviceBound is true only while AudioService is connected; bindRequested marks that
     * bindService has been called, so onStart does not bind twice and onStop knows an unbind is
     * owed even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService in onStart, then is set again when the connection arrives; a
     * false result lets the next onStart try again.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; the tick sets visibility from the old value, so the time text
     * alternates between shown and hidden.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; task callbacks use it to
     * touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup returned null; hasNewHtml skips another lookup
     * for that uri. Volatile so a write made from a task callback is seen by the main thread; kept
     * across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the audio service are present;
     * onServiceConnected and refreshPlaylistView clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotationValue = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once: onServiceConnected or refreshPlaylistView plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; also kept in instance state.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh menu item; set for expandable playlists and carried across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; saved so the dialog
     * content is rebuilt after recreation, and cleared by its OK and cancel listeners.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, so that both then share one object.
     */
    private Playlist playlist;
    private ServiceHandle cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to AudioService; its callbacks run on the main thread, so UI updates are made
     * directly.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() can yield null, which is why
            // the steps below check audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // onStop stops the blinking time, so it is started again here when the service is
            // paused on this playlist.
            if(audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // A non-empty service list that isSameAs ours is adopted as our playlist so both share
            // state; a non-empty different list is left alone so other playback is not replaced; a
            // null or empty service list is given ours.
            if(playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if(existingPlaylist != null && existingPlaylist.size() != 0) {
                    if(playlist.isSameAs(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if(audioAdapter != null) {
                            audioAdapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                }
                // Pending auto-play is run here because playTrack needs a connected service; an
                // explicit track wins over the plain request to start at track 0.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the saved modes now that the service can also serve as a
            // fallback source.
            updateShuffleIndicator(getPlaylistShuffleMode());
            updateRepeatIndicator(getPlaylistRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; onStop unbinds it and clears audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            // The cache file is selected first, then the entries saved for this screen are merged
            // into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio48610_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            // The cache listener is dropped together with the connection.
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the play position. It only re-posts itself while the
     * service reports playing, so it ends by itself on pause or stop, and updatePlaybackUi starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int mediaPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the time text then shows 0:00
                    // instead of a formatted value.
                    if(mediaPosition != -1) {
                        seekBar.setProgress(mediaPosition);
                        setCurrentTimeText(TimeFormat.formatTime(mediaPosition));
                    }
                    else {
                        seekBar.setProgress(mediaPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track inside the listening_to string. Present parts are joined
     * as "title (artist, album, year)": with artist empty, album "NT" and year "1998", title "John
     * 1" becomes "John 1 (NT, 1998)". A shareable link adds the uri after a space; a track with no
     * title uses its uri alone, and a null item gives an empty tag.
     */
    private String buildListeningText(AudioItem audioItem) {
        String tag = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only added when at least one of artist, album or year is present;
                // a bare title is left as it is.
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details += artist;
                        if(hasAlbum) {
                            details += ", " + album;
                        }
                        if(hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        details += album;
                        if(hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if(audioItem.isShareableLink()) {
                    tag = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    tag = title;
                }
            }
            else {
                String location = audioItem.uri;
                if(location != null && location.length() > 0) {
                    tag = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, tag);
    }

    /**
     * menuCode: 1 ringtone, 2 notification sound, 3 alarm. Code 3 is passed
     * on as type 4, the only alarm value getRingtoneTypeName accepts. The same code doubles as the
     * permission request code, so onRequestPermissionsResult can map the answer back.
     */
    private void checkPermissionThenSet(int menuCode, int trackIndex) {
        // Stored before any dialog or request so that the dialog callbacks,
        // onRequestPermissionsResult and onActivityResult can pick the request up again.
        pendingPermissionCode = menuCode;
        pendingItemIndex = trackIndex;
        boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        if(!hasPermission) {
            // When Android wants an explanation, a dialog shows it first: OK makes the runtime
            // request with the stored code, while Cancel, any other button and dismissing all drop
            // the pending request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if(showRationale) {
                showOkCancelDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode holds menuCode here, so the result maps
                                // back through the same code.
                                ActivityCompat.requestPermissions(Audio48610.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // The request code is the menu code, which onRequestPermissionsResult maps back to
                // a ringtone type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, menuCode);
            }
        }
        else {
            // The permission is already held, so the sound is set at once and nothing is left
            // pending; codes other than 1 to 3 do nothing.
            switch(menuCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds; the outcome comes back to PlaylistManagerReceiver as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.action.LOAD", null, this, Audio48610_PlaylistManager.class);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio48610_playlist.json");
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the info dialog for a live stream. The task fields are cleared at once; the dialog
     * work is posted to the handler so it runs on the main thread whichever thread called. It
     * closes the progress dialog 3, fills the fields read by onPrepareDialog and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo audioInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity: it is the value passed when no
                    // lookup ran or the lookup failed, and gives just the item title and no stream
                    // statistics.
                    if(audioInfo != null && audioInfo != StreamInfo.empty()) {
                        String shoutcastInfo = "";
                        String lineSeparator = System.getProperty("line.separator");
                        // A known song title is added under the stream title after a blank line.
                        if(audioInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + audioInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero stream status reads as online; then listeners, peak, maximum
                        // and bitrate follow, one per line.
                        if(audioInfo.streamStatus != 0) {
                            shoutcastInfo += getString(R.string.metadata_status_online);
                        }
                        else {
                            shoutcastInfo += getString(R.string.metadata_status_offline);
                        }
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                audioInfo.currentListeners, audioInfo.uniqueListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                audioInfo.peakListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                audioInfo.maxListeners);
                        shoutcastInfo += lineSeparator;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                audioInfo.bitrate);
                        trackInfoShoutcast = shoutcastInfo;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams supply no artist, album or year here, so those rows are emptied
                    // and bindTrackInfoRow hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Redraws the shuffle button for a mode. SEQUENTIAL resets the icon and uses the secondary
     * colour, SHUFFLE keeps the current icon and uses the primary colour, and any other value
     * resets the icon in the secondary colour and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int colorToUse;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = secondaryColor;
                    break;
                case SHUFFLE:
                    colorToUse = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, saves the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only the SHUFFLE mode reorders; going back to SEQUENTIAL sets the mode without a
            // reshuffle here.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameTracks reports it differs from the
                // local list, or when there is no local list, so a list shared with the service
                // after onServiceConnected is not shuffled a second time.
                boolean differentOrder = playlist != null ? !serviceList.hasSameTracks(playlist) : true;
                if(differentOrder) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Saved under PLAYLIST_MODE, which loadSavedShuffleMode reads back; commit writes
                // synchronously, so the next read sees the new mode.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the button press shows a toast.
        if(message != null && message.length() > 0) {
            setToastText(message);
        }
    }

    /**
     * Redraws the repeat button: OFF shows the plain icon in the secondary colour, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            int colorToUse;
            switch(repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorToUse = primaryColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, redraws the indicator and
     * saves the mode under REPEAT_MODE for loadSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            setToastText(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers switch on the button constant; back or a
     * tap outside goes to the cancel listener instead.
     */
    private void showOkCancelDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only while the service plays this screen's playlist, so playback
     * started for another playlist leaves the play button showing here. Views are looked up on
     * first use and cached until onStop clears the fields.
     */
    private void updatePlayPauseButtons(boolean bPlaying) {
        boolean playing = bPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * service for the file path and checks that the file exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than the last one whose stream lookup failed; while
     * lastBadHtml is null every non-null uri passes.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * From API 23 the right to change system settings is granted on a system settings screen
     * rather than by a runtime dialog. After the explanation, OK opens that screen for this
     * package with request code 50, which onActivityResult uses to resume the stored request.
     */
    private void requestWriteSettingsPermission(int menuCode, int trackIndex) {
        pendingPermissionCode = menuCode;
        pendingItemIndex = trackIndex;
        showOkCancelDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    default:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.telretra.amharicaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Static helper that aligns a newly loaded playlist with the service's list and then gives it
     * to the service. When the service list isEqualTo the activity's list only the playback state
     * is copied; when it is neither equal nor isSameAs the new one, nothing is changed at all.
     */
    private static void syncPlaylist(Audio48610 activity,
            Playlist playlist) {
        if(activity.audioService != null && playlist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if(serviceList != null) {
                Playlist.isLoggingEnabled();
                if(!serviceList.isEqualTo(activity.playlist)) {
                    if(!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at it is the track the
                    // service is playing; otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: a track at index 3 of the old
                    // list that sits at index 5 after expansion becomes current index 5.
                    int currentIndex = serviceList.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if(item != null) {
                            currentIndex = playlist.indexOf(item);
                            if(currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) is not applied, so the new list keeps its own
                    // current track.
                    if(playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = activity.audioService.getState();
            }
            // Reached also when the service had no playlist, so the new list is handed over either
            // way.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private void setToastText(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colours. An argument of -1 derives the primary colour from the toolbar
     * theme's contrast colour, and if the theme attribute is missing the primary colour keeps its
     * old value. The secondary colour is then derived from the primary through the same theme, or
     * equals the primary. Play, pause, previous, next, title and times get the primary colour;
     * shuffle and repeat get the secondary.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid with an
     * item, item not a live stream, and phone service present for the ringtone type; each failure
     * shows a long toast and stops. Passing items go to SetRingtoneService with the item, playlist
     * folder and ringtone type.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony cannot use a ringtone, but notification and alarm
                    // sounds still pass.
                    if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use and keeps it; nothing happens if the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track in the service. The local current index is set first so the playlist handed
     * over already points at the track. Without an item from the adapter, or without a connected
     * service, nothing else happens.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioAdapter != null ? (AudioItem) audioAdapter.getItem(trackIndex) : null;
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);
            // The play action goes through startService with the track index, so the service keeps
            // running on its own and not just while bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi take the title from the service again.
            titleView = null;
            // When the connection was lost, binding again lets onServiceConnected redraw the UI,
            // so the direct update is skipped.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException naming the value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * statusText keeps the title even when the view is absent; it is saved in instance state and
     * compared with the no_track string elsewhere.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it afterwards. The builder fixes path, modes and detail class and is set as the manager's
     * current playlist before the service starts. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio48610_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio48610/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = getPlaylistRepeatMode();
        builder.detailActivityClassName = getClass().getName();
        Audio48610_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48610_track_files);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48610_track_titles);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48610_track_descriptions);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48610_track_types);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio48610_playlist.json");
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the playlist, creating the adapter on first use and swapping the list in later, then
     * scrolls back to the saved position and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio48610));
        }
        else {
            AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if(audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or when
                // it is paused on another playlist; playback of any kind in progress is not
                // interrupted. autoPlayTrack is cleared either way.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With neither an explicit track nor a pending request there is nothing to play.
                if(!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file shared by every screen that opens it, unlike getPreferences, which
     * restoreListPosition and saveListPosition use for this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telretra.amharicaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins; the playlist, then the service, then OFF are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getPlaylistRepeatMode() {
        Playlist.RepeatMode savedMode = loadSavedRepeatMode();
        if(savedMode == null) {
            if(playlist != null) {
                savedMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                savedMode = audioService.getRepeatMode();
            }
            else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same order as getPlaylistRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode savedMode = loadSavedShuffleMode();
        if(savedMode == null) {
            if(playlist != null) {
                savedMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                savedMode = audioService.getShuffleMode();
            }
            else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // A missing key reads as OFF; valueOf requires the stored text to be an exact constant
            // name.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // A missing key reads as SEQUENTIAL.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return result;
    }

    /**
     * Scrolls to the index saveListPosition stored, or to 0 the first time.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndexToUse = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndexToUse);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION taken as 0, together with the
     * playlist's playback state and current track; it runs on every onPause and before a refresh.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Finds the seek bar if needed, puts it at 0 and the time text at 0:00.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Every UI update driven by the service passes through this test, so state from another
     * playlist does not show on this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing settings needs no run-time grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, it shows a progress view at once; without it, the request is
     * stored in refreshSpinning so onCreateOptionsMenu can start the spinner.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Also clears a stored request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up each time because
     * onStop clears it. When the service plays this playlist and has a track, it sets maximum,
     * position, times and play or pause, and starts the progress poll while playing. Otherwise the
     * controls are disabled and reset to 0:00 and no_track.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is taken only when no title is shown yet or the shown one
                    // is no_track, so a now-playing text set by broadcast is not overwritten.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.formatTime(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.formatTime(duration) : "0:00");
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only for this playlist; the time text follows the drag
                // in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeVisibility();
            // The list is redrawn so row states drop any playing marks.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist, which must be set
     * before the save request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.action.SAVE", null,
                this, Audio48610_PlaylistManager.class);
        intent.putExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.FILENAME", "Audio48610_playlist.json");
        Audio48610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and leaves the time visible; both the blinker and the view must exist.
     */
    private void resetTimeVisibility() {
        if(timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A negative index is ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if(trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(showRingtoneMenu && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationMenu) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmMenu) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(showShareMenu) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio48610_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen: if the right is now granted
     * and a request is pending, it continues with the storage check; if not, the request is
     * dropped. super still runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    checkPermissionThenSet(pendingPermissionCode, pendingItemIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons; clicks without a known id do nothing.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        // The play button hands the playlist to the service and plays its current
                        // index, or index 0 without a playlist; with no service nothing happens.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // With this list playing, previous and next go to the service; otherwise only
                    // the local current index moves and the list is redrawn, without starting
                    // playback.
                    if(isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null) {
                        playlist.advanceToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                    // between the two.
                    if(getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each press cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode.
                    Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                    switch(repeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context entry: the group id selects the action and the item id is the track index.
     * Every listed group returns true even when its checks lead to nothing; unknown groups and
     * item id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch(groupId) {
            // Sound entries need the write-settings right before the storage permission. Example
            // on API 23 without it: alarm on track 4 goes to requestWriteSettingsPermission(3, 4),
            // the settings screen, onActivityResult(50), checkPermissionThenSet(3, 4), and finally
            // setRingtoneOrSound(4, TYPE_ALARM).
            case 1:
                if(showRingtoneMenu) {
                    if(canWriteSettings()) {
                        checkPermissionThenSet(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if(showNotificationMenu) {
                    if(canWriteSettings()) {
                        checkPermissionThenSet(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if(showAlarmMenu) {
                    if(canWriteSettings()) {
                        checkPermissionThenSet(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Shares the track text as plain text through ACTION_SEND, falling back to the app
            // name when the built text is empty.
            case 4:
                if(showShareMenu) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String intentTitle = buildListeningText(audioItem);
                            if(intentTitle.length() == 0) {
                                intentTitle = getString(R.string.listening_to,
                                        AppNameResolver.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The item is stored first because onPrepareDialog for dialog 3 reads gettingTrackInfo
            // to start the lookup.
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download with auto-play for remote, non-live tracks. A play intent for AudioService
            // is built with index, player type 0, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the playlist, and is handed to the cache service to fire
            // once the download is done.
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from NotificationIds.nextId() keep the play and
                        // playlist-load PendingIntents from matching and replacing each other.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioIntent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", itemId);
                        audioIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            audioIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio48610_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.telretra.amharicaudiobible.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio48610_PlaylistManager.createLoadIntent(this, "Audio48610_playlist.json");
                        audioIntent.putExtra("com.telretra.amharicaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), playlistLoadIntent, 0));
                        PendingIntent pendingAudioIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        // A bound cache service is called directly; otherwise the download is
                        // started by intent with the same auto-play PendingIntent.
                        if(pendingAudioIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingAudioIntent);
                            }
                            else {
                                Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY_INTENT", pendingAudioIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without auto-play, again only for remote tracks that are not live streams.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without it the entry does nothing.
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            case 16:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart from the beginning: the current track is seeked to 0 and its saved progress
            // reset; for other tracks only the saved progress is reset, which needs the cache
            // service. The list is redrawn only when something changed.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean updatedUi = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        updatedUi = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updatedUi = true;
                    }
                    if(updatedUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, by direct call when the cache service is bound and by
            // intent otherwise.
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.uri);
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
     * Sets up the screen: inflates the music controls, wires the buttons, prepares the list,
     * restores saved state, reads the auto-play track and starts or waits for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio48610_activity_title);
        // The controls come from a ViewStub; if inflation gives nothing, the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if(previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appNameId is only looked up once; it later picks the app name used in share text.
        if(appNameId == -1) {
            appNameId = AppNameResolver.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        // Restores dialog state, title text and the refresh flags; a pending track info lookup
        // also counts as restoring track info.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded asynchronously
        // and a fixed one is built from the resource arrays at once. If it is loading, the screen
        // waits for the broadcast instead.
        if(!Audio48610_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio48610_track_types, R.array.Audio48610_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // A cached playlist may be up to one day old unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio48610/playlist_0";
                builder = builder.withResources(this, R.array.Audio48610_track_files, R.array.Audio48610_track_titles, R.array.Audio48610_track_descriptions, R.array.Audio48610_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = getPlaylistRepeatMode();
                builder.detailActivityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start; saved state already carries
            // it.
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio48610_track_types, R.array.Audio48610_track_files);
            }
            if(Audio48610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotationValue = display.getRotation();
        }
        // First tint from the theme; onToolbarSwatchReady may replace it with the toolbar accent.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while info is fetched; other
     * ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next
                // showDialog(3) builds it again and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon when enabled; the refresh item is kept
     * only for expandable playlists, and a spinner asked for earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call belongs to the base activity class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running track info lookup is cancelled and its state cleared; the service binding itself
     * is released in onStop.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            // No current-track jump is done here; a toast says there is none.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so that restoreListPosition after expansion
                // returns to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu entries need a playlist; without one they fall through to super.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String text = "";
                // The playing track's title and shareable link come from the service first;
                // without a service track, the local current item is used; with neither, the app
                // name fills the text.
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    if(nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareableLink()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppNameResolver.getAppName(this, appNameId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries report not handled, so super also sees them after the mode is
                // set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    // Shows or hides one heading/line/text group of the track info dialog.
    private boolean bindTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // Heading, line and text share one visibility, so an empty value hides the whole row.
        // Returns true only when the value is shown and the text view exists.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = trackInfoView.findViewById(textId);
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if(heading != null) {
            heading.setVisibility(visibility);
        }
        if(line != null) {
            line.setVisibility(visibility);
        }
        if(text != null) {
            if(hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
        return hasValue && text != null;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
     * gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                bindTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // Scrolling waits until layout is done through post, and only when a description
                // is shown, since other rows are short.
                if(bindTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if(id == 3) {
            // Three lookup paths: live streams ask for stream info, asset tracks read metadata
            // from the bundled file, and other tracks read metadata from their uri. With no
            // pending item the progress dialog is simply removed.
            final AudioItem pendingItem = this.gettingTrackInfo;
            if(pendingItem != null) {
                if(pendingItem.type.isLiveStream()) {
                    if(hasNewHtml(pendingItem.uri)) {
                        this.gettingTrackInfo = pendingItem;
                        AssetInfoTask liveTask = new AssetInfoTask(new AssetInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                if(info == null) {
                                    // A failed page is remembered, so this stream is not asked again.
                                    lastBadHtml = pendingItem.uri;
                                }
                                showTrackInfo(pendingItem, info);
                            }
                        });
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    // A stream whose last lookup failed is shown at once with the plain title.
                    showTrackInfo(pendingItem, StreamInfo.empty());
                    return;
                }
                this.gettingTrackInfo = pendingItem;
                // Metadata results are posted to the main thread; an empty title falls back to the
                // item's own title.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if(pendingItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/file when the playlist folder is set: folder
                        // "audio" with file "a.mp3" gives "audio/a.mp3", while an empty or null
                        // folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(pendingItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            }
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch(getPlaylistRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 map back to the ringtone, notification and alarm types, and the track
     * comes from pendingItemIndex. A denial or empty result does nothing, and the pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist, the saved manager status decides: EXPANDED expands
     * again from resources, SAVED reloads with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio48610_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The flag is cleared again by the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate, including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read live from the open dialog so it can be restored after recreation.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers and redraws the
     * controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayMode(this);
        // The START action with player type 0 binds the audio service; bindRequested stops a
        // second bind while the first is still pending.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!audioCacheBound) {
            audioCacheBound = bindService(new Intent("com.telretra.amharicaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when their field is null, matching onStop, which
        // unregisters and clears each one.
        if(audioServiceReceiver == null) {
            IntentFilter stateChangedFilter = new IntentFilter("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.telretra.amharicaudiobible.broadcast.ERROR");
            stateChangedFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, stateChangedFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.telretra.amharicaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Runs before the service connects, so the controls first show the disabled state until
        // onServiceConnected redraws them.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is saving already.
        if(playlistExpandable && !Audio48610_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // An unbind is owed as soon as bindService was called, even if the connection never
        // arrived.
        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }
        // The next connection starts the blink again while this playlist is paused.
        resetTimeVisibility();
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached by lookup are dropped so they are found again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the accent colour is passed on, where
     * -1 means deriving the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.telretra.amharicaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telretra.amharicaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: loaded and expanded lists are adopted, a missing
     * list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service gets the new list only when it
                // has none or holds the old local one, so another playlist's playback is kept.
                boolean switchList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                // The manager passes the playlist through its static current playlist; the saved
                // modes are applied to it before syncing with the service.
                Playlist currentPlaylist = Audio48610_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio48610.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistShuffleMode());
                    updateRepeatIndicator(getPlaylistRepeatMode());
                    savePlaylist();
                    if(switchList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
                return;
            }
            // No saved playlist could be used, so it is rebuilt from resources.
            if("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as for a loaded list, without the save, and the refresh spinner is
            // stopped.
            if("com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean switchList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist currentPlaylist = Audio48610_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio48610.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getPlaylistShuffleMode());
                    updateRepeatIndicator(getPlaylistRepeatMode());
                    if(switchList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // For the error broadcast, only the ERROR_EXPANDING status has an effect, stopping the
            // spinner.
            if(!"com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telretra.amharicaudiobible.Audio48610.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusResult = intent.getStringExtra("com.telretra.amharicaudiobible.PlaylistManager.extra.STATUS");
                if(statusResult != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusResult);
                    switch(playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.telretra.amharicaudiobible.extra.STATE");
                intent.getIntExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and a zero time; Stopped resets progress and
                // blanks the title unless it is already no_track; Playing redraws everything;
                // Paused shows play and blinks the time.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeVisibility();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTimeVisibility();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeVisibility();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int mediaPosition = intent.getIntExtra("com.telretra.amharicaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(mediaPosition);
                    setCurrentTimeText(TimeFormat.formatTime(mediaPosition));
                }
                return;
            }
            if("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; while the service is stopped and a title is
                // already shown, the new text is blanked.
                String nowPlayingText = intent.getStringExtra("com.telretra.amharicaudiobible.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // For the error broadcast, the message replaces the title when present.
            if(!"com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telretra.amharicaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's entries for every track of the playlist in line with the
     * storage state and the files on disk. With the audio service present, it also marks
     * which track is playing, streaming or paused. Returns true when anything changed so the list
     * can be redrawn. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Fields are read through this reference, which must be set before execute.
         */
        Audio48610 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageReady();
                boolean online = NetworkState.isConnected();
                if(activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() is compared instead of
                    // the service's item, and the status updates for the current track are skipped
                    // as well.
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameItem(currentItem);
                            if(activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                // A saved entry stays saved only if the storage is ready and its
                                // file still exists in the cache.
                                if(cacheInfo.pinned) {
                                    if(!(storageReady && activity.isCachedFileAvailable(cacheInfo.fileName))) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheInfo.status == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReady && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheInfo.status;
                                // Queued items are downloaded only while online, and
                                // never for live streams or items that are not downloadable.
                                if(online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !currentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: streaming or playing
                            // while it plays, paused while paused.
                            if(playingCurrentPlaylist && currentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only saved and downloaded entries are reconciled:
                    // a saved entry whose file is still present is skipped, and entries in states
                    // other than downloaded are skipped too.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                if(cacheInfo.pinned) {
                                    if(storageReady && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                }
                                else {
                                    if(cacheInfo.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReady && activity.isCachedFileAvailable(cacheInfo.fileName)) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
