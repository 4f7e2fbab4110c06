package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with {@link MediaPlayer}. The service is bound by the player screen (which
 * reads its state through the getters below) and started with the {@code audio.action.*} intents, which carry the
 * requests: play, pause, stop, previous and next. Every change is told through local broadcasts (category DEFAULT):
 * {@code broadcast.STATE_CHANGED}, {@code POSITION_CHANGED}, {@code NOW_PLAYING_TEXT_CHANGED}, {@code TRACK_CHANGED}
 * and {@code ERROR}.
 * <p>
 * There is one playlist for the whole app, held statically, so that the playlist manager (which has no instance at
 * hand) and the screen (which calls the same static methods on its instance) reach the same list. A track is played
 * from the download cache when its file is there, from the app's assets for an asset track, and otherwise from its
 * URL (streaming) or local path. When a track ends the playlist's repeat and shuffle modes choose the next one.
 * <p>
 * While a track is loaded a notification shows its title and opens the playlist's screen. A downloadable track's
 * position is kept in its entry of the cache service's index, and the track resumes from there.
 */
public class AudioService extends Service {
    /** Playback states, broadcast by name in {@link #EXTRA_STATE} and copied to {@link Playlist#state}. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String P = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran";
    /** The download cache index that the screen selects in the cache service. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public static final String ACTION_START = P + ".audio.action.START";
    public static final String ACTION_PLAY = P + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    public static final String ACTION_STOP = P + ".audio.action.STOP";
    public static final String ACTION_PREV = P + ".audio.action.PREV";
    public static final String ACTION_NEXT = P + ".audio.action.NEXT";

    /** Index of the track to play (PLAY); missing or invalid means the current track. */
    public static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    /** Id of the playlist a PLAY request is meant for. */
    public static final String EXTRA_PLAYLIST_ID = P + ".extra.PLAYLIST_ID";
    /**
     * A {@link PendingIntent} that loads the playlist named by {@link #EXTRA_PLAYLIST_ID} (through the playlist
     * manager, which hands it to {@link #setPlaylist}); sent when the service holds another playlist or none.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + ".extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = P + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + ".broadcast.ERROR";

    /** Name of the new {@link PlaybackState} (STATE_CHANGED). */
    public static final String EXTRA_STATE = P + ".extra.STATE";
    /** Position in milliseconds after a seek (POSITION_CHANGED). */
    public static final String EXTRA_SEEK_POSITION = P + ".extra.SEEK_POSITION";
    /** Title of the track that starts (NOW_PLAYING_TEXT_CHANGED). */
    public static final String EXTRA_NOW_PLAYING_TEXT = P + ".extra.NOW_PLAYING_TEXT";
    /** Text to show for a failure (ERROR). */
    public static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";

    /** The app's one playlist; written from the playlist manager's worker thread too. */
    private static volatile Playlist playlist;

    /** The running instance, if any, told when {@link #setPlaylist} delivers a playlist it waits for. */
    private static volatile AudioService instance;

    /**
     * Record of the track index the screen last wrote along with a playlist or a request. It is kept for the
     * caller's bookkeeping only: it does not select, start or stop anything (the PLAY intent's TRACK_INDEX does).
     */
    public int trackIndex;

    /**
     * Record of the last {@link #setPlaying(boolean)} call by the screen. Like {@link #trackIndex} it has no effect on
     * playback; {@link #isPlaying()} reports the real state.
     */
    private boolean playingRequested;

    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private Handler handler;

    /** Player of the current track; a new one is made for each track, null when stopped. */
    private MediaPlayer player;
    private volatile PlaybackState state = PlaybackState.Stopped;
    /** The track last handed to the player; kept after a stop. */
    private AudioItem currentItem;
    /** Whether the current track is played from its web URL. */
    private boolean streaming;

    /** A PLAY request kept until the playlist it names has been loaded, with that playlist's id. */
    private volatile Intent pendingPlayIntent;
    private volatile String pendingPlaylistId;

    /* Static playlist */

