package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * Formats playback times.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as minutes and seconds, "m:ss": 75000 gives "1:15". A negative time
     * gives "0:00".
     */
    static String format(final int millis) {
        final int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
