/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download
 * or delete it. The screen binds to AudioService for playback state and position, and to
 * AudioCacheService for download status, saved positions and deletion; when a service is not bound
 * yet, most actions are sent instead as explicit intents that start that service. Both services,
 * and the file downloader, report back through local broadcasts handled by three inner receivers,
 * which mostly filter on the shown track's URI and then refresh the status text, seek bar,
 * play/pause buttons and option items. onStart restores the playlist, binds both services and
 * registers the receivers, and onStop undoes all of it and drops two cached views, so the services
 * are only reachable between those two calls.
 */
package com.telretra.amharicaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telretra.amharicaudiobible.CacheItem.CacheState;

import java.util.Date;

/**
 * The shown episode is the pair playlist and trackIndex; almost every helper turns that pair into
 * a URI through getCurrentUrl, so loadTrack must have set both before cache lookups, broadcasts or
 * playback requests can match this screen.
 */
public class Podcast10811_Episode extends AndromoActivity
{
    /**
     * Gates the download entries of the option menu and the download entries of the context menu;
     * being static, its value is shared by every instance of this screen.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One shared checker serves all instances; isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids only travel between onCreateContextMenu, addMenuItem and onContextItemSelected, so
     * each must stay distinct from the others within the context menu.
     */
    private static final int MENU_DOWNLOAD_ONLY = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Set when bindService is requested for the audio service, before any connection arrives;
     * onStop uses it to unbind a connection that is still pending.
     */
    private boolean audioServiceStarted;
    AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    /**
     * Raised by the cache connection callback even when the binder yields no service, while
     * cacheServiceStarted marks the start-and-bind request made in onStart.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on every tick of the blink runnable, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean timeVisible;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean serviceBound;
    /**
     * Stays -1 until onCreate finds the podcast list class in the activity class array; the result
     * is handed to AppNameResolver in loadTrack.
     */
    int activityIndex = -1;
    /**
     * -1 means no track is shown yet; the value survives recreation under the "Track" key of the
     * saved state.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced in each onStart by the play mode stored in
     * PodcastPreferences; the Play button and the Play context item both use it.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Used only to post the delayed status restore that follows a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB color for the control icons and texts until applyToolbarColor finds a theme or swatch
     * color.
     */
    private int textColor = 0xDFFFFFFF;

    /**
     * Event listeners
     */
    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Audio service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef; if that yields null, the method returns
        // at once and serviceBound stays false.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) return;

            serviceBound = true;

            updateSeekBar();

            // Reconciles this screen's playlist with the service's. An empty service playlist
            // simply receives ours; an equal one replaces our instance, so both sides then share
            // one object and its current index; a different one is replaced only while the service
            // is not preparing, playing or paused on it.
            if (playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service has no playlist - set it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Same playlist - use service playlist instance
                        playlist = svcPlaylist;
                    } else {
                        // Different playlists - replace it if the service is not busy with it
                        if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                                svcPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                                svcPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The goto-track item depends on which playlist instance is now shared with the
                // service, so the option menu is rebuilt here.
                supportInvalidateOptionsMenu();

                // Service is paused on the shown track - update blink state
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // Only when the service's current item matches the playlist's current item is
                    // the blink stopped, so a paused track whose time is frozen does not keep
                    // flashing.
                    AudioItem playListItem = playlist.getCurrentItem();
                    if (playListItem != null) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (playListItem.isSameItem(svcItem)) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service playlist if it
                // belongs to player type 2 and records this activity, either by full class name or
                // by a fragment contained in the class name, then shows its current track.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    if (className.equals(svcPlaylist.activityClassName) || className.contains(svcPlaylist.activityNameFragment)) {
                        playlist = svcPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The system calls this when the service process dies, not after unbindService; onStop
            // clears these same fields itself.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Audio cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // cacheServiceBound is raised before the null check, so onStart will not try to bind
            // again even when the reference is empty.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService == null) return;

            // The shared cache file is selected first and this podcast's cache file is merged into
            // it afterwards; the LOADED broadcast later names one of these two files.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast10811_cache.dat");

            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    refreshCacheState(item.uri);

                    // The saved cache position is restored only when the audio service is not
                    // already on this track, so a live position shown by updateSeekBar is not
                    // overwritten by an older stored one.
                    boolean isAudioServiceTrack = false;
                    if (audioService != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        isAudioServiceTrack = playlist.isSameAs(svcPlaylist) && audioService.trackIndex == trackIndex;
                    }
                    if (!isAudioServiceTrack) {
                        restoreSavedPosition(item.uri);
                    }
                }