    /**
     * Makes the given list the app's playlist (any thread). Playback is not touched: a playing track goes on. When the
     * list replaces a matching one while a track is loaded, the loaded track becomes its current one and the list
     * takes the playback state. When a running service keeps a PLAY request waiting for this list (same id), that
     * request is carried out on the main thread.
     */
    public static void setPlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;
        final Playlist old = playlist;
        if ((service != null) && (service.state != PlaybackState.Stopped) && (old != newPlaylist)
                && (old != null) && old.matches(newPlaylist)) {
            service.keepLoadedTrack(newPlaylist);
        }
        playlist = newPlaylist;
        if ((service != null) && (newPlaylist != null)) {
            service.onPlaylistLoaded(newPlaylist);
        }
    }

    /** Replaces the playlist only when there is none or the given one matches it (same id). */
    public static void updatePlaylist(final Playlist newPlaylist) {
        final Playlist old = playlist;
        if ((old == null) || old.matches(newPlaylist)) {
            setPlaylist(newPlaylist);
        }
    }

    /**
     * Makes the loaded track current in the list, found as the screen's syncWithService finds it: an equal item,
     * else one with the same URI ignoring case. A track that isn't found leaves the current index as it is.
     */
    private void keepLoadedTrack(final Playlist list) {
        final AudioItem item = currentItem;
        if (!AudioItem.isSameTrack(list.getCurrentItem(), item)) {
            int index = list.items.indexOf(item);
            for (int i = 0; (index < 0) && (i < list.size()); i++) {
                index = (AudioItem.isSameTrack(list.getItem(i), item) ? i : -1);
            }
            list.setCurrentIndex(index);
        }
        list.state = state;
    }

    /** @return the app's playlist, or null before one was set */
    public static Playlist getPlaylist() {
        return playlist;
    }

    /* Service life cycle */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        pendingPlayIntent = null;
        if (state != PlaybackState.Stopped) {
            stopPlayback();
        } else {
            releasePlayer();
        }
        super.onDestroy();
    }

    /* Requests */

    /** Carries out one of the {@code audio.action.*} requests; any request but START drops a kept PLAY. */
    private void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        if ((action == null) || ACTION_START.equals(action)) {
            return;
        }
        pendingPlayIntent = null;
        if (ACTION_PLAY.equals(action)) {
            if (!loadPlaylistFirst(intent)) {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            final Playlist list = playlist;
            if ((list != null) && (list.size() > 0)) {
                final boolean moved = ACTION_PREV.equals(action) ? list.previous()
                        : list.advance(Playlist.AdvanceReason.MANUAL);
                if (moved && list.isValid(list.getCurrentIndex())) {
                    playIndex(list, list.getCurrentIndex());
                }
            }
        }
    }

    /**
     * Sends the request's playlist load intent when the request names a playlist other than the one held, and keeps
     * the request until {@link #setPlaylist} delivers that playlist.
     *
     * @return true when the request was kept
     */
    @SuppressWarnings("deprecation") // getParcelableExtra(String, Class) needs API 33
    private boolean loadPlaylistFirst(final Intent intent) {
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final Playlist list = playlist;
        if ((playlistId == null) || (loadIntent == null)
                || ((list != null) && ObjectUtils.equal(list.id, playlistId))) {
            return false;
        }
        pendingPlaylistId = playlistId;
        pendingPlayIntent = intent;
        try {
            loadIntent.send();
            return true;
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Playlist load intent cancelled", e);
            pendingPlayIntent = null;
            return false;
        }
    }

    /** Called by {@link #setPlaylist} (on any thread): runs the kept PLAY request once its playlist has arrived. */
    private void onPlaylistLoaded(final Playlist loaded) {
        final Intent kept = pendingPlayIntent;
        if ((kept == null) || !ObjectUtils.equal(pendingPlaylistId, loaded.id)) {
            return;
        }
        handler.post(() -> {
            if (pendingPlayIntent == kept) {
                // Without the load intent the request cannot send it again.
                kept.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                handleIntent(kept);
            }
        });
    }

    /**
     * PLAY: resumes a paused track when the request names no track or names the paused one; otherwise plays the
     * named track, or the current one when the index is missing or invalid, or the first in play order.
     */
    private void play(final Intent intent) {
        final Playlist list = playlist;
        if ((list == null) || (list.size() == 0)) {
            Log.w(TAG, "No playlist to play");
            return;
        }
        final boolean named = intent.hasExtra(EXTRA_TRACK_INDEX);
        final int requested = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final int index = list.isValid(requested) ? requested
                : list.isValid(list.getCurrentIndex()) ? list.getCurrentIndex() : firstInPlayOrder(list);
        if ((state == PlaybackState.Paused) && (player != null)
                && (!named || ((index == list.getCurrentIndex())
                        && AudioItem.isSameTrack(list.getItem(index), currentItem)))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playIndex(list, index);
        }
    }

    /** PAUSE: pauses a playing track and stores its position; does nothing in any other state. */
    private void pause() {
        if ((state == PlaybackState.Playing) && (player != null)) {
            player.pause();
            storePosition(player.getCurrentPosition(), CacheItem.Status.PAUSED);
            setState(PlaybackState.Paused);
        }
    }

    /** STOP: stores a loaded track's position, releases the player and broadcasts Stopped. */
    private void stopPlayback() {
        if (hasTrack() && (player != null)) {
            storePosition(player.getCurrentPosition(), CacheItem.Status.STOPPED);
        }
        releasePlayer();
        streaming = false;
        setState(PlaybackState.Stopped);
    }

    /* Playing a track */

    /** @return the first track index in play order: the shuffle order's first when shuffling, else 0 */
    private static int firstInPlayOrder(final Playlist list) {
        if ((list.shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (list.shuffleOrder != null)
                && !list.shuffleOrder.isEmpty()) {
            final Integer first = list.shuffleOrder.get(0);
            if ((first != null) && list.isValid(first)) {
                return first;
            }
        }
        return 0;
    }

    /**
     * Makes the track at {@code index} current and starts preparing it with a new player. Broadcasts Preparing,
     * TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED; Playing follows in {@link #onPrepared}. A source that can't be
     * opened ends in {@link #fail}.
     */
    private void playIndex(final Playlist list, final int index) {
        final AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        list.setCurrentIndex(index);
        currentItem = item;
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this::onPrepared);
        player.setOnCompletionListener(this::onCompletion);
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == player) {
                Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " for " + item.uri);
                fail(item);
            }
            return true;
        });
        try {
            streaming = setDataSource(player, item, list.folder);
            setState(PlaybackState.Preparing);
            final Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
            changed.putExtra(EXTRA_TRACK_INDEX, index);
            broadcast(changed);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to play " + item.uri, e);
            fail(item);
        }
    }

    /**
     * Points the player at the track: its downloaded file when there is one, the asset (under the playlist's folder)
     * for an asset track, else its URL or local path.
     *
     * @return true when the track is streamed from the web
     */
    private boolean setDataSource(final MediaPlayer mp, final AudioItem item, final String folder)
            throws IOException {
        final String uri = item.uri;
        final File cached = cachedFile(item);
        if ((cached != null) && cached.exists()) {
            mp.setDataSource(cached.getAbsolutePath());
            return false;
        }
        if (item.isAsset()) {
            final String path = ((folder == null) || folder.isEmpty()) ? uri : folder + "/" + uri;
            try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            return false;
        }
        mp.setDataSource(uri);
        return item.isWebUrl();
    }

    /**
     * @return the file that the track's entry in the cache service's index names, for a downloaded track (it may not
     * exist), else null
     */
    static File cachedFile(final AudioItem item) {
        final AudioCacheMap cache = cacheIndex(item);
        return ((cache != null) && cache.isCached(item.uri)) ? new File(cache.getFilePath(item.uri)) : null;
    }

    /** @return the cache service's index (the one the screen selects) for a downloadable track, else null */
    private static AudioCacheMap cacheIndex(final AudioItem item) {
        return item.isDownloadable() ? AudioCacheService.getCache(CACHE_FILENAME) : null;
    }

    /** Stores the position in the loaded downloadable track's entry of the cache service's index, with the status. */
    private void storePosition(final int position, final CacheItem.Status status) {
        final AudioCacheMap cache = (currentItem != null) ? cacheIndex(currentItem) : null;
        if (cache != null) {
            cache.setProgress(currentItem.uri, position, status);
        }
    }

    /** Starts the prepared track, a downloadable one from its stored position. */
    private void onPrepared(final MediaPlayer mp) {
        if ((mp == player) && (state == PlaybackState.Preparing)) {
            final AudioCacheMap cache = cacheIndex(currentItem);
            final int stored = (cache != null) ? cache.getItem(currentItem.uri).progress : 0;
            if (stored > 0) {
                mp.seekTo(stored);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Stores position 0 for the ended track, then goes on by the playlist's modes: plays the track
     * {@code advance(COMPLETED)} selects, or stops.
     */
    private void onCompletion(final MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        storePosition(0, CacheItem.Status.STOPPED);
        releasePlayer();
        final Playlist list = playlist;
        if ((list != null) && list.advance(Playlist.AdvanceReason.COMPLETED) && list.isValid(list.getCurrentIndex())) {
            playIndex(list, list.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    /** Ends a track that can't be played: Stopped, then ERROR with the track's name. */
    private void fail(final AudioItem item) {
        stopPlayback();
        final String name = ((item.title != null) && !item.title.isEmpty()) ? item.title : item.uri;
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, name)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets the state, copies it to the playlist and broadcasts STATE_CHANGED. While a track is loaded the
     * notification shows its title and opens the playlist's screen without touching playback; Stopped removes it.
     */
    private void setState(final PlaybackState newState) {
        state = newState;
        final Playlist list = playlist;
        if (list != null) {
            list.state = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
        if (hasTrack()) {
            notificationManager.notify(R.id.audio_playback_notification,
                    new NotificationCompat.Builder(this, "audio_playback")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getTitle())
                    .setContentIntent(((list != null) && (list.source != null)) ? PendingIntent.getActivity(this, 0,
                            new Intent().setClassName(this, list.source).putExtra("fromNotification", true),
                            PendingIntent.FLAG_UPDATE_CURRENT) : null)
                    .build());
        } else if (newState == PlaybackState.Stopped) {
            notificationManager.cancel(R.id.audio_playback_notification);
        }
    }

    private void broadcast(final Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /* Screen API */

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Records what the screen last asked; see {@link #playingRequested}. Playback is not touched. */
    public void setPlaying(final boolean playing) {
        playingRequested = playing;
    }

    public PlaybackState getState() {
        return state;
    }

    /** @return the current track's title, or "" without a track or title */
    public String getTitle() {
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    /** @return the track last handed to the player, or null */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** @return true while a track is loaded (Playing or Paused) */
    public boolean hasTrack() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** @return true when the current track plays from its web URL (not from the cache) and is not stopped */
    public boolean isStreaming() {
        return streaming && (state != PlaybackState.Stopped);
    }

    /** @return the playback position in milliseconds, or -1 without a track */
    public int getPosition() {
        return (hasTrack() && (player != null)) ? player.getCurrentPosition() : -1;
    }

    /** @return the track's length in milliseconds, or -1 when unknown (live stream) or without a track */
    public int getDuration() {
        if (!hasTrack() || (player == null)) {
            return -1;
        }
        final int duration = player.getDuration();
        return (duration > 0) ? duration : -1;
    }

    /** Moves a playing or paused track to {@code position} milliseconds and broadcasts POSITION_CHANGED. */
    public void seek(final int position) {
        if (hasTrack() && (player != null)) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /** Sets the playlist's repeat mode (nothing without a playlist). */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        final Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    /** @return the playlist's repeat mode, OFF without a playlist */
    public Playlist.RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        return ((list != null) && (list.repeatMode != null)) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** @return the playlist's shuffle mode, SEQUENTIAL without a playlist */
    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        return ((list != null) && (list.shuffleMode != null)) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
