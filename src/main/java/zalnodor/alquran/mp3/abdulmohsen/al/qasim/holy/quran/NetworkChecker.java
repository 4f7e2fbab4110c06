package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is available.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * Checks the network through the current Application, found by reflection on
     * {@code android.app.ActivityThread.currentApplication()}.
     *
     * @return true when connected; false when not, or when no Application can be found
     */
    public static boolean isAvailable() {
        try {
            final Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return (application instanceof Context) && isAvailable((Context) application);
        } catch (final ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * @return true when the active network of the given context is connected
     */
    public static boolean isAvailable(final Context context) {
        if (context == null) {
            return false;
        }
        try {
            final ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = (manager != null ? manager.getActiveNetworkInfo() : null);
            return (info != null) && info.isConnected();
        } catch (final SecurityException e) {
            // ACCESS_NETWORK_STATE missing: the state cannot be known.
            return false;
        }
    }
}
