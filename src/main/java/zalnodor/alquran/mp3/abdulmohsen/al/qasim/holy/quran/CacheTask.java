package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

/**
 * A cache request waiting for the cache service to connect. The screen keeps one at most and drops
 * it when the service disconnects.
 */
final class CacheTask {
}
