/*
 * Wires a Robolectric application so the app's services behave as they would on a device. The
 * constructor fixes media durations and registers binders for the intents the app binds with.
 * service() keeps one instance per service class. settle() pumps the main looper while delivering
 * queued startService intents to those same instances. A test builds one AppHost before opening
 * any screen, so binds find their services.
 */
package com.telretra.amharicaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part under Robolectric, for the tests and the start: the bound services answer
 * bindService, each started-service intent reaches its one running service, and every audio
 * source plays for a minute.
 */
class AppHost {

    /**
     * Every fake media source reports this 60-second duration, so seek bar maxima and "1:00"
     * totals are predictable.
     */
    static final int MEDIA_DURATION_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by bind and settle, so the bound and the started AudioService are the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws ClassNotFoundException {
        // The MediaInfo takes the duration and a preparation delay of 0, so prepare completes
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
        // The binds the app makes: a screen binds AudioService with START (or PLAY), AudioService
        // binds the cache with its START (as it is created, so the cache's bind comes first)
        bind(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        bind(new Intent("com.telretra.amharicaudiobible.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.telretra.amharicaudiobible.audio.action.PLAY", null, app, AudioService.class));
    }

    /** The running service of that class, created on first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    private void bind(Intent intent) throws ClassNotFoundException {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // Only an intent matching this one gets the binder, which is why START and PLAY are each
        // registered.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Runs the main looper and the started services for that long, so worker threads can end. */
    void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The do-while makes settle(0) one full pass rather than none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                // ++startId gives each delivered intent a fresh start id, as the system would.
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                // Idling after each start runs whatever that start posted before the next intent
                // is taken.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The real sleep gives background threads wall-clock time to finish and post back.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
