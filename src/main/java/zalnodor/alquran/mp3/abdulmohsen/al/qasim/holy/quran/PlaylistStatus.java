package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * Status of the playlist manager's last or running job. The names are stored in preferences
 * and sent in broadcasts, and read back with {@code valueOf}, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and young enough to use. */
    FRESH,
    /** Loaded, but older than the allowed age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
