/*
 * Shows a list of audio tracks, drives a bound playback service and a bound cache service, and
 * mirrors their state in a player bar with seek bar, times, title and play/pause, shuffle and
 * repeat controls. The playlist is either built directly from four string-array resources or
 * obtained through the Audio510456_PlaylistManager service. That service answers with local
 * broadcasts, which PlaylistManagerReceiver turns into a swapped-in list that is synced to the
 * playback service and rebound in the adapter. onStart binds both services and registers three
 * local receivers, and onStop undoes each one, so events are only handled between those two calls.
 * Context menu entries carry the action in their group id and the track position in their item id,
 * and onContextItemSelected dispatches on both, including the permission round trips needed before
 * a track can become a ringtone, notification or alarm sound.
 */
package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click, item-click and context-menu callbacks itself, so refreshList can pass this
 * activity three times when it builds the PlaylistAdapter, and every row tap, long press and
 * player-bar button ends up in the handlers below.
 */
public class Audio510456 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreateListener
{
    /* Static constants and attributes */

    private static boolean debugEnabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable delegates to it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * getEventName lowercases this value and appends a suffix, so the event name it returns is
     * "audio_event".
     */
    private final static String CONTENT_TYPE_VALUE = "Audio";

    /**
     * One file name is used for every playlist manager request: load, expand-and-save and save,
     * and it is also wrapped into the pending load intent that travels with a download-and-play
     * request.
     */
    private final static String PLAYLIST_FILENAME = "Audio510456_playlist.json";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is sent as the MAX_AGE_MILLISECS extra of
     * the load request from onCreate and onRestart; onCreate sends 0 instead while the track info
     * dialog is showing or being fetched.
     */
    private static final long PLAYLIST_EXPANSION_FREQUENCY_MILLISECS = 86400000L;

    /**
     * Managed dialog id handled by onCreateDialog and onPrepareDialog for the dialog that lists a
     * track's title, artist, album, year, stream status and description.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id for the indeterminate progress shown while a track's info loads;
     * showTrackInfo removes it when the info arrives, and cancelling it stops the loader.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen opened from
     * requestWriteSettingsPermission; onActivityResult checks the permission again under this code
     * and resumes the queued ringtone action.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    /** Permission request codes, also used as the pending ringtone action. */
    private static final int REQUEST_RINGTONE = 1;

    /**
     * Runtime permission request code that is also stored in pendingPermissionType;
     * onRequestPermissionsResult and checkPermissionAndSetRingtone map it to
     * RingtoneManager.TYPE_NOTIFICATION.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;

    /**
     * Same role for the alarm sound: the code is mapped to RingtoneManager.TYPE_ALARM when the
     * permission is granted.
     */
    private static final int REQUEST_ALARM_SOUND = 3;

    /* Inner classes */

    /**
     * Receives events from {@code SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both recognised actions are accepted and produce no visible effect, so a failure to set
         * a tone is silent on this screen; the receiver only lives between onStart and onStop.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the ringtone was set
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not shown
            }
        }
    }

    /**
     * Receives events from {@code PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the manager's broadcast action: a loaded or expanded list replaces the
         * local one, a list that could not be loaded triggers a fresh expansion, and an expansion
         * error collapses the refresh progress. Saved events need no work.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Taken before the local list is replaced. It is true when the service has no
                // playlist or its playlist matches the old local one, meaning the service was
                // following this screen; it is false whenever no service is bound, so the later
                // hand-over needs no null check.
                final boolean playlistMatch = (audioService != null ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)) : false);

                // Keep look and feel settings
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are captured before the swap and copied onto the new object below, so
                // whatever modes were stored in the loaded file cannot override the user's current
                // choice.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update playlist
                final Playlist newPlaylist = Audio510456_PlaylistManager.getPlaylist();
                // A null list from the manager leaves the current list, adapter and player bar
                // exactly as they were.
                if (newPlaylist != null)
                {
                    // From here on the field and the argument given to syncWithService are the
                    // same object, so its comparison of the local and service lists uses the new
                    // list.
                    playlist = newPlaylist;

                    // Re-applies the captured modes to the freshly loaded object before it is
                    // shown or handed to the service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with service
                    syncWithService(playlist);

                    // Refresh list
                    refreshList();

                    // Indicators are redrawn from the modes that were just restored onto the new
                    // list.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves here; the expanded branch below relies on the
                    // SAVE_AFTER_EXPANDING flag that expandPlaylist puts on its request.
                    savePlaylist();

                    // syncWithService can return without handing the list over when the service's
                    // list does not match the new one; this makes the hand-over unconditional when
                    // the service was following the old local list.
                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Brings seek bar, times and title in line with the new list, which may now
                    // match or no longer match the service's list.
                    updatePlayerUi();

                    // A track that was paused keeps its blinking time text after the list object
                    // changes, since the refresh above resets blinking only in some paths.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No saved copy was usable, so the list is built anew through the manager;
                // expandPlaylist also shows the refresh progress until the expanded or error
                // broadcast arrives.
                expandPlaylist();
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same match test as for a loaded list, taken before the local list is replaced.
                final boolean playlistMatch = (audioService != null ? (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)) : false);

                // Keep look and feel settings
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update playlist
                final Playlist newPlaylist = Audio510456_PlaylistManager.getPlaylist();
                // Unlike the loaded branch, nothing is saved here and the player bar is not
                // refreshed; the manager was told to save after expanding.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync with service
                    syncWithService(playlist);

                    // Refresh list
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh progress always ends once
                // an expansion broadcast arrives.
                hideRefreshAction();
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do after saving
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status travels as the enum constant's name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a text that names no constant, and a missing extra
                // skips the switch.
                final String statusText = intent
                        .getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only an expansion failure needs UI work here, because otherwise the
                        // refresh progress started by expandPlaylist would stay expanded.
                        case ERROR_EXPANDING:
                            hideRefreshAction();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives events from {@code AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Takes no action for any event it receives.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Receives events from an {@code AudioService} instance.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playback service's local broadcasts. Every event is dropped unless the
         * service's playlist matches this screen's, so playback started from another list never
         * moves this seek bar, title or play/pause buttons.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
            {
                // Only process events for the current playlist
                return;
            }

            // At this point, the playlist of the audio service should match the local playlist
            if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra carries the PlaybackState constant name; Enum.valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                final String stateText = intent
                        .getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.STATE");

                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Preparing counts as playing for the buttons, so the pause button appears
                    // while the track loads, and the bar and time restart from zero for the new
                    // track.
                    case Preparing:
                        // Update title
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        resetBlinkingText();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // seekBar can still be null when this arrives, for instance before
                    // updatePlayerUi has run, so it is looked up here before being reset to zero.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetBlinkingText();

                        // Clears the title unless it already shows the no-track text, so a stopped
                        // player shows either that text or nothing, never the last track's title.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // A full refresh reads the new duration, takes the title if needed and starts
                    // the one-second progress runnable.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        resetBlinkingText();

                        break;

                    // Paused shows the play button again and starts the blinking time text;
                    // Playing and Preparing stop it through resetBlinkingText.
                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Every state change rebinds all rows, so anything a row draws from playback state
                // follows the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.POSITION_CHANGED".equals(action))
            {
                // Skipped while the seek bar field is null; the position extra defaults to 0, and
                // the same value sets both the bar and the formatted current time.
                if (seekBar != null)
                {
                    final int currentPosition = intent.getIntExtra(
                            "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                // A missing or empty text becomes the no-track text. A real text is blanked
                // instead when the service is stopped and the current title is set and not the
                // no-track text, matching what the Stopped state does to the title.
                String text = intent
                        .getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService
                    .getState() == AudioService.PlaybackState.Stopped) && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else if ("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.ERROR".equals(action))
            {
                // An error replaces the title with the service's message; a missing message leaves
                // the title as it was.
                final String name = intent
                        .getStringExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.ERROR_MESSAGE");
                if (name != null)
                {
                    setTrackTitle(name);
                }
            }
        }
    }

    /**
     * Syncs the status of the cached items with the playlist and the playback state.
     */
    final class TrackCacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the background pass reads the activity's playlist
         * and both service fields through it while the activity keeps running.
         */
        Audio510456 activity;

