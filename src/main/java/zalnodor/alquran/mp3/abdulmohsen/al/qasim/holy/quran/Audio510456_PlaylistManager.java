package zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on a worker thread, records progress in
 * private preferences, and reports results through LocalBroadcastManager, so only receivers in
 * this process hear them.
 */
public class Audio510456_PlaylistManager extends IntentService {

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread, so they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist is shared by every instance and outlives the service for as long as
	 * the process lives.
	 */
	private static Playlist currentPlaylist;
	
	public Audio510456_PlaylistManager() {
		super("Audio510456_PlaylistManager");
	}

	public static final String ACTION_PREFIX = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager.";

	// Name of the private preference storage holding the status.
	private static final String PREFERENCES_NAME = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.Audio510456.PlaylistManager";
	
	//
	//
	// Action to load a playlist from a file.
	//
	//
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String EXTRA_PREFIX = "zalnodor.alquran.mp3.abdulmohsen.al.qasim.holy.quran.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static Intent createLoadIntent (Context ctx, String filename) {
		Intent intent = new Intent (ACTION_LOAD, null, ctx, Audio510456_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A maximum age of 0 disables the staleness check.
		final long STALE_MILLISECS = 0L * 60 * 60 * 1000;
		// This must be a long extra; getLongExtra falls back to its default for an int extra.
		// With STALE_MILLISECS at 0 the reader sees 0 and skips the age check instead of using
		// the 86,400,000 ms default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, STALE_MILLISECS);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	//
	//
	// Notification that the playlist has been loaded.
	// Contains EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	//
	//
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	//
	//
	// Notification that the playlist has not been loaded.
	// Contains EXTRA_STATUS and EXTRA_FILENAME.
	//
	//
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	//
	//
	// Action to expand a playlist.
	//
	// Uses the current playlist.
	//
	//
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	//
	// Resource identifiers received from the caller.
	//
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	//
	//
	// Notification that the playlist has been expanded.
	//
	// Use currentPlaylist to get the playlist.
	//
	//
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	//
	//
	// Action to save a playlist.
	//
	// The playlist to save is the current one.
	//
	//
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	//
	//
	// Broadcast notification that the current playlist has been saved.
	//
	//
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	//
	//
	// Action to cancel the operation of this IntentService.
	//
	//
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	//
	//
	// Broadcast message for errors.
	//
	// Contains the status.
	//
	//
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	

	/**
	 * Persist the given status.
	 * 
	 * @param key identifier.
	 * @param status
	 */
	private void saveStatus (final String key, final PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus from other components sees the new
				// value at once; blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	private void setStatus (final PlaylistStatus status) {
		this.status = status;
		saveStatus ("STATUS", status);
	}

	/**
	 * Read out the playlist status from private preference storage.
	 * 
	 * @param ctx context wrapper.
	 * @return the status or PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus getStatus (final ContextWrapper ctx) {
		// valueOf throws if the stored text is not a PlaylistStatus name, so renaming a constant
		// breaks any status already saved.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Retrieve the saved state from the preferences.
		final SharedPreferences settings = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	//
	// Return true if expanding the current playlist.
	//
	static boolean isExpanding (final ContextWrapper ctx) {
		return getStatus(ctx) ==  PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// Signal cancellation to a pending or running load or expansion.
		// A save in progress is left to finish.
		if (this.status != PlaylistStatus.SAVING && loader != null
				&& (loader.state == Playlist.Storage.State.PENDING || loader.state == Playlist.Storage.State.RUNNING))
			loader.state = Playlist.Storage.State.CANCELLED;

		if (expander != null
				&& (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING ))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			// Retrieve request parameters.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day max by default for playlists.
			final long maxAgeMSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			// A null filename and an empty one are both treated as errors; no filename extra is
			// attached to the broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMSec);
			
			// See if the operation was cancelled via an immediate call to cancel()
			// from the main thread(s).
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				// A null playlist carries the status loadPlaylist left behind: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader failed or was cancelled without
				// an exception.
				if (playlist != null)
					broadcastPlaylistLoaded(playlist, filename);
				else {
					final Intent intentNotLoaded = new Intent();
					intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
					intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentNotLoaded);
				}
			}
		}
		
		//
		// Expand the playlist.
		//
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistId = null;
			Playlist playlist = null;
			
			// The static field is read once, so a later setCurrentPlaylist cannot swap the source
			// partway through expansion.
			final Playlist seed = currentPlaylist;
			if (seed == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			playlistId = seed.id;

			// Retrieve request parameters.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename suppresses saving here; a null filename still reaches
			// savePlaylist, which reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (seed != null) {
				final android.content.res.Resources res = getResources();
				if (res != null) {
					expander = new Playlist.Expander(seed.id, seed.title); // expanded playlist has same playlist ID
					// A cancel that came before this expander existed could not mark it.
					if (cancelled)
						expander.cancel();
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.metadata = seed.metadata;
						expander.options = seed.options;
						expander.settings = seed.settings;
						expander.attributes = seed.attributes;
						expander.source = seed.source;
						playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
					}
				}
			}
			
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the playlist that was expanded to the audio service.
					AudioService.updatePlaylist(playlist);
					broadcastPlaylistExpanded(playlist);
				
					// Saving runs after the expanded broadcast, so the status moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist (playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Retrieve parameter.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist ends in ERROR_SAVING without touching storage.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Save the given playlist to the file name provided.
	 * Update the preference storage and send a broadcast message if successful.
	 * Otherwise send a broadcast message with error.
	 * 
	 * @param playlist playlist to save.
	 * @param filename file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Update local variable monitored for cancelling the long-running task.
	    setStatus(PlaylistStatus.SAVING);

		// Blocking operation.
		try {
			// The same loader field serves loads and saves; onDestroy tells them apart only
			// through status.
			loader = new Playlist.Storage(playlist);
			if (loader == null)
				return;
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Broadcast that the operation failed.
	 * The status can be read from PlaylistManager or
	 * from the extra data.
	 * 
	 * @param optFilename optional filename.
	 * @param optPlaylistId optional playlist ID.
	 */
	private void broadcastError(String optFilename, String optPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever was set last, so callers set the status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (optFilename != null)
			intent.putExtra(EXTRA_FILENAME, optFilename);
		if (optPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, optPlaylistId);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Notify receivers that the playlist has been loaded.
	 * If receivers want to retrieve the playlist from PlaylistManager,
	 * they should check the status and also the filename field.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intentLoaded = new Intent();
			intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
			intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

			// Use the newly loaded playlist as the current one.
		    setCurrentPlaylist(playlist);
			
			intentLoaded.putExtra(EXTRA_FILENAME, filename);
			intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intentLoaded);
		}
	}

	/**
	 * Notify receivers that the playlist has been expanded.
	 * If receivers want to retrieve the playlist from PlaylistManager,
	 * they should check the status and also the filename field.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intentExpanded = new Intent();
			intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

		    // Set before sending for the same reason as in broadcastPlaylistLoaded.
		    setCurrentPlaylist(playlist);

			intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			broadcastManager.sendBroadcast(intentExpanded);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Make the given playlist the current one.
	 * 
	 * @param playlist playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Return the current playlist.
	 * @return the playlist or null if it is neither loaded nor created.
	 */
	static Playlist getPlaylist () {
		return currentPlaylist;
	}


	static boolean isLoadingOrExpanding (final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status ==  PlaylistStatus.LOADING ||
			   status ==  PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding (final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status ==  PlaylistStatus.SAVING ||
			   status ==  PlaylistStatus.EXPANDING;
	}


	///
	///
	///  Private helper methods.
	///
	///

	/**
	 * Load the playlist from the given file and hand it to the AudioService,
	 * unless it is older than the given maximum age.
	 * 
	 * @param filename name of file to load.
	 * @param maxAgeMSec allowed age of the playlist in milliseconds; 0 or less disables the check.
	 * @return loaded playlist if successful, else null.
	 */
	private Playlist loadPlaylist (final String filename, final long maxAgeMSec) {
		Playlist result = null;

		// Set up the loader.
		loader = new Playlist.Storage();
		if (loader == null)
			return result;
		// A cancel that came before this loader existed could not mark it.
		if (cancelled)
			loader.state = Playlist.Storage.State.CANCELLED;

		try {
			// Age is measured from the moment loading started, not from when it finished.
			final long current = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && loader.state != Playlist.Storage.State.FAILED) {
				final long age = current - loader.timestamp;
				// A negative age, meaning a timestamp later than the load start, counts as stale
				// too. With maxAgeMSec at 86,400,000 and an age of 90,000,000, the status becomes
				// STALE and null is returned.
				if (maxAgeMSec > 0 && (age < 0 || age > maxAgeMSec)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = new Playlist(loader, this);

					setStatus(PlaylistStatus.FRESH);
					
					// Set new playlist for AudioService.
					AudioService.setPlaylist(result);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.Storage.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent then reaches the
		// empty ACTION_CANCEL branch and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
