package com.NorveNia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part that Robolectric leaves out: it runs the app's services as the system would,
 * binding the bound ones and handing each started service its intents, and tells the media player
 * how long each track is (a second). External storage is mounted.
 */
class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();

    Device() {
        // Reset first so the services built below register with a fresh manager.
        Broadcasts.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One-second tracks; a test that needs others sets its provider after building Device.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screens bind with these actions.
        bind(AudioService.class, "com.NorveNia.audio.action.START");
        bind(AudioService.class, "com.NorveNia.audio.action.PLAY");
        bind(AudioCacheService.class, "com.NorveNia.AudioCache.action.START");
    }

    private void bind(Class<? extends Service> bound, String action) {
        // The binder comes from the instance service() keeps, so binding and starting reach one
        // object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, bound),
                new ComponentName(app, bound), service(bound.getName()).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        // One instance per class name, created on first use and kept, as one running service.
        return (T) services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Hands the started services their intents, and what those start in turn, until all is done. */
    Device run() {
        // Idles first so the screens' start calls have been made.
        ShadowLooper.idleMainLooper();
        // Loops until nothing is left, including intents that the handled ones start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service(intent.getComponent().getClassName());
            try {
                // IntentService work runs directly on this thread; cancels go through
                // onStartCommand instead, as they are taken on the main thread.
                if (service instanceof IntentService && !isCancel(intent)) {
                    // onHandleIntent is protected, so it is reached by reflection.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Every intent gets flags 0 and startId 1.
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Idles after each intent so its broadcasts and posted work run before the next.
            ShadowLooper.idleMainLooper();
        }
        return this;
    }

    /** Cancel requests are taken on the main thread, in onStartCommand. */
    private static boolean isCancel(Intent intent) {
        // Any action ending in ".CANCEL" counts, whatever its prefix.
        return intent.getAction() != null && intent.getAction().endsWith(".CANCEL");
    }
}
