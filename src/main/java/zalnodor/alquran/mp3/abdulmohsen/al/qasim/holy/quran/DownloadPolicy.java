package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * Decides whether tracks may be downloaded now.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /**
     * @return true when a network is available ({@link NetworkChecker#isAvailable()})
     */
    public static boolean canDownload() {
        return NetworkChecker.isAvailable();
    }
}
