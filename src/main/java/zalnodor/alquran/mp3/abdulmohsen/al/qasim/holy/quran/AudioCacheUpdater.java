package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the one AudioCacheService has selected
 * (action SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH). It takes the map registered for
 * that file, or reads it from the file (a new map when the file is absent), marks the key
 * downloaded with the file name of PATH, writes the file back and registers the map. It answers
 * with SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY). Like AudioCacheSaver it is a
 * foreground service while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran";
    public static final String ACTION_SET_DOWNLOADED = P + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = P + ".AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = P + ".AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = P + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = P + ".extra.KEY";
    private static final String EXTRA_PATH = P + ".extra.PATH";
    private static final String EXTRA_AUTOPLAY = P + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = P + ".extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final String key = intent.getStringExtra(EXTRA_KEY);
            final String path = intent.getStringExtra(EXTRA_PATH);
            final Intent reply = new Intent(BROADCAST_ERROR);
            try {
                if (isEmpty(filename) || isEmpty(key) || isEmpty(path)) {
                    throw new IOException("Missing cache file name, key or path");
                }
                final File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.load(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.setFileName(key, new File(path).getName());
                map.save(file);
                AudioCacheService.registerCache(filename, map);
                reply.setAction(BROADCAST_SAVED);
                reply.putExtra(EXTRA_PATH, path);
                reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                if (autoplayIntent != null) {
                    reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
            } catch (IOException | RuntimeException e) {
                reply.setAction(BROADCAST_ERROR);
            }
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(EXTRA_KEY, key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopForeground(true);
    }

    private static boolean isEmpty(final String text) {
        return text == null || text.length() == 0;
    }
}
