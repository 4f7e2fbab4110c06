/*
 * Turns a request naming an index file into a registered map and a reply broadcast, sending
 * exactly one reply per non-null intent; a missing or empty name is answered with ERROR without
 * touching storage.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index (extra FILENAME, in the app's files directory) on a worker thread, registers
 * the map with {@link AudioCacheService#registerCache} and answers with a local broadcast LOADED,
 * FILE_NOT_FOUND or ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Actions and extras are built from this package prefix, so senders and receivers must use
     * these exact strings.
     */
    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran";
    public static final String BROADCAST_LOADED = P + ".AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = P + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = P + ".AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = P + ".extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = P + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        // IntentService handles queued intents one at a time on a single worker thread.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // Stays ERROR when the filename extra is null or empty.
        String result = BROADCAST_ERROR;
        if (filename != null && filename.length() > 0) {
            try {
                final File file = getFileStreamPath(filename);
                if (!file.exists()) {
                    result = BROADCAST_FILE_NOT_FOUND;
                } else {
                    // The map is registered only after the whole file has been read, so a failed
                    // read registers nothing.
                    AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                    result = BROADCAST_LOADED;
                }
            } catch (IOException | RuntimeException e) {
                result = BROADCAST_ERROR;
            }
        }
        final Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename may be null here; the reply still echoes it.
        reply.putExtra(EXTRA_FILENAME, filename);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
