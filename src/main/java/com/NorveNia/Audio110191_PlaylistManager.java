package com.NorveNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on one worker thread, one request at a
 * time. Status goes both to a shared-preferences file and to local broadcasts, so the UI can
 * either poll or listen.
 */
public class Audio110191_PlaylistManager extends IntentService {
	// Constants.
	public static final String ACTION_LOAD = "com.NorveNia.Audio110191.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.NorveNia.Audio110191.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.NorveNia.Audio110191.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.NorveNia.Audio110191.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.NorveNia.Audio110191.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.NorveNia.Audio110191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.NorveNia.Audio110191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.NorveNia.Audio110191.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.NorveNia.Audio110191.PlaylistManager.broadcast.ERROR";

	/**
	 * Status is kept under this one key, so a later request's status overwrites the last request's
	 * status.
	 */
	private static final String STATUS_PREFS_NAME = "com.NorveNia.Audio110191.PlaylistManager";
	private static final String STATUS_PREF_STATUS = "STATUS";

	// Private constants.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	public static String getActionPrefix() {
		return "com.NorveNia.Audio110191.PlaylistManager.";
	}

	/**
	 * Static so the current playlist outlives each service instance. Requests are handled on the
	 * worker thread, but the static setter can be called from any thread.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the freshness check, so a playlist made by this intent is never
	 * reported STALE.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent i = new Intent(Audio110191_PlaylistManager.ACTION_LOAD, null, ctx, Audio110191_PlaylistManager.class);
		i.putExtra(Audio110191_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio110191_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio110191_PlaylistManager.currentPlaylist = playlist;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread set cancellation on these
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio110191_PlaylistManager() {
		super("Audio110191_PlaylistManager");
	}

	/**
	 * Saves parsed file to disk for instant loading the next time we start.
	 *
	 * <b>Note:</b> use this only via a call to startService().
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING without touching
		// storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
			return;
		}
		// SAVING must be set before the loader is assigned, because onDestroy leaves the loader
		// alone while status is SAVING.
		this.setStatus(PlaylistStatus.SAVING);
		this.storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) return;
		try {
			this.storage.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.sendSavedBroadcast(filename);
		} catch (IOException x) {
			x.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Loads a saved playlist file into memory for parsing and playback.
	 *
	 * <b>Note:</b> use this only via a call to startService().
	 *
	 * @param filename             The name of the file to slurp in.
	 * @param maxAgeInMilliseconds The maximum age of the file, in milliseconds,
	 *                             after which it will be considered "old". If zero
	 *                             or less, the file will not be checked for freshness.
	 * @return                     The parsed content of the file, or null if it is
	 *                             older than the max age limit (when one is
	 *                             specified) or could not be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus bad = PlaylistStatus.UNKNOWN;
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage == null) return playlist;
		try {
			// The time is taken before the load, so the age does not include the time spent
			// reading the file.
			final long now = System.currentTimeMillis();
			this.storage.load(this, filename);
			if (!(this.storage.isCancelled()) && !(this.storage.hasFailed())) {
				// A negative age (clock skew) also counts as stale.
				long age = now - this.storage.timestamp;
				// Example: with a max age of 86400000 ms, a file saved 90000000 ms ago is STALE
				// and null is returned. The status is set but no playlist is built.
				if ((maxAgeInMilliseconds > 0L) && (age < 0L || age > maxAgeInMilliseconds)) {
					// Too old.
					setStatus(PlaylistStatus.STALE);
				} else {
					// Still fresh.
					playlist = this.storage.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// The audio service is told here, before the LOADED broadcast goes out from
					// onHandleIntent.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (!(this.storage.isCancelled())) {
				bad = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException noFile) {
			bad = PlaylistStatus.NOT_FOUND;
		} catch (IOException x) {
			x.printStackTrace();
			bad = PlaylistStatus.ERROR_LOADING;
		}
		// Exceptions and failed loads override the status; a cancelled load with no exception leaves
		// the status it already had.
		if (bad != PlaylistStatus.UNKNOWN) this.setStatus(bad);
		return playlist;
	}

	/**
	 * Sets a member variable and a shared-preference that track the playlist
	 * file-loading status.
	 *
	 * @param status The status value to assign to the playlist object.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus(STATUS_PREF_STATUS, status);
	}

	/**
	 * Saves the current playlist file-loader status to a shared preferences
	 * file so that the UI can check on it without having to subscribe to
	 * broadcasts from this manager.
	 *
	 * @param key    The shared preference key to use for the status value.
	 * @param status The status to save.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences storage = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (storage != null) {
			SharedPreferences.Editor prefs = storage.edit();
			if (prefs != null) {
				prefs.putString(key, status.name());
				// commit() writes synchronously, so a readStatus right after this call sees the
				// new value.
				prefs.commit();
			}
		}
	}

	/**
	 * Retrieves the current playlist-file loading status from the shared
	 * preferences file as a PlaylistStatus object.
	 *
	 * @param ctx The context to use to pull from the sharedPreferences file.
	 * @return    The current status of the playlist file loader.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences storage = ctx.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		// A stored name that is no longer a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if (storage != null && storage.contains(STATUS_PREF_STATUS)) {
			// Found it!
			status = PlaylistStatus.valueOf(storage.getString(STATUS_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If our service is terminated while in the middle of loading/parsing we
	 * <em>might</em> be able to get it to kill itself gracefully.
	 */
	@Override
	public void onDestroy() {
		// During a save the loader is not cancelled, so a write already under way is allowed to
		// finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.storage != null && (this.storage.isReading() || this.storage.isWriting())) this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) this.expander.cancel();
		super.onDestroy();
	} // end onDestroy()

	/**
	 * Handles load, expand, save and cancel requests.
	 * (Blocks until done or cancelled.)
	 *
	 * @param request Intent to use to make the request.
	 */
	@Override
	protected void onHandleIntent(final Intent request) {
		if (request == null) return;
		final String action = request.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			// The default max age is one day in milliseconds.
			String filename = request.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra falls back to one day; createLoadIntent always passes 0.
			long maxAge = request.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendErrorBroadcast(filename, null);
				return;
			}
			Playlist playlist = this.loadPlaylist(filename, maxAge);
			Intent reply;
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING and not NOT_LOADED.
			if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.sendErrorBroadcast(filename, null);
				return;
			} else if (playlist == null) {
				reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, the value
				// loadPlaylist last set.
				reply.putExtra(EXTRA_STATUS, this.status.name());
				reply.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(reply);
				return;
			} else {
				reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				Audio110191_PlaylistManager.currentPlaylist = playlist;
				reply.putExtra(EXTRA_FILENAME, filename);
				reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcastManager.sendBroadcast(reply);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			Playlist currentPlaylist = Audio110191_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, null);
				return;
			}
			String targetPlaylistId = currentPlaylist.id;
			String[] files, titles, blurbs, trackTypes;
			Resources res;
			// A missing resource id stays 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			int filesResId = request.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = request.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = request.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = request.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = request.getStringExtra(EXTRA_FILENAME);
			// A null filename gets past this check, and savePlaylist then reports ERROR_SAVING for
			// it.
			boolean save = !"".equals(filename) && request.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist == null || (res = this.getResources()) == null || (this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name)) == null) {
				expandedPlaylist = null;
			} else {
				files = res.getStringArray(filesResId);
				titles = res.getStringArray(titlesResId);
				blurbs = res.getStringArray(descriptionsResId);
				trackTypes = res.getStringArray(trackTypesResId);
				// These fields are shared with the source playlist, not copied.
				this.expander.attributes = currentPlaylist.attributes;
				this.expander.flags = currentPlaylist.flags;
				this.expander.options = currentPlaylist.options;
				this.expander.extras = currentPlaylist.extras;
				expandedPlaylist = this.expander.addTracks(files, titles, blurbs, trackTypes).build();
			}
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, targetPlaylistId);
				return;
			} else if (expandedPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, targetPlaylistId);
				return;
			}

			// Notify the audio service about the expansion.
			this.setStatus(PlaylistStatus.EXPANDED);
			// The audio service receives the playlist from before expansion; the static field is
			// replaced only afterwards.
			AudioService.onPlaylistExpanded(currentPlaylist);

			Intent reply;
			if (expandedPlaylist != null) {
				reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				Audio110191_PlaylistManager.currentPlaylist = expandedPlaylist;
				reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				this.broadcastManager.sendBroadcast(reply);
			}

			// A save runs after the EXPANDED broadcast, so listeners may see EXPANDED and then
			// SAVED or an error.
			if (save) this.savePlaylist(expandedPlaylist, filename);

			return;
		} else if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(Audio110191_PlaylistManager.currentPlaylist, request.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Already cancelled in onStartCommand().
			return;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here on the main thread, because onHandleIntent would wait behind the
		// running request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// This is a request to cancel! Call in the cancellation goon!
			this.cancelled = true;
			if (this.storage != null) this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null) this.expander.cancel();
			// stopSelf() makes onDestroy run, which cancels again; the queued CANCEL intent itself
			// does nothing.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendSavedBroadcast(final String filename) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(reply);
	}

	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) reply.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(reply);
	}
}
