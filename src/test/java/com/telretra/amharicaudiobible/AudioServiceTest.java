package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.telretra.amharicaudiobible.";
    private static final String ASSET = "genesis_1.mp3";
    private static final String REMOTE = "http://localhost:18089/audio/psalm_23.mp3";
    private static final String LIVE = "http://localhost:18089/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // The asset's descriptor differs on each open; its offset names it
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio46099/" + ASSET);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new MediaInfo(30000, 10));
        fd.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new MediaInfo(60000, 500));
        // A live stream has no length and goes on (an event an hour in keeps the shadow from ending it)
        MediaInfo live = new MediaInfo(-1, 500);
        live.scheduleInfoAtOffset(3600000, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), live);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The host's part: which service a bind reaches
        Intent startCache = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(startCache, startCache.getComponent(), cache.onBind(startCache));
        // Bound as the screens bind it
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), controller.get().onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle(0);
        playlist = new Playlist.PlaylistExpander("Audio46099/playlist_2", "Test")
                .addTracks(new String[] {ASSET, REMOTE, LIVE}, new String[] {"Genesis 1", "Psalm 23", "Live"},
                        new String[3], new String[] {"ASSET", "REMOTE_FILE", "LIVE_STREAM"})
                .build();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setCacheEnabled(false);
    }

    /** Ends both services, so none of their receivers hears the next test. */
    @After
    public void tearDown() {
        controller.destroy();
        cache.onDestroy();
    }

    @Test
    public void playsAnAssetARemoteFileAndALiveStreamAndTellsTheScreens() {
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
        assertEquals(-1, service.getPosition());

        play(0, 0);
        assertTrue(service.isPreparing());
        idle(0);
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals("Genesis 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        idle(10);
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        assertEquals(0, state.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals(ASSET, ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        assertTrue(service.hasTrack() && service.isLocalPlayback() && !service.isStreaming());
        assertEquals(30000, service.getDuration());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        play(1, 2);
        idle(500);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, service.trackIndex);
        assertEquals(2, service.getPlayerType());
        assertEquals(60000, service.getDuration());
        assertEquals(REMOTE, last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));

        play(2, 2);
        idle(500);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(-1, service.getDuration());
        assertEquals("Live", service.getTrackTitle());
    }

    @Test
    public void pausesResumesSeeksStepsAndStops() {
        play(1, 0);
        idle(500);
        idle(3000);
        send("PAUSE");
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        int paused = service.getPosition();
        assertEquals(3000, paused);

        play(1, 0); // the same track goes on where it was
        assertTrue(service.isPlaying());
        assertEquals(paused, service.getPosition());

        service.seekTo(20000);
        idle(0);
        assertEquals(20000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(20000, service.getPosition());

        send("NEXT");
        assertEquals(2, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        idle(500);
        send("PREVIOUS");
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        idle(500);
        assertEquals(REMOTE, service.getCurrentItem().uri);

        send("STOP");
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(app.getString(R.string.no_track), last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void playsADownloadedTrackFromTheCacheAtItsSavedPosition() throws Exception {
        String episode = "http://localhost:18089/podcast/episode_1.mp3";
        Playlist podcast = list("Podcast10811/playlist", episode);
        service.setPlaylist(podcast);
        service.playerType = 2;
        service.setCacheEnabled(true);
        cache.selectCache("audio_cache.dat");
        cache.setProgress(episode, 12000);

        // Download first, then play: the cache fires the PLAY PendingIntent when the file is in
        Intent autoplay = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0).putExtra(P + "extra.PLAYER_TYPE", 2)
                .putExtra(P + "extra.PLAYLIST_ID", podcast.id);
        RemoteHost host = RemoteHost.start(new File("stubs/host"));
        try {
            assertTrue(cache.startDownload(episode, false, true, PendingIntent.getService(app, 1, autoplay, PendingIntent.FLAG_IMMUTABLE)));
            Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
            for (int i = 0; i < 200 && !cache.isReady(episode); i++) {
                Thread.sleep(25);
                idle(0);
            }
        } finally {
            host.stop();
        }
        String file = cache.getFilePath(episode);
        assertTrue(new File(file).isFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(40000, 100));
        controller.withIntent(started(AudioService.class)).startCommand(0, 2);
        idle(100);
        assertTrue(service.isPlaying() && service.isLocalPlayback());
        assertEquals(12000, service.getPosition());
        assertEquals(12000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        idle(1000);
        send("PAUSE");
        assertEquals(13000, cache.getProgress(episode));
    }

    @Test
    public void aCacheAutoplayForAListItDoesNotHoldHasTheManagerLoadItFirst() throws IOException {
        Playlist podcast = list("Podcast10811/playlist", ASSET, REMOTE);
        new Playlist.PlaylistLoader(podcast).write(app, "Podcast10811_playlist.json");
        Intent load = Podcast10811_PlaylistManager.createLoadIntent(app, "Podcast10811_playlist.json");
        Intent autoplay = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 2)
                .putExtra(P + "extra.PLAYLIST_ID", podcast.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Podcast10811_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, load, PendingIntent.FLAG_IMMUTABLE));

        controller.withIntent(autoplay).startCommand(0, 2);
        assertTrue(service.isStopped());
        Robolectric.buildService(Podcast10811_PlaylistManager.class).create().get().onHandleIntent(started(Podcast10811_PlaylistManager.class));
        idle(0);
        assertTrue(podcast.isSameAs(service.getPlaylist()));
        assertEquals(1, service.trackIndex);
        idle(500);
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
    }

    @Test
    public void advancesAtTheEndOfATrackByTheRepeatMode() {
        service.setPlaylist(list("Audio46099/playlist_2", ASSET, REMOTE));
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0, 0);
        idle(10);
        idle(30000);
        assertEquals(0, service.trackIndex); // the same track again
        idle(10);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("NEXT");
        idle(500);
        idle(60000);
        assertEquals(0, service.trackIndex); // from the last back to the first

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PREVIOUS"); // at the first track it starts that one again
        assertEquals(0, service.trackIndex);
        idle(10);
        idle(30000);
        assertEquals(1, service.trackIndex);
        idle(500);
        idle(60000);
        assertTrue(service.isStopped()); // no track after the last
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void followsTheShuffledOrder() {
        Playlist shuffled = list("Audio46099/playlist_2", REMOTE, REMOTE, REMOTE, REMOTE, REMOTE, REMOTE);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.setCurrentIndex(0);
        shuffled.shuffle();
        List<Integer> order = new ArrayList<>();
        for (int i = 1; i < shuffled.size(); i++) {
            shuffled.advanceToNext(Playlist.AdvanceReason.MANUAL);
            order.add(shuffled.getCurrentIndex());
        }
        service.setPlaylist(shuffled);
        play(0, 0);
        for (int index : order) {
            idle(500);
            idle(60000);
            assertEquals(index, service.trackIndex);
        }
    }

    @Test
    public void reportsAnErrorFromThePlayer() {
        MediaInfo broken = new MediaInfo(60000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE + "?broken"), broken);
        service.setPlaylist(list("Audio48610/playlist_2", REMOTE + "?broken"));
        play(0, 0);
        idle(0);
        idle(1000);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertEquals(app.getString(R.string.error_unable_to_play_track, "Track 0"),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    private void play(int index, int playerType) {
        controller.withIntent(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", playerType)).startCommand(0, 1);
    }

    private void send(String action) {
        controller.withIntent(new Intent(P + "audio.action." + action, null, app, AudioService.class)).startCommand(0, 1);
        idle(0);
    }

    private static Playlist list(String id, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = files[i].startsWith("http") ? "REMOTE_FILE" : "ASSET";
        }
        return new Playlist.PlaylistExpander(id, "Test").addTracks(files, titles, new String[files.length], types).build();
    }

    /** The next intent a startService call recorded for that service. */
    private Intent started(Class<?> serviceClass) {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + serviceClass);
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
