/*
 * Tests AudioCacheService together with FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater under Robolectric, with the test playing the host itself. startCacheService
 * creates, starts and binds the cache service. runStartedServices hands each intent the app starts
 * to a controller for one of CACHE_SERVICES, created once and kept in services, and collects every
 * other intent in otherStarts. A local HttpServer serves normal audio, slow audio, an HTML page
 * and 404s, while a LocalBroadcastManager receiver gathers the service's result broadcasts, of
 * which received returns the latest of an action. await pumps started services and the main looper
 * until a condition holds, and forgetServices stands in for a process end between phases and after
 * each test.
 */
package com.telretra.amharicaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The body is served in 1000-byte pieces, 40 of them; with a 50 ms pause each, the slow track
     * takes about 2 seconds, which leaves time to cancel it mid-download.
     */
    private static final byte[] AUDIO = new byte[40000];
    /**
     * These are all the cache-map names any test selects, and forgetServices unregisters each of
     * them.
     */
    private static final List<String> CACHE_FILES = Arrays.asList("audio_cache.dat", "Podcast10811_cache.dat", "a.dat", "b.dat");
    /**
     * runStartedServices runs the services of these classes itself; it only records started
     * intents for any other class.
     */
    private static final List<Class<? extends Service>> CACHE_SERVICES = Arrays.asList(AudioCacheService.class,
            FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Increased before every startCommand, so no two starts share an id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // A new process: no cache map is left registered from the test before
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast10811_cache.dat", null);
        // /track*.mp3 is audio (slowly for /track-slow.mp3), /page.mp3 an HTML page, the rest 404.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A pool lets a slow response run alongside other requests instead of holding the server's
        // single dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/track")) {
                reply(exchange, "audio/mpeg", AUDIO, path.contains("slow") ? 50 : 0);
            } else if (path.equals("/page.mp3")) {
                reply(exchange, "text/html; charset=utf-8", "<html>Not here</html>".getBytes(), 0);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_SAVED)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered once per test on the application context, so broadcasts sees
        // every result the services send.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        forgetServices();
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body, int pauseMs) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length is sent in advance, so a client can tell when a cut-off transfer is
        // short.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Math.min trims the last piece when the length is not a multiple of 1000; with 40000
            // bytes every piece is full.
            for (int i = 0; i < body.length; i += 1000) {
                out.write(body, i, Math.min(1000, body.length - i));
                out.flush();
                Thread.sleep(pauseMs);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /** Starts the cache service and binds to it as a screen does. */
    private AudioCacheService startCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, ++startId);
        services.put(AudioCacheService.class, controller);
        ComponentName name = new ComponentName(app, AudioCacheService.class);
        // The service's own binder is registered here so that the bindService below connects to
        // this exact instance.
        shadowOf(app).setComponentNameAndServiceForBindService(name, controller.get().onBind(new Intent()));
        AtomicReference<AudioCacheService> bound = new AtomicReference<>();
        app.bindService(new Intent(AudioCacheService.ACTION_START).setComponent(name), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef yields the service object.
                bound.set((AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric delivers onServiceConnected through the main looper, so bound stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bound.get() == controller.get());
        return bound.get();
    }

    /** The host's part: hands every started intent to its service, creating it once. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = null;
            for (Class<? extends Service> c : CACHE_SERVICES) {
                // The class is matched by the component's class name, so only intents with an
                // explicit component are routed.
                type = c.getName().equals(intent.getComponent().getClassName()) ? c : type;
            }
            if (type == null) {
                otherStarts.add(intent);
                continue;
            }
            // computeIfAbsent creates each service once, so later intents reach the same instance
            // just as with a real host.
            ServiceController<Service> controller = (ServiceController<Service>) services.computeIfAbsent(type,
                    c -> Robolectric.buildService((Class<? extends Service>) c).create());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // This gives up to 1000 rounds with a 10 ms sleep, about 10 seconds; each round first
        // delivers queued starts and looper messages, because downloads finish on other threads
        // and post their results.
        for (int i = 0; i < 1000; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Intent received(String action) {
        // This returns the latest broadcast with the action, or null, which the tests treat as not
        // yet received.
        Intent last = null;
        for (Intent intent : broadcasts) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    private File download(AudioCacheService service, String uri) throws InterruptedException {
        assertTrue(service.download(uri, false));
        // The path is read only after the file is ready, because the tests then check or change
        // the file itself.
        await(() -> service.isReady(uri));
        return new File(service.getFilePath(uri));
    }

    /** Ends the services as a process end would, with the maps they registered. */
    private void forgetServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Destroying the services leaves only what they wrote to files, which later service
            // instances must load.
            controller.destroy();
        }
        services.clear();
        // Queued starts are drained so that none reaches the services created in the next phase.
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped with the process
        }
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        // Clearing the list means received sees only broadcasts sent after this point.
        broadcasts.clear();
    }

    @Test
    public void downloadIntentFetchesTrackIntoCache() throws Exception {
        AudioCacheService service = startCacheService();
        List<CacheItem.CacheState> heard = new ArrayList<>();
        // The listener records each state change, in the order the service reports them.
        service.setStatusListener((key, status) -> heard.add(status));
        String uri = base + "track.mp3";
        // The download intent goes straight to the started service's controller, as a start from
        // another component would.
        services.get(AudioCacheService.class).withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, ++startId);
        // The foreground notification is posted while the download runs and must be gone once it
        // ends.
        assertEquals(service.getString(R.string.status_downloading),
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        await(() -> received(AudioCacheService.ACTION_DOWNLOADED) != null);
        File file = new File(service.getFilePath(uri));
        assertEquals(file.getPath(), received(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(AUDIO.length, file.length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isReady(uri));
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING,
                CacheItem.CacheState.DOWNLOADED), heard);
        // The screens look files up by CacheItem.fileName.
        assertEquals(file.getPath(), service.getFilePath(service.getCacheItem(uri).fileName));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a file already cached is not fetched again; the status becomes
        // READY instead of DOWNLOADED.
        assertTrue(service.download(uri, false));
        await(() -> received(AudioCacheService.ACTION_ALREADY_IN_CACHE) != null);
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplaySendsItsPendingIntentWhenComplete() throws Exception {
        AudioCacheService service = startCacheService();
        Intent play = new Intent("com.telretra.amharicaudiobible.audio.action.PLAY")
                .setClassName(app, "com.telretra.amharicaudiobible.AudioService");
        String uri = base + "track.mp3";
        // The pending intent targets AudioService, which is not in CACHE_SERVICES, so its start
        // ends up in otherStarts; that is what the wait checks for.
        assertTrue(service.startDownload(uri, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        await(() -> !otherStarts.isEmpty());
        assertTrue(service.isReady(uri));
        assertEquals(play.getAction(), otherStarts.get(0).getAction());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = startCacheService();
        // The slow track keeps the download in DOWNLOADING long enough to cancel it.
        String uri = base + "track-slow.mp3";
        assertTrue(service.download(uri, false));
        await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        await(() -> service.getStatus(uri) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isReady(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // Neither the final file nor the partial .part file may be left after a cancel.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "track.mp3";
        File file = download(service, uri);
        // The cached file is replaced by a non-empty directory, so deleting it fails and the
        // service reports the path in its error.
        File blocker = new File(file, "x");
        assertTrue(file.delete() && file.mkdir() && blocker.createNewFile());
        assertTrue(service.deleteCache(uri));
        await(() -> received(AudioCacheService.ACTION_ERROR) != null);
        assertEquals(service.getString(R.string.unable_to_delete_file, file.getPath()),
                received(AudioCacheService.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // A failed delete leaves the entry marked ready.
        assertTrue(service.isReady(uri));

        assertTrue(blocker.delete() && file.delete());
        Files.write(file.toPath(), AUDIO);
        assertTrue(service.deleteCache(uri));
        await(() -> received(AudioCacheService.ACTION_DELETED) != null);
        assertFalse(file.exists());
        assertFalse(service.isReady(uri));
        // After a delete the status is READY while isReady is false, so the two must not be read
        // as one.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void savedIndexLoadsIntoNewService() throws Exception {
        AudioCacheService first = startCacheService();
        first.selectCache("Podcast10811_cache.dat");
        String uri = base + "track.mp3";
        File file = download(first, uri);
        // The progress value 4321 must survive two saves and reloads unchanged.
        first.setProgress(uri, 4321);
        AudioCacheService.startSave(app, first);
        await(() -> received(AudioCacheService.ACTION_SAVED) != null);
        // After this point the second and third services can learn of the download only through
        // the saved files.
        forgetServices();

        // A screen selects the shared cache and merges its own file into it, which then goes.
        AudioCacheService second = startCacheService();
        second.selectCache("audio_cache.dat");
        // The merge loads the per-screen file into the shared cache and then deletes that file,
        // which the wait below checks.
        second.loadAndMerge("Podcast10811_cache.dat");
        await(() -> second.isReady(uri) && !app.getFileStreamPath("Podcast10811_cache.dat").exists());
        AudioCacheService.startSave(app, second);
        await(() -> received(AudioCacheService.ACTION_SAVED) != null);
        forgetServices();

        AudioCacheService third = startCacheService();
        third.selectCache("audio_cache.dat");
        await(() -> third.isReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, third.getStatus(uri));
        assertEquals(4321, third.getProgress(uri));
        assertEquals(file.getPath(), third.getFilePath(uri));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatCache() throws Exception {
        AudioCacheService service = startCacheService();
        service.selectCache("a.dat");
        String uri = base + "track.mp3";
        assertTrue(service.download(uri, false));
        // The download was queued while a.dat was selected, so it is recorded there and not in
        // b.dat, the cache now selected.
        service.selectCache("b.dat");
        await(() -> received(AudioCacheService.ACTION_DOWNLOADED) != null);
        assertFalse(service.isReady(uri));
        await(() -> {
            try {
                // The file may be missing or half-written while it is being saved, so read errors
                // count as not yet and the poll goes on.
                return AudioCacheMap.read(app.getFileStreamPath("a.dat")).isDownloaded(uri);
            } catch (IOException | RuntimeException e) {
                return false;
            }
        });
    }

    @Test
    public void downloadErrorsAreReported() throws Exception {
        AudioCacheService service = startCacheService();
        String missing = base + "missing.mp3";
        String page = base + "page.mp3";
        assertTrue(service.download(missing, false));
        await(() -> service.getStatus(missing) == CacheItem.CacheState.ERROR);
        // The error message for a 404 contains the status code.
        assertTrue(received(AudioCacheService.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(service.download(page, false));
        await(() -> service.getStatus(page) == CacheItem.CacheState.ERROR);
        // An HTML reply is rejected by its content type, and no file is left behind.
        assertTrue(received(AudioCacheService.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isReady(page));
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // With no connection, download returns false and no service is started at all.
        assertFalse(service.download(base + "track.mp3", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