                // The download, cancel and delete items depend on cache status, which is only
                // readable once the cache service is bound.
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the current time text to make it blink
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service while this screen shows its track and reposts itself every 1000 ms only
     * while the service is playing; after a pause or stop the chain ends and a later updateSeekBar
     * call starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                // Without this check the slider would follow another track of the same playlist
                // that the service happens to be playing.
                boolean isCurrentItem = isCurrentPlaylist && audioService.trackIndex == trackIndex;

                if (isCurrentItem) {
                    int position = audioService.getPosition();
                    // A position of 0 or less is shown as 0:00 with the slider at its start.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    /**
     * The same array is searched in onCreate to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast10811_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A swatch of -1 means no color was extracted, so the header and control backgrounds keep
     * their layout colors while applyToolbarColor still resolves a text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(contentColor);
    }

    /**
     * A color of -1 asks for the contrast color of the toolbar theme attribute; if that attribute
     * resolves to 0, textColor keeps its earlier value. The result tints the play and pause icons
     * and five text views, each looked up and null-checked because the controls come from an
     * inflated stub.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        TextView statusView = findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(textColor);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(textColor);
        }
        TextView trackView = findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(textColor);
        }
        TextView dateView = findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(textColor);
        }
    }

    /**
     * Menu item click handler
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // Jumps to the track the playlist marks as current, which is the service's track once
            // the playlist instance is shared; -1 means the playlist has no current track and only
            // a toast appears.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.download:
                // A bound cache service downloads directly; otherwise an explicit DOWNLOAD intent
                // starts the service with the same URL and autoplay false, so the action still
                // works before binding completes.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                // Cancelling needs the bound service; without it the tap is consumed and nothing
                // else happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case R.id.delete:
                // Mirrors the download case: a direct call when bound, otherwise a DELETE intent
                // that starts the cache service with the URL.
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Acts only when the service holds this playlist. It seeks the service's track to
                // 0 and clears the stored progress of the playlist's current item, but resets this
                // slider only when that track is the one shown here.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Set cache progress to 0
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    // Reset the playback slider
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    // Stop goes out as a STOP intent to the service rather than a direct call.
                    Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.share: {
                // Builds "title (details) uri". With artist A, album B and a parsable date the
                // text is "T (A, B, date) uri"; with only an album it is "T (B) uri"; with no
                // artist, album or date it is "T uri". A date that fails to parse is dropped.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String trackTitle = track.title;
                        String trackArtist = track.artist;
                        String trackAlbum = track.album;
                        String trackPubDate = track.pubDate;

                        boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                        boolean hasPubDate = (trackPubDate != null && trackPubDate.length() > 0);

                        if (hasArtist || hasAlbum || hasPubDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += trackArtist;
                                if (hasAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if (hasPubDate) {
                                    Date date = DateParser.parse(trackPubDate);
                                    if (date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    trackTitle += trackAlbum;
                                    if (hasPubDate) {
                                        Date date = DateParser.parse(trackPubDate);
                                        if (date != null) {
                                            trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // Handles a date with no artist and no album; the date then follows
                            // the parenthesis without a leading comma, giving "T (date) uri".
                            if (!hasArtist && !hasAlbum && hasPubDate) {
                                Date date = DateParser.parse(trackPubDate);
                                if (date != null) {
                                    trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += track.uri;
                        shareText = trackTitle;
                    }
                    // When the playlist exists but has no item at trackIndex, shareText stays
                    // empty and the shared sentence carries an empty title; only a missing
                    // playlist keeps the activity title.
                    title = shareText;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is passed as the argument of the listening_to string resource,
                // and the send intent opens whichever plain-text app the system offers.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Without the cache service or a playlist, the menu shows only its header title.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a remote track not yet cached: it offers download, cancel,
            // stream, pause and stop entries but never a Play entry.
            if (item != null && item.isRemote() && !audioCacheService.isReady(getCurrentUrl())) {
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only while the URL is in none of the STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED states, such as NONE or CANCELLED.
                String url = getCurrentUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheState state = audioCacheService.getStatus(url);
                    canStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING
                            && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service, isPlayingCurrentTrack returns false, so the condition
                // holds without calling audioService and only Play is offered.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play, Pause and Stop follow the service: Play unless this track is playing,
                // Pause while it plays, Stop while it plays or is paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears whenever the slider is past 0, whether that position came from live
            // playback or from a saved cache position.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isReady(getCurrentUrl())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes)
    {
        // findItem keeps an id from being added twice when the menu is rebuilt for the same view.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * Context menu item click handler
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Play after download
                        final int requestCode = NotificationIds.nextId();
                        // Each download gets a new request code from NotificationIds, so the
                        // PendingIntent that later plays this track stays distinct from those of
                        // other downloads.
                        final PendingIntent playIntent = Podcast10811.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                        if (audioCacheService != null) {
                            // The flags ask the cache service to play the track through playIntent
                            // when the download completes; the intent fallback carries the same
                            // request as AUTOPLAY extras.
                            audioCacheService.startDownload(getCurrentUrl(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        // Breaking out of the switch lands on the common tail, which also returns
                        // true.
                        break;
                    }
                }
                return true;

            case MENU_DOWNLOAD_ONLY:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.telretra.amharicaudiobible.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            case MENU_STREAM:
                // Stream ignores the stored play mode and always requests network playback; the
                // break leads to the common tail that returns true.
                playWithMode(PlayerType.STREAM);
                break;
            case MENU_PLAY:
                playWithMode(playerMode);
                break;
            case MENU_PAUSE:
                // Pause acts only on the track this screen shows, not on another track the service
                // may be playing.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case MENU_STOP:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_REWIND:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Set cache progress to 0
                    if (audioCacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            audioCacheService.setProgress(item.uri, 0);
                        }
                    }

                    // Reset the playback slider
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.telretra.amharicaudiobible.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            default:
                // Ids not created here, such as those from other views, go to the superclass.
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Starts playback of the shown track in the play mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            playWithMode(playerMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Delegates to pausePlayback, which does nothing unless the service is playing this very
     * track.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Overrides of AndromoActivity
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The play and pause buttons and the whole buttons area get click listeners and context
        // menus; the area's listener is later switched by updatePlayPauseButtons.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Podcast10811_activity_title);

        // Inflate the episode controls
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep their own root id instead
            // of taking the stub's id; if inflation yields nothing, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.episode_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Register play button click listener and context menu
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        // Register pause button click listener and context menu
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // Register context menu on whole buttons view
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolve this activity's index in the activity class arrays
        if (activityIndex == -1) {
            int[] classArrayIds = {R.array.activity_000_classes};
            int index = -1;
            search:
            for (int classArrayId : classArrayIds) {
                String[] classNames = getResources().getStringArray(classArrayId);
                String prefix = getPackageName() + ".";
                for (int k = 0; k < classNames.length; k++) {
                    if ("com.telretra.amharicaudiobible.Podcast10811".equals(prefix + classNames[k])) {
                        index = k;
                        break search;
                    }
                }
            }
            activityIndex = index;
        }

        // Load track
        if (savedInstanceState != null) {
            // The "Track" key is written by onSaveInstanceState; loadTrack here depends on the
            // playlist already being set.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // If track is still invalid, take it from activity's intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Restore current playlist
                playlist = Podcast10811_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        // Load ad
        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));

        // Set volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default text color
        applyToolbarColor(-1);
    }

    /**
     * Loads the banner again when ads become ready after onCreate has run.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadBannerAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The four items are kept in fields so updateMenuItems can toggle them later without a
        // Menu reference; share is either pinned to the action bar with its icon or removed.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update goto current track menu item
        if (gotoTrackItem != null) {
            // Goto is shown only when the service holds this playlist and its current track
            // differs from the shown one; for example, current index 4 while trackIndex is 2 shows
            // it.
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                int audioCurrentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaying && audioCurrentIndex != -1 && audioCurrentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // enabled requires a remote track that the cache does not yet hold, so download and cancel
        // disappear once the file is cached.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean enabled = item != null && item.isRemote() && !audioCacheService.isReady(url);

            if (downloadItem != null) {
                downloadItem.setVisible(enabled && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(enabled && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                // "enabled" excludes downloaded tracks, so Delete does not depend on it.
                deleteItem.setVisible(audioCacheService.isReady(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null) {
            // setIntent makes the new TRACK_INDEX extra visible to the getIntent call in onStart.
            setIntent(intent);

            // Restore current playlist
            Playlist playlistCopy = Podcast10811_PlaylistManager.getCurrentPlaylist();
            if (playlistCopy != null) {
                playlist = playlistCopy;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stores the shown track so onCreate can restore it after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Restore playlist, if it is null
        if (playlist == null) {
            playlist = Podcast10811_PlaylistManager.getCurrentPlaylist();
        }
        // A track already known from saved state or an earlier start wins; only when trackIndex is
        // still -1 is the TRACK_INDEX extra of the launch intent used.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user returns
        // here.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind audio service
        if (!serviceBound && !audioServiceStarted) {
            // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed;
            // playback later starts it through startAudioService.
            audioServiceStarted = true;
            Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind audio cache service
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.telretra.amharicaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, as Android keeps started services alive until they are stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When the connection survived from earlier, the cache files are selected and merged
            // again in the same order as in the connection callback.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast10811_cache.dat");
        }

        // Listen to AudioService broadcasts
        if (audioReceiver == null) {
            // Each receiver is registered once per start with the local broadcast manager and set
            // back to null in onStop, so the null checks prevent double registration.
            IntentFilter ifilter = new IntentFilter("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED");
            ifilter.addAction("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.telretra.amharicaudiobible.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, ifilter);
        }

        // Listen to file downloader broadcasts
        if (fileDownloadReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.telretra.amharicaudiobible.FileDownloader.broadcast.DOWNLOADED");
            ifilter.addAction("com.telretra.amharicaudiobible.FileDownloader.broadcast.PROGRESS");
            ifilter.addAction("com.telretra.amharicaudiobible.FileDownloader.broadcast.CANCELLED");
            ifilter.addAction("com.telretra.amharicaudiobible.FileDownloader.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloadReceiver, ifilter);
        }

        // Listen to cache broadcasts
        if (cacheReceiver == null) {
            IntentFilter ifilter = new IntentFilter("com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADED");
            ifilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            ifilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            ifilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.DELETED");
            ifilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.CANCELLED");
            ifilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.ERROR");
            // The receiver handles these two as well.
            ifilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.LOADED");
            ifilter.addAction("com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADING");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, ifilter);
        }

        // Refreshes the slider from the service, if it is already bound; otherwise the connection
        // callback calls updateSeekBar later.
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving runs before the reference is cleared below; it is still null if the cache service
        // never connected.
        AudioCacheService.startSave(this, audioCacheService);

        // Unbind services, connected or still connecting
        if (serviceBound || audioServiceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        // Unregister audio service Broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister file downloader Broadcast receiver
        if (fileDownloadReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        // Unregister cache Broadcast receiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are looked up again after the next start; the other cached view fields are
        // kept.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer before the activity is torn down so it no longer toggles the time
        // text.
        stopBlink();
        super.onDestroy();
    }

    /**
     * Methods
     */

