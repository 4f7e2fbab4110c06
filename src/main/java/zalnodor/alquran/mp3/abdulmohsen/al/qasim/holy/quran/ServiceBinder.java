package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services ({@code AudioService}, {@code AudioCacheService}). A bound client
 * casts the {@code IBinder} it receives to this class and takes the service from {@link #serviceReference}.
 * The reference is weak so that a client holding the binder does not keep a destroyed service alive.
 *
 * @param <T> the service type
 */
public class ServiceBinder<T> extends Binder {
    /** The service that handed out this binder; {@code get()} returns null once it has been collected. */
    final WeakReference<T> serviceReference;

    /**
     * @param service the service this binder gives access to
     */
    public ServiceBinder(final T service) {
        serviceReference = new WeakReference<>(service);
    }
}
