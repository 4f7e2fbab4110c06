package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under the FILENAME extra to that file in the
 * app's files directory (a temporary file renamed into place) and answers with a local broadcast
 * SAVED or ERROR carrying FILENAME. It is started with startForegroundService, so every start
 * puts it in the foreground at once; it leaves the foreground when a save ends.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran";
    public static final String BROADCAST_SAVED = P + ".AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = P + ".AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = P + ".extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's foreground services show, on the "audio_cache" channel that
     * AudioCacheService creates.
     */
    static Notification createNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(R.id.audio_download_notification, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            } catch (IOException | RuntimeException e) {
                result = BROADCAST_ERROR;
            }
        }
        final Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
