package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * Small null-safe helpers for objects.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Compares two objects, either of which may be null.
     *
     * @return true when both are null or {@code a.equals(b)}
     */
    public static boolean equal(final Object a, final Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
