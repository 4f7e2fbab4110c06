package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * One entry of an {@link AudioCacheMap}: whether the track's file is downloaded, its cache
 * status, the name of its file in the cache directory, the stored resume position and a priority.
 */
public class CacheItem {
    public boolean downloaded;
    public Status status = Status.NONE;
    public String filename = "";
    /** The stored resume position of the track. */
    public int progress;
    public int priority;

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** A fresh entry: not downloaded, status NONE, no file name. */
    public static CacheItem createEmpty() {
        return new CacheItem();
    }

    /** A field-by-field copy. */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.filename = filename;
        item.progress = progress;
        item.priority = priority;
        return item;
    }
}