    protected void loadTrack(int trackIndex) {
        // An index without an item leaves the screen and trackIndex untouched.
        if (playlist == null) return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String pubDate = "";
        if (item.pubDate != null && item.pubDate.length() > 0) {
            Date itemDate = DateParser.parse(item.pubDate);
            Date currentDate = new Date();
            if (itemDate != null) {
                // Spans shorter than the one-minute minimum resolution read as zero minutes. A date
                // that fails to parse is shown as its raw text.
                pubDate = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = item.pubDate;
            }
        }

        // Subject
        TextView subjectTextView = findViewById(R.id.title_text);
        if (subjectTextView != null) {
            subjectTextView.setText(title);
        }

        // Track position within playlist
        TextView trackTextView = findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The index is shown 1-based: trackIndex 0 in a playlist of 10 items passes 1 and 10
            // to the x_of_y string.
            String trackNumberText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackNumberText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        // Publication date
        TextView dateTextView = findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(pubDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        // Description
        TextView descriptionTextView = findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description string; an empty one is shown as is.
            descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // Artist
        TextView artistTitleTextView = findViewById(R.id.artist_heading);
        View artistDividerView = findViewById(R.id.artist_line);
        TextView artistTextView = findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
            if (artistTitleTextView != null) {
                artistTitleTextView.setVisibility(View.VISIBLE);
            }
            if (artistDividerView != null) {
                artistDividerView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistTitleTextView != null) {
                artistTitleTextView.setVisibility(View.GONE);
            }
            if (artistDividerView != null) {
                artistDividerView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        // Cache status is shown before the progress bar is hidden, and the bar stays visible only
        // while the track is still downloading.
        refreshCacheState(item.uri);
        if (getCacheState(item.uri) != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        // A stored position greater than 0 moves the slider; otherwise the slider keeps its
        // current progress.
        restoreSavedPosition(item.uri);

        // Set total time of the track
        if (item.durationSeconds > 0) {
            // The slider works in milliseconds, so a 1800-second episode gets a maximum of
            // 1,800,000; a duration of 0 leaves the previous total time and maximum in place.
            setTotalTime(TimeFormat.formatDuration(item.durationSeconds));
            if (getSeekBar() != null) {
                seekBar.setMax(item.durationSeconds * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();

        // The play/pause buttons, blink and status are then aligned with what the service is doing
        // at this moment.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppNameResolver.getAppName(this, activityIndex)).append(")");
    }

    /**
     * Allows a download unless the URL is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any other
     * state, including NONE, CANCELLED and ERROR, allows it, and with no cache service the answer
     * is false.
     */
    private boolean canDownload(String url)
    {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getStatus(url);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    private boolean isDownloading(String url)
    {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(url) == CacheState.DOWNLOADING;
    }

    /**
     * Cancel in onPrepareOptionsMenu and in the context menu uses this check, so a queued download
     * can also be cancelled there.
     */
    private boolean isQueuedOrDownloading(String url)
    {
        if (audioCacheService == null) return false;
        CacheState state = audioCacheService.getStatus(url);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Compares with the playlist's own current index, which matches the service's only when both
     * share the playlist instance.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both conditions are required: the same playlist and the service positioned on the shown
     * index.
     */
    private boolean isPlayingCurrentTrack()
    {
        boolean isPlayingPlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlayingPlaylist && audioService.trackIndex == trackIndex;
    }

    /**
     * Rejects null and empty strings, so broadcasts without a file never match when getCurrentUrl
     * falls back to "".
     */
    private boolean isCurrentFile(String url)
    {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * NONE stands for an unbound cache service as well as for an unknown URL.
     */
    private CacheState getCacheState(String url)
    {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(url);
        }
        return CacheState.NONE;
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label, looked up lazily
     * with the status view.
     */
    private void setStatusState(CacheState newState)
    {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (newState == CacheState.STOPPED || newState == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(newState.getLabel(this));
            }
        }
    }

    private void setStatusText(String text)
    {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * Invalidates the menu only when visibility actually changes, avoiding a rebuild on every
     * call.
     */
    private void updateGotoTrackItem()
    {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrack();
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same per-state handling as the STATE_CHANGED broadcast, using the service's
     * current state; a cache status other than NONE overrides the playing or stopped label.
     */
    private void syncWithService()
    {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                setStatusState(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusState(CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                setStatusState(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isReady(item.uri))) {
                        // Buffering is shown only for a remote track that the cache cannot serve,
                        // because only then does preparing wait on the network.
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void pausePlayback()
    {
        // Pauses only when the service plays the shown track; the cache status is set to PAUSED
        // before the PAUSE intent so status listeners see it first.
        boolean isPlayingCurrentTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
        if (isPlayingCurrentTrack) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Chooses a playback source: local files and resources play directly, a cached remote track
     * plays from cache, STREAM mode plays from the network, and otherwise a download is started
     * that plays the track when it completes.
     */
    private void playWithMode(PlayerType playerType)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        if (audioService != null) {
            // The service receives this playlist before any request so that the TRACK_INDEX extra
            // refers to the right list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (!item.isLocalFile() && !item.isResource()) {
            if (!item.type.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.isReady(item.uri)) {
                        // Play from cache
                        Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 2);
                        // The slider position becomes the start point and is also stored as cache
                        // progress; a slider at 2 minutes sends 120000.
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.telretra.amharicaudiobible.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // While the service already streams this file, the status keeps saying
                        // STREAMING; otherwise it says PLAYING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                        startAudioService(intent);
                        return;
                    }
                    if (playerType == PlayerType.STREAM) {
                        // Stream from the network
                        Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.telretra.amharicaudiobible.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // If the service is already playing this file locally, the status keeps
                        // saying PLAYING instead of STREAMING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheState.PLAYING : CacheState.STREAMING);
                        startAudioService(intent);
                        return;
                    }
                    if (canDownload(item.uri)) {
                        // Download first, then play
                        String url = item.uri;
                        if (url != null && url.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The resume point is stored before the download starts, so
                                // playback after the download begins where the slider stood.
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                // Without a play PendingIntent the cache service never plays
                                // the download.
                                if (!audioCacheService.startDownload(url, false, true, Podcast10811.createPlayPendingIntent(this, playlist, trackIndex, item.title, NotificationIds.nextId()))) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            // Without external storage no download is attempted and only a toast
                            // explains why; a track that cannot be downloaded, for example one
                            // already queued, gets no action at all.
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Local item - play directly
            Intent intent = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.telretra.amharicaudiobible.extra.SEEK_TO", seekTo);
            // Local playback still records the start point in the cache when the cache service is
            // bound.
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            setStatusState(CacheState.PLAYING);
            startAudioService(intent);
        }
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUrl()
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void startBlink()
    {
        // The timer starts only once the time view has been looked up, and the view is forced
        // visible so each blink starts from a shown state.
        if (blinkController != null && timeCurrentText != null) {
            blinkController.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Looks the slider up lazily, since onStop clears the field.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A real cache status wins over the fallback: status NONE with PLAYING gives PLAYING, while
     * DOWNLOADED with PLAYING gives DOWNLOADED.
     */
    private CacheState resolveCacheState(String url, CacheState newState)
    {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getStatus(url);
        }
        return state != CacheState.NONE ? state : newState;
    }

    /**
     * Always looks the slider up again, then either mirrors the service's live track or shows the
     * saved cache position, installs the user-drag listener and sets the buttons. Nothing happens
     * until the audio service is bound.
     */
    private void updateSeekBar()
    {
        // Retrieve seek bar
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isPlaylistItem = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            boolean isAudioTrackItem = isPlaylistItem && audioService.trackIndex == trackIndex;

            if (audioService.hasTrack() && isAudioTrackItem) {
                // Track is prepared - check duration
                int duration = audioService.getDuration();

                // The service's own duration replaces the maximum from item.durationSeconds, so
                // the slider matches what the player actually reports.
                seekBar.setMax(duration);

                String timeText = "";

                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                duration = audioService.getDuration();
                timeText = "0:00";
                if (duration > 0) {
                    timeText = TimeFormat.formatTime(duration);
                }
                setTotalTime(timeText);

                // Starts the once-per-second updater only while playing; a paused track shows a
                // frozen position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not the service's track - restore the saved position
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                // For any other track the stored cache position is shown; without the cache
                // service or an item the slider simply returns to 0.
                if (audioCacheService != null && item != null) {
                    int position = audioCacheService.getProgress(item.uri);
                    String timeText;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.formatTime(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Handle change events from user
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags are handled. The service seeks only when it is on this
                    // track, but the time text and cache progress always change, so the next Play
                    // starts from the dragged point through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isPlaylistItem = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                        boolean isAudioTrackItem = isPlaylistItem && audioService.trackIndex == trackIndex;
                        if (isAudioTrackItem) {
                            audioService.seekTo(progress);
                        }

                        // Show current position
                        setCurrentTime(TimeFormat.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Pause is shown only when the service plays this track; playing another track still
            // shows Play here.
            updatePlayPauseButtons(audioService.isPlaying() && isAudioTrackItem);
        }
    }

    /**
     * Returns the slider progress, or 0 when the slider cannot be found.
     */
    private int getSeekPosition()
    {
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    }

    /**
     * Swaps which button is visible and points the whole buttons area's click at the matching
     * listener, so a tap anywhere there pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text.
     */
    private void refreshCacheState(String url)
    {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(url));
        }
    }

    /**
     * A stored position of 0 changes nothing, so the slider keeps whatever progress it had.
     */
    private void restoreSavedPosition(String url)
    {
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(url);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.formatTime(pos));
                }
            }
        }
    }

    /**
     * Looks the bar up lazily, since it is also found on demand by the download progress handler.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to playback broadcasts; state changes apply only to this screen's track, positions
     * only to its file, and track changes only within the shared playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.telretra.amharicaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.telretra.amharicaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.telretra.amharicaudiobible.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.telretra.amharicaudiobible.extra.CURRENT_ITEM");

                // Proceeds only for player type 2 when the broadcast item is the playlist's
                // current item and that item is the shown track; any other state change resets
                // this screen to idle with Play visible and the time blinking.
                boolean proceed = false;
                if (playerType == 2) {
                    if (playlist != null && currentItem != null) {
                        if (playlist.getCurrentIndex() == trackIndex) {
                            AudioItem item = playlist.getCurrentItem();
                            if (currentItem.isSameItem(item)) {
                                proceed = true;
                            }
                        }
                    }
                }

                if (!proceed) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
                // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
                // for an unknown or null name.
                updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing);

                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();
                    setStatusState(resolveCacheState(getCurrentUrl(), CacheState.PLAYING));
                } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    setStatusState(CacheState.PAUSED);
                } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();
                    setStatusState(resolveCacheState(getCurrentUrl(), CacheState.STOPPED));
                } else if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isReady(item.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                // A new playback can move the service to a different track, so the goto item is
                // rechecked.
                if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                    updateGotoTrackItem();
                }
                return;
            }
            // Positions for other files are ignored; for this file the slider, time text and
            // stored cache progress all follow the service.
            if ("com.telretra.amharicaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                String currentFile = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FILE");
                if (isCurrentFile(currentFile)) {
                    final int position = intent.getIntExtra("com.telretra.amharicaudiobible.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(currentFile, position);
                    }
                }
                return;
            }
            // Now-playing text is received but not shown on this screen.
            if ("com.telretra.amharicaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.telretra.amharicaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.telretra.amharicaudiobible.extra.TRACK_INDEX", -1);
                // Reloads only on a different index of this playlist; loadTrack ignores an index
                // without an item.
                if (newTrackIndex != trackIndex && isPlayingPlaylist()) {
                    loadTrack(newTrackIndex);
                }
                return;
            }

            if ("com.telretra.amharicaudiobible.broadcast.ERROR".equals(action)) {
                // An error is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusState(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts. Most are filtered on the shown track's URI and update status
     * text, download progress and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only the two cache files this screen selects and merges trigger a menu refresh.
            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FILENAME");
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast10811_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }

            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");

                if (url == null || url.length() == 0 || !url.equals(getCurrentUrl())) return;

                updateMenuItems();

                return;
            }

            // An already cached file is treated the same as a finished download.
            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.telretra.amharicaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    hideDownloadProgress();

                    updateMenuItems();

                    setStatusState(CacheState.DOWNLOADED);

                    // Set cache state to DOWNLOADED, keeping the playback position
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that no service position for this track is available; then only
                        // the status is set and the stored progress is kept.
                        int audioPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            audioPosition = audioService.getPosition();
                        }
                        if (audioPosition != -1) {
                            audioCacheService.setItemProgress(url, audioPosition, CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(url, CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            }

            // Shows the deleted text now, and after 4500 ms replaces it with the playback state if
            // the service plays or pauses, otherwise with the cache status, and refreshes the
            // menu.
            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentUrl()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast shows regardless of whether the delayed status restore could be
                    // posted.
                    Toast.makeText(Podcast10811_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    // CANCELLED is shown as a state label, and the menu brings back the download
                    // item.
                    setStatusState(CacheState.CANCELLED);
                    updateMenuItems();
                }
                return;
            }

            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                // The cache service sends the track's key in FILE, as with STATUS_CHANGE.
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
                return;
            }

            // The STATUS extra must name a CacheState constant, as Enum.valueOf throws otherwise;
            // a missing extra is ignored.
            if ("com.telretra.amharicaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FILE");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String stateValue = intent.getStringExtra("com.telretra.amharicaudiobible.extra.STATUS");
                    if (stateValue != null) {
                        CacheState state = CacheState.valueOf(stateValue);
                        setStatusState(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Moves the slider and time text back to zero without touching the stored cache progress.
     */
    private void resetProgress()
    {
        // Retrieve seek bar
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state of the shown track,
     * hides all three when the cache service or playlist is missing, and rebuilds the menu only if
     * at least one item changed.
     */
    private void updateMenuItems()
    {
        boolean menuRefreshRequired = false;

        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();

            boolean enabled = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (!audioCacheService.isReady(url)) {
                    enabled = true;
                }
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = enabled && canDownload(url);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuRefreshRequired = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // This check counts DOWNLOADING only, so a queued download does not show Cancel
                // here.
                boolean newVisible = enabled && isDownloading(url);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuRefreshRequired = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // As in onPrepareOptionsMenu, Delete shows for a downloaded track.
                boolean newVisible = audioCacheService.isReady(getCurrentUrl());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuRefreshRequired = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuRefreshRequired = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuRefreshRequired = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuRefreshRequired = true;
                }
            }
        }

        if (menuRefreshRequired) {
            // The rebuild runs onPrepareOptionsMenu, which sets the same items again from the
            // current state.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sends the play request as a started-service intent, then binds with the same intent if no
     * connection is live; when already bound, the slider is refreshed at once.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!serviceBound) {
            audioServiceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Reacts to the file downloader for the shown track only: byte progress, cancellation and
     * errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");

                if (url == null || url.length() == 0 || !url.equals(getCurrentUrl())) return;

                final long progressBytes = intent.getLongExtra("com.telretra.amharicaudiobible.extra.PROGRESS_BYTES", 0L);
                final long totalBytes = intent.getLongExtra("com.telretra.amharicaudiobible.extra.TOTAL_BYTES", 0L);
                // With a known total the text shows "x of y" and the bar shows scaled values; an
                // unknown total of 0 shows only the bytes received so far.
                if (totalBytes > 0) {
                    String progress = TimeFormat.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusText(progress);

                    final int progressScaled = TimeFormat.scaleBytes(progressBytes);
                    final int totalScaled = TimeFormat.scaleBytes(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(totalScaled);
                        downloadProgress.setProgress(progressScaled);
                        // The bar hides once progress reaches the total, so a finished download
                        // leaves no full bar behind.
                        downloadProgress.setVisibility(progressScaled < totalScaled ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusText(TimeFormat.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }

                updateMenuItems();

                return;
            }

            if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    setStatusState(CacheState.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
                return;
            }

            if ("com.telretra.amharicaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.telretra.amharicaudiobible.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.telretra.amharicaudiobible.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A non-empty message is wrapped in the error_message string; otherwise
                        // the generic ERROR label is shown, and the bar is hidden in both cases.
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheState.ERROR);
                    }

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }
    }

}
