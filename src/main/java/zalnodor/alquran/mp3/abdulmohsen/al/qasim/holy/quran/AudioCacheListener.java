package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * Marks a listener of the audio cache (AudioCacheService implements it) and holds the callback
 * type an {@link AudioCacheMap} calls when an entry's status changes.
 */
public interface AudioCacheListener {
    /** Called by {@link AudioCacheMap#setStatus} when the status of an entry changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
