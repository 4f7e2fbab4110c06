package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device for tests and runs, on Robolectric: it creates the app's services once, binds the
 * bindable ones, and delivers every started intent to its service the way Android would.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Intent previous;
    private int startId;

    Device() {
        // The app's static state outlives a test in Robolectric's sandbox; a new device starts clean.
        AudioService.setPlaylist(null);
        Audio510456_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio510456_cache.dat", null);
        // The local broadcast manager is a static singleton: drop it, and the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The device's player: every data source holds a minute of audio and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(new Intent(app, AudioCacheService.class));
        bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
    }

    /** The app binds its services with these intents. */
    private void bindable(final Intent intent) {
        final Service service = service(controllerType(intent.getComponent().getClassName()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The one instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
    }

    /**
     * Robolectric records a bindService call as a started service too. The app binds with these
     * intents: the cache service's plain one, the audio service's START, and a PLAY it has just
     * started. Android never hands them to onStartCommand.
     */
    private boolean isBind(final Intent intent) {
        final String action = intent.getAction();
        return intent == previous || (action == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
                || (action != null && action.endsWith(".audio.action.START"));
    }

    /** Runs the main looper and delivers started intents until the condition holds or 10 s pass. */
    void await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (!isBind(intent)) {
                    final ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
                    controller.withIntent(intent).startCommand(0, ++startId);
                }
                previous = intent;
                continue;
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers what is pending and lets background work finish for a while. */
    void settle() {
        final long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
    }

    private ServiceController<? extends Service> controller(final String className) {
        service(controllerType(className));
        return services.get(className);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> controllerType(final String className) {
        try {
            return (Class<? extends Service>) Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
