package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Static, so it outlives any one service instance. It is created on the first registerCache
     * with a non-empty name and read through getCache, and the loader receiver also removes
     * entries from it directly.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set in onCreate. Every broadcast helper and every receiver sends through it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the selected map file. It is empty until selectCache runs. It is the fallback name
     * for the SAVE_CACHE and LOAD_CACHE actions, and it is what download replies are matched
     * against.
     */
    String currentFileName = "";
    /**
     * Keys whose download was started here or reported as DOWNLOADING. The set is created lazily
     * and goes back to null when its last key is removed, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * A load that waits for the save in flight to end. Each of the three saver replies starts it
     * and clears it, and startLoading clears it when it starts the same file itself.
     */
    private String pendingLoadFileName = "";
    /**
     * All three hold System.currentTimeMillis values. lastChangeTime is stamped by status changes
     * and loads, lastSaveTime takes savingStartTime when a save is acknowledged, and
     * hasUnsavedChanges compares the first two.
     */
    private long lastSaveTime, lastChangeTime, savingStartTime;
    /**
     * The file whose save is in flight. A second save of the same name is refused until a saver
     * reply for that name clears it. onCreate and onDestroy also reset it to empty.
     */
    private String savingFileName;
    /**
     * The file whose load is in flight, with the same guard as savingFileName. Any loader reply
     * that names it clears it.
     */
    private String loadingFileName;
    /**
     * An extra listener that is told of each status change after the STATUS_CHANGE broadcast has
     * gone out, and only if it is non-null.
     */
    private AudioCacheListener.StatusListener statusListener;
    /**
     * This goes up on every download() call that starts a download. It goes down only when a
     * pending key finishes. It is clamped at 0, and reaching 0 saves and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Every map built or selected here is given this listener. The map reports a deletion from a
     * key to a path, and the listener sends DELETED on success or an error broadcast that names
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (from, to, success) -> {
        if (success) {
            broadcastDeleted(from, to);
        } else {
            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };
    /**
     * Built when the instance is constructed, before onCreate. onCreate keeps this map, since it
     * is neither null nor the shared default, and attaches the status listener to it.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * The lastChangeTime stamp comes first so that any status change later makes hasUnsavedChanges
     * true, which leads saveIfChanged to write the map. The STATUS_CHANGE broadcast carries the
     * enum name of the status, such as "READY", and the key in FILE.
     */
    private AudioCacheListener.StatusListener downloadStatusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.STATUS", status.name());
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Capacity given to every AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The counter goes up before startForeground. Every call reuses the same notification id, so a
     * second download replaces the notification and does not add one. The receivers lower the
     * counter and stop the foreground state at zero.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename does nothing. A null cache removes the entry for the name, and any
     * other cache replaces the entry.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts, so getCache(filename) returns it.
     * savingStartTime is stamped here and later becomes lastSaveTime when SAVED arrives for this
     * name.
     */
    private void startSaving(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Writes the boolean "notfound_" plus the file name into the private preferences file
     * "AudioCacheService". apply() writes to disk in the background. isNotFound reads the same
     * key.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The filename must not be null, since its length is read without a check. It returns false
     * for an empty name or for a name that was never marked.
     */
    static boolean isNotFound(final Context context, final String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * When currentFileName is empty, startSaving ignores the call, so a service with no selected
     * map never saves.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Sent for a download request that finds the file already on disk. It carries the same
     * FROM_URI and TO_PATH extras as DOWNLOADED, so listeners can read both the same way.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI", key);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Example: the last save started at 1000 and a status changed at 1200, so 1200 > 1000 gives
     * true. A new instance has both at 0 and gives false until something changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel that onCreate creates on Android O and later.
     * Callers change the shared builder, for example with setContentText and setProgress, so
     * values set by one progress update remain in later builds until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores a key that is already there, so a key is counted once however often it is
     * added.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Always saves the current map, whatever name is given. startSaving registers that map under
     * this name, so afterwards the name refers to the current map.
     */
    final void saveCache(final String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * This method and the other setItem methods pass the call on to the current map and do nothing
     * after onDestroy has cleared it.
     */
    public final void setItemPriority(final String key, final int priority) {
        if (currentCache != null) {
            currentCache.setPriority(key, priority);
        }
    }

    public final void setItemProgress(final String key, final int progress, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress, status);
        }
    }

    /**
     * Sent for downloads into the current map and also for those the updater recorded into another
     * map file.
     */
    final void broadcastDownloaded(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI", key);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * If no map is registered under the name, a new empty map is registered under it and the
     * loader is started to fill it. If a map is registered, this service's listeners are attached
     * to it, and with merge the entries of the previous current map are merged into it. In both
     * cases the name becomes current.
     */
    final void selectCache(final String filename, final boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = downloadStatusListener;
            AudioCacheService.registerCache(filename, currentCache);
            startLoading(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = downloadStatusListener;
            if (merge) {
                if (currentCache != null && cache != currentCache) {
                    cache.mergeFrom(currentCache);
                }
            }
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * This returns true at once for a key already pending. The foreground notification is shown
     * only when a download starts, since only a finished download takes it down again. It returns
     * true for a cache hit or a queued download, and false for no map, an empty key or no network.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A repeated request for a key in flight starts nothing and does not raise
        // activeDownloads.
        if (isPending(key)) return true;
        if (currentCache != null && key != null && key.length() > 0) {
            // A cache hit needs both the map's record and an existing file. If the map says cached
            // but the file is gone, the code falls through and downloads again.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            // Without a network the method returns false and changes nothing: no status, no
            // notification, no pending key.
            if (NetworkChecker.isAvailable()) {
                // This raises activeDownloads. The matching decrement comes from a DOWNLOADED,
                // CANCELLED or ERROR reply.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                File dir = new File(currentCache.getDirectory());
                // The result of mkdirs is not checked. The call only makes sure the directory
                // exists before the downloader writes into it.
                dir.mkdirs();
                // The new file name is stored before TO_PATH is read, so the path sent to the
                // downloader is built from this name.
                String filename = currentCache.createFileName(key);
                currentCache.setFileName(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI", key);
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH", currentCache.getFilePath(key));
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY", autoplay);
                // The download is tagged with the selected map file. When the reply comes back,
                // FileDownloaderReceiver compares this tag with currentFileName, even if another
                // map has been selected in the meantime.
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false. The overwrite argument only
                // decides whether the cache-hit check above runs.
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.OVERWRITE", false);
                // text/html is the only entry in the list of MIME types sent to the downloader as
                // unacceptable.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The key becomes pending only after the downloader has been started. Later
                // requests for it return true at once.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Empty string when there is no current map, as after onDestroy.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Loads use startService, while saves use startForegroundService. If this file was also
     * waiting as the pending load, that wait is cleared so a saver reply does not start it a
     * second time.
     */
    final void startLoading(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Used both by the map's delete listener and by deleteCache once the file task reports
     * success.
     */
    final void broadcastDeleted(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI", key);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setItemFlag(final String key, final boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    /**
     * The generic error has an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which
     * item or file failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR action with a message and the key or file it concerns in FILE.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.ERROR_MESSAGE", message);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    public final boolean deleteCache(final String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            // This only acts when the key is cached. It returns true even when the path is empty.
            // The outcome of the file deletion is reported later by broadcast.
            if (currentCache.isCached(key)) {
                final AudioCacheMap cache = currentCache;
                final String path = currentCache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        // The callback updates the map checked above, even if the service has
                        // been destroyed or has selected another map by the time it runs.
                        new FileDeleteTask(success -> {
                            if (success) {
                                cache.setFlag(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        })
                                .execute(path);
                    } else {
                        // The file is already gone, so the map is reset at once and no DELETED
                        // broadcast is sent.
                        currentCache.setFlag(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map this returns a fresh empty item, never null.
     */
    public final CacheItem getItem(final String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.createEmpty();
    }

    public final boolean hasItem(final String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(final String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final String getFilePath(final String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(final String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Sent for an ordinary load of the selected file and for a merge-and-delete load, with the
     * name of the file that was loaded.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and cancelled saves alike. Only the file name tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance, so bound clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcaster must be set before the receivers are registered below and before anything
        // broadcasts.
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replacing a null map or the shared AudioCacheMap.defaultCache means the status listener
        // attached below never touches the shared default map.
        if (currentCache == null || currentCache == AudioCacheMap.defaultCache) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = downloadStatusListener;
        // Each receiver is created and registered once per instance. onDestroy unregisters it and
        // sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, saverFilter);
                // Reset to empty so that no save name is left from before and no first save is
                // refused.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, loaderFilter);
                // Reset for the same reason as savingFileName, so the first load is not refused.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so replies from helpers that arrive after this
        // point no longer change this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFileName was just reset above, so this save of the changed map is not refused,
        // even if an earlier save was still in flight.
        saveIfChanged();
        // The map can still be reached through the static registry. Its listeners are detached so
        // it no longer calls back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With no map, the setItem methods do nothing and the queries return their empty defaults.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // START is handled only by having started the service. SET_ITEM is accepted but does
        // nothing. Any other action that is not listed is ignored.
        final String action = intent.getAction();
        if (!action.equals("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.START")) {
            if (action.equals("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                // An empty or missing FILENAME falls back to the selected file. If both are empty,
                // saveCache and startLoading ignore the call.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                // With ONLY_IF_CHANGED true, the save is skipped unless lastChangeTime is later
                // than lastSaveTime.
                final boolean onlyIfChanged = intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                startLoading(filename);
            } else if (action.equals("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.SET_ITEM")) {
                // nothing to do for this action
            } else if (action.equals("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.DOWNLOAD")) {
                final String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY", false);
                // The optional PendingIntent is passed on to the downloader and sent when the file
                // is ready.
                final PendingIntent autoplayIntent = intent.getParcelableExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY_INTENT");
                download(key, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.DELETE")) {
                final String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI");
                deleteCache(key);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind for clients that bind again later.
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads into map files that are not
     * current. It never changes the current map. It only sends autoplay, sends DOWNLOADED and
     * releases the pending count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so autoplay just does not
                                // happen.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a key that is still pending lowers activeDownloads. A key that is no
                    // longer pending still gets its DOWNLOADED broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The count is clamped at zero. Reaching zero saves any change and removes
                        // the foreground notification with stopForeground(true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates only release the pending key and the counter,
                    // and send no broadcast of their own.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader replies into map updates and AudioCache broadcasts. A reply counts as
     * current when its AUDIO_CACHE_FILENAME tag equals the selected file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUDIO_CACHE_FILENAME");
            final boolean filenameMatchesCurrent = filename != null && filename.equals(currentFileName);
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A broadcast is handled when it names the current cache file, or when the
                    // current map holds an entry for the key. Anything else is ignored.
                    if (filenameMatchesCurrent || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        // A DOWNLOADING reply for a key this instance did not start still makes
                        // the key pending. Later download requests for it then return at once.
                        addPendingDownload(key);
                        final Intent reply = new Intent();
                        reply.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.DOWNLOADING");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI", key);
                        reply.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(reply);
                    }
                }
            }
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (filenameMatchesCurrent || currentCache.hasItem(key)) {
                        final String path = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH");
                        // The flag marks the item as downloaded, and the status change goes out
                        // through the status listener as STATUS_CHANGE.
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // release is worked out before the key is removed, because removing it
                        // would make isPending false.
                        boolean release = filenameMatchesCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (release) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch runs whenever the tag differs, even if the branch above also
                    // updated the current map because it held the key. So one download can update
                    // the current map and also be forwarded to the updater.
                    if (!filenameMatchesCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            // All of the downloader's extras are copied, then the file name, KEY
                            // and PATH are set. AudioCacheUpdater's replies carry KEY and PATH
                            // back to AudioCacheUpdaterReceiver. It runs as a foreground service.
                            final Intent updaterIntent = new Intent("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.KEY", key);
                            updaterIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (filenameMatchesCurrent || currentCache.hasItem(key)) {
                        // A missing extra reads as 0. The byte counts are cast to int for
                        // setProgress.
                        long progress = intent.getLongExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TO_PATH");
                        String title = "";
                        // Example: "/data/audio/001.mp3" gives "001.mp3". A path without either
                        // separator is used whole.
                        if (path != null) {
                            // file name after the last '/', or after the last '\' if there is no '/'
                            title = path;
                            int lastSeparator = title.lastIndexOf('/');
                            if (lastSeparator < 0) {
                                lastSeparator = title.lastIndexOf('\\');
                            }
                            if (lastSeparator >= 0) {
                                title = title.substring(lastSeparator + 1);
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false).build();
                        // Uses the same id as startForeground, so the progress replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (filenameMatchesCurrent || currentCache.hasItem(key)) {
                        // A cancelled item keeps its map entry with status CANCELLED. Only a
                        // current tag or a pending key releases the counter.
                        currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean release = filenameMatchesCurrent || isPending(key);
                        if (release) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (filenameMatchesCurrent || currentCache.hasItem(key)) {
                        currentCache.setStatus(key, CacheItem.Status.ERROR);
                        // The downloader's message goes out in the ERROR_MESSAGE extra of the
                        // ERROR broadcast, with the key in FILE. A missing or empty message sends
                        // the generic error with an empty FILE.
                        String message = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent reply = new Intent();
                            reply.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.ERROR");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.ERROR_MESSAGE", message);
                            reply.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILE", key);
                            broadcaster.sendBroadcast(reply);
                        } else {
                            broadcastError();
                        }
                        // The count is released only for a current tag or a pending key, so
                        // replies from other map files do not lower a count they never raised.
                        boolean release = filenameMatchesCurrent || isPending(key);
                        if (release) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A plain load fills the selected file. A
     * merge-and-delete load moves the entries of another file into the current map and then
     * removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.MERGE_AND_DELETE", false);
                    // Example: with "a" selected, a merge-and-delete LOADED for "b" merges a's
                    // entries into b's registered map, which becomes current and is registered as
                    // "a". The file "b" is deleted, marked not found and removed from the
                    // registry. currentFileName stays "a".
                    if (mergeAndDelete) {
                        // post stays false when the file is the current one or has no registered
                        // map, so no change is stamped and no LOADED is sent.
                        boolean post = false;
                        if (!filename.equals(currentFileName)) {
                            final AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = downloadStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the map file is kept.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored. A failed delete is not
                                    // reported.
                                    final FileDeleteTask deleteFileTask = new FileDeleteTask(success -> {
                                    });
                                    deleteFileTask.execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                post = true;
                            }
                        }
                        if (post) {
                            // The stamp marks the merged map as changed, so the next saveIfChanged
                            // writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // The reply counts only when it names the file currently selected. Replies
                        // for any other file only end the load in flight for it.
                        selectCache(filename, true);
                        // Clearing the pending load here stops a later saver reply from loading
                        // this file again.
                        if (filename.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name allows a later load of the same file.
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                // Only a cancel for the load in flight is reported and cleared. Any other cancel
                // is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is only recorded through
                // markNotFound, so isNotFound returns true for it later. No error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete loads are ignored. Other errors are reported only for
                // the load in flight.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only a reply that names the file being saved counts.
     * Each of the three outcomes clears savingFileName and then starts the deferred load, if there
     * is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is when the save started, not when this acknowledgment
                    // arrives. A change stamped in between still counts as unsaved: save started
                    // at 1000, change at 1200, SAVED here at 1500 gives lastSaveTime 1000.
                    lastSaveTime = savingStartTime;
                    final Intent reply = new Intent();
                    reply.setAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.broadcast.SAVED");
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(reply);
                    savingFileName = "";
                    // The deferred load starts only after the save has been acknowledged, so it
                    // reads the file after it has been written.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime is not changed, so the changes still count as unsaved and the
                    // next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The generic error does not name the file. As with a cancel, lastSaveTime
                    // stays as it was, so the map still counts as changed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
}