        /**
         * Walks every playlist track off the UI thread and reconciles its cache record with the
         * file on storage and with the playback service's state, returning whether any record
         * changed so onPostExecute knows to rebind the list. The loop checks isCancelled on each
         * step, so a cancelled pass stops between tracks.
         */
        @Override
        protected Object doInBackground(final Object... args)
        {
            final Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.audioCacheService != null))
            {
                // Storage that is mounted read-only still counts as readable here; without
                // readable storage every downloaded flag found in this pass is cleared.
                final String storageState = Environment.getExternalStorageState();
                final boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));

                // Read once per pass; decides whether QUEUED records are handed to the downloader
                // again.
                final boolean downloadAllowed = DownloadPolicy.canDownload();

                // With a bound playback service the pass also marks the current track as PLAYING,
                // STREAMING or PAUSED; without one only file presence is checked in the branch
                // below.
                if (activity.audioService != null)
                {
                    // playing means the service holds this list, not that audio is running; when
                    // it holds another list, AudioItem.empty() is compared against each track
                    // instead of the service's current item.
                    final boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }

                        final String uri = track.uri;

                        final boolean isCurrent;
                        // A track is current when both URIs, after AudioItem.normalizeUri, are
                        // equal ignoring case; any null URI on either side makes it non-current.
                        if ((currentItem != null) && (track.uri != null) && (currentItem.uri != null))
                        {
                            isCurrent = AudioItem.normalizeUri(track.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        }
                        else
                        {
                            isCurrent = false;
                        }

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A record flagged as downloaded whose file is missing, or whose
                            // storage is unavailable, has its flag cleared and counts as a change.
                            if (cacheItem.downloaded)
                            {
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filename)))
                                {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // Here the flag was not set although the status says DOWNLOADED.
                                // The record is repaired both ways: the flag is set when the file
                                // exists, otherwise the status drops to NONE. Either repair counts
                                // as a change.
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            final CacheItem.Status status = cacheItem.status;
                            // Queued records are handed to the downloader again only when
                            // downloading is allowed and the track is downloadable and not a live
                            // stream.
                            if (downloadAllowed && (status == CacheItem.Status.QUEUED))
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(track.uri);
                                }
                            }
                            else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING))
                                    && (!playing || !isCurrent))
                            {
                                // A PLAYING or STREAMING mark left on a track the service is not
                                // currently playing from this list becomes STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the current track of the followed list gets a live mark: STREAMING
                        // or PLAYING while audio runs, PAUSED while paused. The change flag is set
                        // even when the mark was already the same, so each pass during playback
                        // rebinds the list.
                        if (playing && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming()
                                        ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the file checks run. They perform the same
                    // flag and status repairs as above, and each path that needs no repair
                    // continues to the next track before the change flag is touched.
                    final int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }

                        final String uri = track.uri;
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filename))
                                {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                            }

                            // Reached only after a repair, since every path needing none continued
                            // above.
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            final Boolean changed = (Boolean) result;
            // Runs on the UI thread; the whole list is rebound only for an uncancelled pass that
            // changed a record and only while the recycler view exists.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is undone on cancel: records already written to the cache service stay as they
         * were set.
         */
        @Override
        protected void onCancelled()
        {
        }
    }

    /* Member variables */

    private int toolbarColor;

    /**
     * Mirrors the text last passed to setTrackTitle. It is saved in the instance state and
     * compared with the no-track text to decide whether the title may be replaced by the service's
     * title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can keep a
     * value after onStop unbinds; calls on it are mostly guarded by null checks or
     * isCurrentPlaylistPlaying.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * and clears it. The ringtone and playlist manager receivers follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart rather than on connection, so it is already
     * true while the bind is pending, and onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    /**
     * Null until the first connection; menu actions that find it null start AudioCacheService with
     * explicit intents instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /** A local broadcast manager instance. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * At most one pass is tracked: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels and clears it.
     */
    private TrackCacheSyncTask cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll view for the offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog, saved with the instance state and posted back
     * after layout; showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by the track info dialog. They are saved in the instance state so a recreated
     * activity can refill the same dialog, and any empty or null value hides its row.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched. A non-null value after recreation makes onCreate request
     * the playlist with an age limit of 0; it is cleared when the info arrives or the lookup is
     * cancelled.
     */
    AudioItem pendingItem;

    /**
     * Running info loader, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    InfoLoader infoTask;

    /**
     * Compared by isNewSource before a remote lookup; a live stream whose URL equals it skips the
     * lookup and shows the item without stream metadata. It is kept across recreation through the
     * instance state.
     */
    volatile String lastSourceUrl;

    /**
     * Whether the list comes through the playlist manager. It selects the load path in onCreate,
     * the reload in onRestart, saving in onStop and whether the refresh menu item exists.
     */
    private boolean playlistExpandable;

    /**
     * True only for a fresh launch that did not come from a notification; the first playback start
     * consumes it, and it is never set again during this instance.
     */
    private boolean autoPlayOnStart;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /** A menu item in the header bar, used to show progress while the playlist is being refreshed. */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh-progress request made before the options menu existed;
     * onCreateOptionsMenu replays it once the refresh item is found.
     */
    private boolean progressStartPending;

    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable, and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; both closing paths clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;

    /** Adapter data; contains the list of tracks. */
    private Playlist playlist;

    /**
     * Cleared when the cache service connection drops.
     */
    private CacheTask pendingCacheTask;

    /**
     * updatePlayerUi looks it up again on every call, and onStop clears it.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Index of this class in the activity_000_classes array, or -1 when absent; share texts use it
     * to look up the activity title.
     */
    int activityIndex = -1;

    /**
     * Ringtone action waiting for a permission: the request code constant, paired with
     * pendingTrackIndex below; both are -1 whenever nothing is waiting.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist position of the track the queued action applies to; setRingtone reads it when a
     * runtime permission is granted.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast object is reused by showToast for each message, so a new mode message
     * replaces the text of the current one.
     */
    private Toast toast = null;

    /**
     * Initial control color until applyThemeColors runs at the end of onCreate; inactiveColor
     * below starts with the same value.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * True from onServiceConnected until disconnection or onStop. serviceStarting covers the time
     * between bindService and the connection, so onStart does not bind twice and onStop still
     * unbinds a bind that has not connected yet.
     */
    private boolean serviceBound = false;

    private boolean serviceStarting = false;

    /**
     * Feature switches checked when the context menu is built and again when its items are
     * handled; shareActionEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /** Handles posting of UI updates. */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is played and reset either when
     * the service connects with a playlist present or when refreshList first shows the list while
     * the service is bound.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection listener class.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the player bar, then reconciles the lists:
        // a matching non-empty service list replaces the local one, an empty or missing one
        // receives the local list, and a non-matching non-empty one is left alone. A requested
        // auto-play runs last, then the indicators are redrawn.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            // The binder holds a reference to the service; the checks below allow for a null
            // result from it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // Resume blinking if the current playlist is paused
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Only a non-empty service list can replace the local one; an empty or missing
                // list is given the local playlist instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's own object means later index and mode changes
                        // made on this screen apply directly to the list the service plays.
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setPlaying(false);

                        // The playlist in the adapter may be stale
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setPlaying(false);
                }

                // Play if a track index was requested by the launching intent
                if (autoPlayTrack >= 0)
                {
                    // Example: a launch with AutoPlayTrack=3 plays the fourth row as soon as the
                    // service connects, and both auto-play markers are cleared so refreshList does
                    // not start playback again.
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Runs even without a local playlist, drawing the indicators from the saved modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its value until onDestroy.
        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection listener class.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Selects the default cache file in the service, saving the service's current cache first
        // when it is stored under a different name, starts a merge of the per-activity cache file,
        // then runs a sync pass now that the cache service is available.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Load the default cache only if it's different from the currently-selected cache
            final String filename = "audio_cache.dat";
            if (filename.length() > 0)
            {
                // Three cases: with no cache loaded, the default is selected with false; a loaded
                // cache without a file name is replaced by the default with true; a loaded cache
                // under another name is registered and saved under that name before the default is
                // selected with false.
                if (audioCacheService.currentCache != null)
                {
                    if (!filename.equals(audioCacheService.currentFileName))
                    {
                        if ((audioCacheService.currentFileName == null) || (audioCacheService.currentFileName.length() <= 0))
                        {
                            // The current cache doesn't have a filename; just replace it with the default
                            audioCacheService.selectCache(filename, true);
                        }
                        else
                        {
                            // Before we load a new cache, re-save the current cache
                            AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.currentCache);
                            audioCacheService.saveCache(audioCacheService.currentFileName);

                            audioCacheService.selectCache(filename, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.selectCache(filename, false);
                }
            }

            // Merge the legacy cache
            final String legacyFilename = "Audio510456_cache.dat";
            // The merge runs only when the per-activity file is not known to be missing and is not
            // the file already selected; the loader is started through the cache service's context
            // with MERGE_AND_DELETE set.
            if ((legacyFilename.length() > 0) && !AudioCacheService.isNotFound(audioCacheService, legacyFilename)
                    && !legacyFilename.equals(audioCacheService.currentFileName))
            {
                final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FILENAME", legacyFilename);
                intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.MERGE_AND_DELETE", true);

                audioCacheService.startService(intent);
            }

            // A sync pass needs the cache service, so one starts as soon as the connection exists;
            // passes started earlier by refreshList found audioCacheService null and did nothing.
            startCacheSync();
        }

        // The cache task is dropped together with the connection.
        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            cacheServiceBound = false;

            pendingCacheTask = null;
        }
    };

    /** Controls the blinking of the time text view. */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        // Toggles the current time view on each tick; tick scheduling belongs to BlinkHandler and
        // startBlinking, and a missing view leaves blinkVisible unchanged.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Periodically updates the progress bar. */
    private Runnable progressRunnable = new Runnable()
    {
        // Reposts itself through the seek bar every 1000 ms only while audio is playing, so the
        // loop ends by itself when playback stops; a position of -1 passes -1 to the bar and shows
        // "0:00".
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /* Override/implement superclass methods */

    @Override
    public String[] getParentClassNamesArray()
    {
        // Same class-name array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Indicates whether the parent of this activity can be reached.
     *
     * @return true if the parent can be reached, false if not
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 leaves the controls background as it is; the action item color is always
     * applied, and applyThemeColors treats -1 as a request for the toolbar theme's foreground.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int actionItemColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionItemColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the player controls, wires every button to onClick, finds this class's index,
     * restores saved state, then either asks the playlist manager for the list or builds it from
     * string arrays. Playback never starts here; it waits for the service connection or
     * refreshList.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio510456_activity_title);

        // The stub is inflated with NO_ID as its inflated id, so the inflated layout keeps the id
        // it declares; a null result hides the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            final View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons are only wired to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the activity index by looking for this class name in the list array
        if (activityIndex == -1)
        {
            final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            final String className = getClass().getName();
            final String prefix = getPackageName() + ".";

            // Example: if the array entry at index 2 plus the package name and a dot equals this
            // class's full name, the index is 2; with no equal entry it stays -1.
            int activityIndex = -1;
            for (int i = 0, length = classNames.length; i < length; i++)
            {
                if (className.equals(prefix + classNames[i]))
                {
                    activityIndex = i;
                    break;
                }
            }

            this.activityIndex = activityIndex;
        }

        // Locals receive the restored values so that the playlist age decision below depends only
        // on the saved state.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastSourceUrl = savedInstanceState.getString("LastBad7Html");

            // A restored pending item means a track info lookup was under way before recreation;
            // here it only affects the playlist age limit chosen below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown again before any service state is known.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // AutoPlayTrack defaults to -1, meaning no specific track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play applies only to a first launch that did not come from a notification;
        // recreation or a notification tap keeps whatever is already playing.
        autoPlayOnStart = ((savedInstanceState == null) && !fromNotification);

        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the list.
        final boolean expanding = Audio510456_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding)
        {
            playlistExpandable = Playlist.isExpandable(this);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: normally a saved list up to 86,400,000 ms, one day, old is requested;
                // while the info dialog is showing or its info is being fetched the limit sent is
                // 0.
                final long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo
                        ? PLAYLIST_EXPANSION_FREQUENCY_MILLISECS : 0L);
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else
            {
                // A non-expandable list is built in place from four parallel arrays of files,
                // titles, descriptions and track types, with the same id that expandPlaylist uses
                // and the current saved modes.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio510456/playlist_0";
                builder.loadMode = Playlist.Builder.LoadMode.LAZY;

                final Resources res = getResources();

                final String[] fileLinks = res.getStringArray(R.array.Audio510456_track_files);
                final String[] titles = res.getStringArray(R.array.Audio510456_track_titles);
                final String[] subtitles = res.getStringArray(R.array.Audio510456_track_descriptions);
                final String[] types = res.getStringArray(R.array.Audio510456_track_types);

                builder.addTracks(fileLinks, titles, subtitles, types);

                builder.titleSource = Playlist.TitleSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // Only a fresh start decides expandability here; after recreation the flags restored
            // from the saved state are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress; a plain load does not.
            final boolean refreshing = Audio510456_PlaylistManager.isExpanding(this);
            if (refreshing)
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Use the colors of the toolbar theme until the toolbar swatch is ready
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On return from the background, reads the manager's status: an expanded list is expanded
     * again, which also shows progress, and a saved one is reloaded with the one-day limit. Other
     * statuses do nothing, and ads are resumed only for expandable lists.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Request the most recent playlist from the PlaylistManager service
        if (playlistExpandable)
        {
            AdManager.resume();

            final PlaylistStatus status = Audio510456_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(PLAYLIST_EXPANSION_FREQUENCY_MILLISECS);
            }
        }
    }

    /**
     * Binds the playback and cache services unless already bound or binding, registers the three
     * local receivers, and refreshes the player bar; onStop reverses each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            // The START action with player type 0 is used only as the bind intent here; it is not
            // sent with startService.
            final Intent audioIntent = new Intent("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // The field records whether bindService accepted the request, before any connection
            // arrives.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audio service receiver if needed
        if (audioServiceReceiver == null)
        {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it in this
            // process reach the receiver.
            final IntentFilter filter = new IntentFilter(
                    "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.STATE_CHANGED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.POSITION_CHANGED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.TRACK_CHANGED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.SetRingtoneService.RINGTONE_SET");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the UI to reflect whether the player is playing/paused
        updatePlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the info dialog state, refresh flags, expandability and title text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastSourceUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the dialog is showing with its view; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a retained instance is being handed over.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row and the playlist state each time the screen loses the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync pass, unbinds both services, unregisters all receivers and drops the cached title
     * and seek bar views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if we modified it (by expanding or shuffling)
        if (playlistExpandable && !Audio510456_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again later by setTrackTitle and updatePlayerUi.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears a pending request, so a later menu creation
        // does not replay it.
        hideRefreshAction();
    }

    /**
     * Promotes the share item to an always-shown action with a share icon, or removes it; keeps
     * the refresh item only when needRefreshAction is set, replaying a progress request made
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entry for the current modes each time the menu opens: any shuffle mode
     * other than SEQUENTIAL checks "on", and a repeat mode that is neither ONE_TRACK nor
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null)
        {
            final SubMenu subMenu = shuffleSubMenu.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId = R.id.shuffle_mode_on;

                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }

                final MenuItem m = subMenu.findItem(menuItemId);
                if (m != null)
                {
                    m.setChecked(true);
                }
            }
        }

        final MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null)
        {
            final SubMenu subMenu = repeatSubMenu.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                final MenuItem m = subMenu.findItem(menuItemId);
                if (m != null)
                {
                    m.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the base class. The two shuffle cases apply their mode but
     * leave handled false, so the base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Reports that there is no current track regardless of the service state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            }

            case R.id.refresh:
            {
                // Save the current position so that the list scrolls to it when the playlist reloads
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }

            case R.id.repeat_mode_all:
            {
                // Repeat changes require a local playlist; without one the item stays unhandled
                // and reaches the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.share:
            {
                // The share text prefers the service's title, followed by the item's URI after a
                // space for a web item; otherwise the description of the local current track;
                // failing both, the activity title inside the listening_to text.
                String text = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    final String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else
                {
                    // A current index of -1 means nothing is selected, so no description is built
                    // and the activity title is used.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        text = buildTrackDescription(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.stop:
            {
                // Stop is sent as a started-service intent using the action name the service
                // supplies, with no null service leading to no request.
                if (audioService != null)
                {
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }

                handled = true;
                break;
            }
        }

        // The base class sees the item only when no case marked it handled.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio510456_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Cancels an info lookup in progress and drops the service reference before the base class
     * tears the activity down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed, the queued action
     * continues to the storage permission check; otherwise the queue is cleared. Every result
     * still reaches the base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SYSTEM_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    {
                        checkPermissionAndSetRingtone(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code selects the ringtone type: a grant sets that type for the queued track, a
     * denial does nothing, and every path clears the queued action afterwards. Unknown codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared only after setRingtone has read pendingTrackIndex above.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The item id carries the track position and the group id the action, as built by
     * onCreateContextMenu; an id of -1 is not a track position and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId)
        {
            // Setting a system tone needs write-settings access first. Without it the action is
            // queued behind the settings screen; with it, the storage permission is checked next.
            case 1: // Ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(REQUEST_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }

                break;
            }

            case 2: // Notification sound
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }

                break;
            }

            case 3: // Alarm sound
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(REQUEST_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }

                break;
            }

            case 4: // Share
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String text = buildTrackDescription(track);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            case 6: // Track info
            {
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        // onPrepareDialog for the progress dialog reads pendingItem to start the
                        // matching loader.
                        pendingItem = track;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case 11: // Download and play
            {
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams can be downloaded.
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Separate request codes keep the play and load PendingIntents distinct,
                        // so one cannot replace the other.
                        final int requestCode = RequestCodes.next();
                        final String title = track.title;

                        // The play intent is not sent now. It is wrapped in a PendingIntent that
                        // the cache service fires after the download, carrying the position, the
                        // playlist id, the manager's action prefix, the title and a pending intent
                        // that reloads the playlist from its file.
                        final Intent playIntent = new Intent(
                                "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra(
                                "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio510456_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TITLE",
                                    title);
                        }

                        final Intent loadIntent = Audio510456_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the service is
                            // started with a DOWNLOAD intent that carries the same pending play
                            // intent with AUTOPLAY set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent(
                                        "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra(
                                        "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;
            }

            // Same download without auto-play: a bound cache service queues it, otherwise a
            // DOWNLOAD intent with AUTOPLAY false starts the service.
            case 12: // Download
            {
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            final Intent downloadIntent = new Intent(
                                    "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI",
                                    track.uri);
                            downloadIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.queueDownload(track.uri);
                        }
                    }
                }

                break;
            }

            case 13: // Cancel download
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        final String uri = track.uri;
                        // A cancel is sent only for a record that is still QUEUED or DOWNLOADING
                        // in the selected cache, together with a timestamp and the cache file
                        // name.
                        if ((audioCacheService.currentCache != null) && (uri != null) && (uri.length() > 0))
                        {
                            final CacheItem.Status status = audioCacheService.currentCache.getStatus(uri);
                            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                            {
                                final Intent serviceIntent = new Intent(
                                        "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                serviceIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI",
                                        uri);
                                serviceIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                serviceIntent.putExtra(
                                        "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);

                                audioCacheService.startService(serviceIntent);
                            }
                        }
                    }
                }

                break;
            }

            // Both play entries follow the same path through playTrack.
            case 14: // Play
            case 15: // Play cached
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case 16: // Pause
            {
                // Pause and stop act only on the service's current track within this playlist;
                // other rows are ignored.
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(position))
                {
                    audioService.trackIndex = 0;
                    audioService.setPlaying(false);

                    final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }

                break;
            }

            case 17: // Stop
            {
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrent(position))
                {
                    audioService.trackIndex = 0;
                    audioService.setPlaying(false);

                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }

                break;
            }

            // For the current track of the followed list this rewinds playback and zeroes its
            // saved progress; for any other track only the saved progress is zeroed, which needs
            // the cache service. The list is rebound after either reset.
            case 18: // Reset
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setPlaying(false);

                        audioService.seek(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0, null);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0, null);
                        reset = true;
                    }

                    if (reset)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            case 19: // Delete
            {
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        if (audioCacheService == null)
                        {
                            final Intent deleteIntent = new Intent(
                                    "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.FROM_URI",
                                    track.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(track.uri);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every recognised group reports the item as handled, even when its action was skipped.
        return true;
    }

    /**
     * Creates the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both the OK button and cancellation clear showingTrackInfo, so state saving
                // stops recording the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int i)
                    {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the loader, forgets the pending item and removes the dialog so
                // the next request creates a new one; with no loader running the dialog is only
                // dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text when the
     * value is empty. For the progress dialog, starts the loader matching the pending track:
     * remote for live streams, asset or local file otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled when the dialog is not meant to be showing or its view has not
            // been inflated.
            if (!showingTrackInfo || (trackInfoView == null))
            {
                return;
            }

            final TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                // An empty or missing title shows the "no title" text rather than a blank row.
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                {
                    tv.setText(trackInfoTitle);
                }
                else
                {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null)
                {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null)
                {
                    artistView.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null)
                {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null)
                {
                    albumView.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null)
                {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null)
                {
                    yearView.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null)
                {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null)
                {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null)
                {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The saved offset is applied in a posted runnable so it runs after the view
                    // has been laid out with the new text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null)
                {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Without a pending item there is nothing to load; the dialog is removed in a later
            // message rather than during its own preparation.
            final AudioItem item = pendingItem;
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                return;
            }

            // Live streams fetch remote stream metadata, but only for a URL that differs from
            // lastSourceUrl; an equal URL shows the item at once with empty metadata.
            if (item.type.isLiveStream())
            {
                if (isNewSource(item.uri))
                {
                    pendingItem = item;

                    final InfoLoader.Callback callback = new InfoLoader.Callback()
                    {
                        @Override
                        public void onInfoLoaded(final ShoutcastMetadata metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Kept in infoTask so that cancelling the progress dialog can stop it.
                    final RemoteInfoLoader remoteLoader = new RemoteInfoLoader(callback);
                    infoTask = remoteLoader;
                    remoteLoader.execute(new String[]{item.uri});
                    return;
                }

                showTrackInfo(item, ShoutcastMetadata.empty());
                return;
            }

            pendingItem = item;

            final InfoLoader.Callback callback = new InfoLoader.Callback()
            {
                @Override
                public void onInfoLoaded(final ShoutcastMetadata metadata)
                {
                    showTrackInfo(item, metadata);
                }
            };

            // Assets are opened inside the playlist folder when one is set: folder "audio" and
            // file "a.mp3" give "audio/a.mp3"; a null or empty folder uses the file name alone.
            if (item.isAsset())
            {
                final AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                infoTask = assetLoader;
                try
                {
                    // If the file is in a subfolder of the assets directory, add the folder to the filename
                    final String filename = item.uri;
                    final String folder = playlist.folder;
                    final String path = ((folder != null) && !"".equals(folder) ? folder + "/" + filename : filename);

                    // AssetManager.openFd throws for a missing asset and also for a compressed
                    // asset that cannot be opened as a file descriptor.
                    assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                }
                catch (final IOException e)
                {
                    // On failure the info dialog still opens, with the item's title and
                    // description and no stream metadata.
                    e.printStackTrace();

                    infoTask = null;
                    pendingItem = null;

                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showTrackInfo(item, ShoutcastMetadata.empty());
                            }
                        });
                    }
                }

                return;
            }

            // Any other item is read as a local file by its URI.
            final LocalInfoLoader localLoader = new LocalInfoLoader(callback);
            infoTask = localLoader;
            localLoader.execute(new String[]{item.uri});
        }
    }

    /* Event handlers */

    @Override
    public void onClick(final View view)
    {
        // Routes the player bar buttons: play, pause and stop talk to the service; previous and
        // next talk to it only when it follows this list and otherwise move the local selection;
        // the two indicators cycle their modes.
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        // Play always hands this screen's list to the service first, taking
                        // playback over from any other list, and starts at the local current
                        // index, or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                }

                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case R.id.prev:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        final Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        // Move the selection manually
                        if (playlist != null)
                        {
                            // Moving the selection without the service only rebinds the rows;
                            // nothing starts playing.
                            playlist.previous();

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.next:
                {
                    if (isCurrentPlaylistPlaying())
                    {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                case R.id.indicator_shuffle:
                {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    final Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        // Shuffle is off; turn on
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        // Shuffle is on; turn off
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                {
                    final Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                        {
                            // Repeat is off; turn on
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;
                        }

                        case ONE_TRACK:
                        {
                            // Repeat is on for current selection; turn on for all
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;
                        }

                        case ALL_TRACKS:
                        {
                            // Repeat is on for all; turn off
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                            break;
                        }

                        default:
                            break;
                    }

                    break;
                }
            }
        }
    }

    /**
     * A negative position is ignored; any other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu; each entry uses its action code as group id and the row position
     * as item id, matching the switch in onContextItemSelected. Invalid positions get no entries.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int position)
    {
        if ((playlist != null) && playlist.isValid(position))
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm entries only need
            // their switches.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and playback entries are offered only where their handlers act.
            if (item != null)
            {
                // cached is false without a bound cache service, so the plain play entry appears
                // and no delete entry is offered then.
                final boolean cached = (audioCacheService != null) && audioCacheService.isCached(item.uri);
                if (item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Download entries: an active download offers cancel, a cached file offers
                    // delete, and otherwise download and download-and-play appear only when the
                    // network is available.
                    final CacheItem.Status status = (audioCacheService != null
                            ? audioCacheService.getItem(item.uri).status : CacheItem.Status.NONE);
                    if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
                    {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    else if (cached)
                    {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                    else if (NetworkChecker.isAvailable())
                    {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // The play entry is labelled by cache state using group 15 or 14; both groups
                // reach playTrack.
                menu.add(cached ? 15 : 14, position, 0,
                        cached ? R.string.audio_context_menu_play_cached : R.string.audio_context_menu_play);

                // On the service's current track of this list, pause appears while audio runs and
                // stop appears whenever the service is not stopped.
                if (isCurrentPlaylistPlaying() && playlist.isCurrent(position))
                {
                    if (audioService.isPlaying())
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (!audioService.isStopped())
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                }

                // Reset is offered only when both services are bound.
                if ((audioService != null) && (audioCacheService != null))
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
            }
        }
    }

    /**
     * Starts a new TrackCacheSyncTask, cancelling the one still running.
     */
    private void startCacheSync()
    {
        // A running pass is cancelled before the new one starts, so at most one pass is tracked.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new TrackCacheSyncTask();
        // The activity is assigned before execute because doInBackground reads it immediately.
        cacheSyncTask.activity = this;
        // AsyncTask.execute uses the default serial executor, so a new pass starts only after the
        // previous one ends.
        cacheSyncTask.execute();
    }

    /* Support methods */

    /**
     * Builds a "listening to" text for the specified audio item from its title, artist, album and year, followed by
     * its URL when it can be shared.
     *
     * @param item the audio item
     * @return the description
     */
    private String buildTrackDescription(final AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                // Example: title "Surah" with artist "A" and album "B" becomes "Surah (A, B)";
                // with only an album "B" it becomes "Surah (B)"; with none of the three it stays
                // "Surah".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isWebUrl())
                {
                    // Web items get the URI after a space; the title is non-empty in this branch,
                    // so the space is always added.
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    description = title;
                }
            }
            else
            {
                // Without a title the URI is used alone, or an empty description when the URI is
                // missing too.
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    description = item.uri;
                }
            }
        }

        // The result always uses the listening_to format, even around an empty description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Shows a confirmation dialog with OK and Cancel buttons.
     *
     * @param message        the message to show
     * @param callback       receives the button clicks
     * @param cancelCallback receives the cancellation of the dialog
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener callback, final DialogInterface.OnCancelListener cancelCallback)
    {
        // One listener receives both OK and Cancel and tells them apart by the which argument; a
        // cancel by back press or outside tap goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Queues the pending set ringtone action and asks the user to grant the WRITE SETTINGS permission.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int position)
    {
        // Queues the action first so it survives the trip to the system settings screen, where
        // onActivityResult resumes it; any answer but OK, or a cancel, clears the queue.
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The pending action was queued above, so just open the settings screen
                                final Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran"));
                                startActivityForResult(i, REQUEST_SYSTEM_WRITE_SETTINGS);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Sets the ringtone if the WRITE_EXTERNAL_STORAGE permission is granted; otherwise requests it, explaining the need
     * first if the system asks for it.
     */
    private void checkPermissionAndSetRingtone(final int permissionType, final int position)
    {
        // Three outcomes: with the storage permission granted the tone is set now and the queue
        // cleared; when a rationale is required a dialog explains first and its OK launches the
        // request; otherwise the request is launched directly and onRequestPermissionsResult
        // finishes with the queued index.
        pendingPermissionType = permissionType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // The request code passed on is the queued type, so onRequestPermissionsResult can map
            // it back to a ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The pending action was queued above, so just request the permission
                                        ActivityCompat.requestPermissions(Audio510456.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);

                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                    }
                                }
                            }

                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            }

            // The result is handled in onRequestPermissionsResult()
            ActivityCompat
                    .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionType);
            return;
        }

        // Unknown types do nothing; the queue is cleared either way.
        switch (permissionType)
        {
            case REQUEST_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows the text in a reused toast, if the text isn't empty.
     *
     * @param text the text to show
     */
    private void showToast(final String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks whether the device has telephony.
     *
     * @return true if there is no telephony manager or the phone type is not NONE, false otherwise
     */
    private boolean hasTelephony()
    {
        // A missing telephony manager is treated as telephony present.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Gives the manager a new empty list built with this playlist's id and modes as its current
     * playlist, then asks it to expand the four track arrays into it and save the result to the
     * playlist file. The refresh progress shows until an expanded or error broadcast arrives.
     */
    private void expandPlaylist()
    {
        // Start the playlist manager service
        final Intent intent = new Intent(
                "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio510456_PlaylistManager.class);

        // Uses the same id and modes as the list onCreate builds directly.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio510456/playlist_0";
        builder.titleSource = Playlist.TitleSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio510456_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio510456_track_files);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio510456_track_titles);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio510456_track_descriptions);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio510456_track_types);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an expansion.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis)
    {
        final Intent intent = new Intent(
                "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.action.LOAD", null, this,
                Audio510456_PlaylistManager.class);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Saves the current playlist through the playlist manager service.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.action.SAVE", null,
                this, Audio510456_PlaylistManager.class);

        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // The list is handed to the manager before the SAVE intent starts, so the service saves
        // this object.
        Audio510456_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Starts the {@code SetRingtoneService} for the track, unless it can't be used as the requested ringtone type.
     *
     * @param position the playlist position of the track
     * @param type     ringtone type
     */
    private void setRingtone(final int position, final int type)
    {
        // Each failed check shows its own toast and stops: storage not mounted, no playlist, no
        // item at the position, a live stream, and a plain ringtone on a device without telephony.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item from the playlist
        AudioItem item = null;
        if (playlist.isValid(position))
        {
            item = playlist.getItem(position);
        }

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as ringtones
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Returns the localized name of the ringtone type defined in {@code RingtoneManager}.
     *
     * @param type the ringtone type (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM)
     * @return the name of the ringtone type
     */
    private String getRingtoneTypeName(final int type)
    {
        // Any type other than the three handled cases throws IllegalArgumentException.
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resId);
    }

    /**
     * Gets the analytics event name.
     *
     * @return the event name string
     */
    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return CONTENT_TYPE_VALUE.toLowerCase() + "_event";
    }

    private SharedPreferences getPlaylistPreferences()
    {
        // The file name is fixed rather than per activity. It holds REPEAT_MODE and
        // PLAYLIST_MODE, and PLAYLIST_MODE stores the shuffle mode.
        return getSharedPreferences("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to the local playlist and the service's playlist, updates the indicator and saves the
     * mode to the preferences.
     *
     * @param mode      the shuffle mode
     * @param toastText the text to show, or null
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText)
    {
        // Applies the mode to both lists, reshuffling each when switching on, redraws the
        // indicator, stores the mode under PLAYLIST_MODE and shows the toast text when one is
        // given.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Every switch to SHUFFLE reshuffles, even when the list was already shuffled.
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse the local shuffle order so that both lists play in the same order
                boolean copied = false;
                // The order is copied when the local order exists and the service list has no
                // items or the same count. Example: five local order entries and five service
                // items copy; five against six reshuffle the service list.
                if ((playlist != null) && (playlist.shuffleOrder != null)
                        && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size())))
                {
                    // A new ArrayList, so the two lists never share one order object.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }

                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the getSaved methods read the new value right
                // away.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, updates the indicator and saves the mode to the
     * preferences.
     *
     * @param mode      the repeat mode
     * @param toastText the text to show, or null
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
    {
        // The service gets the mode through its setter and the local list through its field, so
        // both stay in step.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    /**
     * Gets the repeat mode from the preferences, the playlist or the service, in that order.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode supplies OFF when nothing is stored, so the playlist and service
        // fallbacks are reached only when the preferences object is null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the shuffle mode from the preferences, the playlist or the service, in that order.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // getSavedShuffleMode supplies SEQUENTIAL when nothing is stored, so the fallbacks are
        // reached only when the preferences object is null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Retrieves the saved repeat mode value from SharedPreferences.
     *
     * @return the repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        final SharedPreferences prefs = getPlaylistPreferences();
        // valueOf throws IllegalArgumentException if the stored text names no RepeatMode constant.
        return (prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    /**
     * Retrieves the saved shuffle mode value from SharedPreferences.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        final SharedPreferences prefs = getPlaylistPreferences();
        // valueOf throws IllegalArgumentException if the stored text names no ShuffleMode
        // constant.
        return (prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null);
    }

    /**
     * Clears the pending track info request and shows the track info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Clears the lookup state at once, then posts the dialog switch to the handler created
        // with the activity, so the progress dialog is removed and the info dialog shown on that
        // thread.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, metadata);
                    // Each new info display starts at the top of the description.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
    {
        String shoutcastText;
        // Compared by reference with the empty metadata object. With real metadata, the title
        // gains the stream's song title and a five-line status block is built; otherwise only the
        // item's title is shown. Artist, album and year are always cleared.
        if ((metadata != null) && (metadata != ShoutcastMetadata.empty()))
        {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: item "Radio" with song "X" gives "Radio", two line separators, then "X"; an
            // empty song title keeps "Radio".
            trackInfoTitle = (metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title);

            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track selected when the service's playlist
     * differs from the local one.
     */
    private void syncWithService(final Playlist newPlaylist)
    {
        // When the service already holds a list that differs from the local one in any compared
        // field, the new list is handed over only if it matches the service's list, with the
        // service's current track located in it. The playback state is copied before setPlaylist.
        if ((audioService != null) && (newPlaylist != null))
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verifyState();

                boolean same = true;
                // The same object needs no field comparison.
                if (playlist != servicePlaylist)
                {
                    if (playlist != null)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.title, playlist.title)
                                || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                                || !ObjectUtils.equal(servicePlaylist.description, playlist.description)
                                || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.source, playlist.source)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.cacheFilename, playlist.cacheFilename)
                                || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder))
                        {
                            same = false;
                        }
                    }
                    else
                    {
                        same = false;
                    }
                }

                if (!same)
                {
                    // A service list that does not match the new one is left as it is and nothing
                    // is handed over.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only when its item at that index is the item
                    // being played; otherwise the new list is searched by item equality.
                    if ((trackIndex == -1)
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            // Second search: URIs compared ignoring case, for items that differ in
                            // other fields.
                            if ((trackIndex == -1) && (newPlaylist.items != null) && (currentItem.uri != null))
                            {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++)
                                {
                                    if (currentItem.uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // An index that was not found, -1, leaves the new list's selection as it came.
                    if (newPlaylist.isValid(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.state = audioService.getState();
            }

            // Also reached when the service had no playlist, so a first list is always handed
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Saves the first completely visible list position and the playlist state.
     */
    private void saveListPosition()
    {
        // Writes to the activity's own preferences, separate from the shared mode file; no layout
        // manager means nothing is saved.
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list to the previously saved position.
     */
    private void restoreListPosition()
    {
        // Scrolls to the saved first visible row, or row 0 when nothing was saved.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shows the playlist in the list and starts the automatic playback, if requested.
     */
    private void refreshList()
    {
        // Creates the adapter on first use or swaps its playlist, scrolls back, starts a cache
        // sync pass, then may auto-play. Example: AutoPlayTrack=2 with the service stopped plays
        // row 2; a service paused on another list is also taken over, but one that is playing is
        // not.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        startCacheSync();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                final boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested track, the first row auto-plays only once per fresh launch;
                // autoPlayOnStart is cleared below whether or not playback started.
                if (!autoPlayOnStart)
                {
                    return;
                }

                final boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                {
                    playTrack(0);
                }
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Determines whether the playlist owned by the service matches this activity's playlist.
     *
     * @return {@code true} if this is the current playlist; {@code false} otherwise
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Checks whether the app may modify the system settings. Always true before API 23.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // Only read-write mounted storage counts here, while the cache sync pass also accepts
        // read-only storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks whether the cached file exists on the storage.
     */
    private boolean isCachedFileAvailable(final String filename)
    {
        // Resolves the name inside the cache service's directory; a null service or an empty name
        // counts as not available.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * Checks whether the URL differs from the last one without valid stream info.
     */
    private boolean isNewSource(final String url)
    {
        // A null URL is never new, so a live item without a URI shows empty metadata.
        return (url != null) && !url.equals(lastSourceUrl);
    }

    /**
     * Selects the index locally, then, when the adapter has an item there and the service field is
     * set, hands this list to the service and sends a PLAY intent with the index. If the binding
     * is gone it binds again with the same intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so an index it cannot resolve sends nothing to the
        // service.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setPlaying(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;

            if (!serviceBound)
            {
                serviceStarting = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the UI to reflect whether the player is playing/paused
            updatePlayerUi();
        }
    }

    /**
     * Updates the shuffle indicator icon and color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current icon and tints it active; SEQUENTIAL resets the icon and tints
        // it inactive.
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator icon and color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        // ONE_TRACK switches to the single-repeat icon, while ALL_TRACKS and OFF share the plain
        // icon and differ only by tint; the final setColorFilter sets the tint for each of the
        // three.
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the control colors; -1 takes the foreground color of the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // Takes the active color from the argument or, for -1, from the toolbar theme's
        // foreground, and derives the inactive color through the theme. If -1 is passed and no
        // toolbar theme is set, activeColor keeps its previous value.
        if (color == -1)
        {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        inactiveColor = activeColor;
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }

        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(activeColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * so onCreateOptionsMenu can replay it.
     */
    private void showRefreshAction()
    {
        boolean pending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressStartPending = pending;
    }

    /**
     * Collapses the progress when the item exists and always drops a pending request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Shows the pause button while the current playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        // Example: playing true while the service follows another list still shows the play
        // button, since only this list's playback counts.
        final boolean showPause = (playing && isCurrentPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the seek bar, the time texts, the title and the play/pause buttons from the service state.
     */
    private void updatePlayerUi()
    {
        // The seek bar is enabled only while the service follows this list; otherwise bar, times
        // and title reset to zero and the no-track text, and the rows are rebound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar range is set to the track duration, so positions and bar progress
                    // share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when it is unset, its view
                    // was not looked up yet, or it still shows the no-track text, so an error
                    // message stays.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    final int position = audioService.getPosition();
                    String text;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    final int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progress loop, which stops rescheduling itself once
                    // playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener on each refresh: a user drag seeks only while this list is
                // playing, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                            final boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seek(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkingText();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the title in the audio player toolbar.
     *
     * @param title the player title text
     */
    private void setTrackTitle(final String title)
    {
        // statusText is updated even when the view cannot be found, so saved state and later title
        // checks see the intended text.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Starts blinking the time text, unless it's already blinking.
     */
    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            // The running flag keeps repeated calls from scheduling a second chain of ticks.
            if (!blinkHandler.running)
            {
                blinkHandler.handler.postDelayed(blinkHandler.runnable, blinkHandler.interval);
                blinkHandler.running = true;
            }
        }
    }

    /**
     * Stops the blinking and shows the time text.
     */
    private void resetBlinkingText()
    {
        // Leaves blinking untouched while the time view has not been looked up yet.
        if ((blinkHandler != null) && (currentTimeView != null))
        {
            blinkHandler.reset();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the current time playback text.
     *
     * @param text the current time text
     */
    private void setCurrentTimeText(final String text)
    {
        // The view is looked up once and cached; the blink runnable and resetBlinkingText rely on
        // the same field.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the total time playback text.
     *
     * @param text the total time text
     */
    private void setTotalTimeText(final String text)
    {
        // Same lazy lookup and caching as the current time text.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
}
