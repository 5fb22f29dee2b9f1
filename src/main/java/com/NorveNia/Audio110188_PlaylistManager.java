/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so other components can poll it through the static
 * helpers without binding. A load reads a file through a PlaylistLoader, rejects it if it is too
 * old, and publishes the result as the static currentPlaylist. An expand rebuilds that playlist
 * with tracks from string-array resources and can then save it, while a save writes
 * currentPlaylist to a file. A cancel is handled in onStartCommand on the main thread, where it
 * flags the volatile fields and cancels any loader or expander in progress.
 */
package com.NorveNia;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio110188_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names; receivers can get it through getKeyPrefix.
	 */
	private static final String KEY_PREFIX
		= "com.NorveNia.Audio110188.PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_KEY_PREFIX
		= "com.NorveNia.PlaylistManager.";
	/**
	 * Preferences file that holds the persisted status under STATUS_KEY.
	 */
	private static final String PREFS_NAME
		= "com.NorveNia.Audio110188.PlaylistManager";
	private static final String ACTION_SAVE
		= KEY_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD
		= KEY_PREFIX + "action.LOAD";
	private static final String BROADCAST_ERROR
		= KEY_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED
		= KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
		= KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND
		= KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL
		= KEY_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_EXPANDED
		= KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_MAX_AGE_MILLISECS
		= EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS
		= EXTRA_KEY_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME
		= EXTRA_KEY_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_PLAYLIST_ID
		= EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID
		= EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_FILES_RES_ID
		= EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * In-memory copy of the last status, sent as the EXTRA_STATUS value in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a loaded playlist outlives this service instance and stays reachable through
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile, like the expander and flag below.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;

	public static String getKeyPrefix() {return KEY_PREFIX;}

	/**
	 * Max age 0 makes loadPlaylist accept the file however old it is, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio110188_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio110188_PlaylistManager() {super("Audio110188_PlaylistManager");}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void storeStatus(String statusKey,
			PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences
			(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(statusKey, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences
			(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return Audio110188_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns null unless the file loads and is fresh enough. Age is the time the load started
	 * minus the loader's timestamp. With the one-day default of 86,400,000 ms, a file 172,800,000
	 * ms old is rejected as STALE, and so is a negative age, unless the maximum is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName,
			long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the age.
				long timestamp = System.currentTimeMillis();
				loader.load
					(this, fileName);
				// On cancellation the status stays LOADING and null is returned; the caller checks
				// the cancel flags itself.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = timestamp - loader.timestamp;
					// A non-positive maximum age accepts a file of any age.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded
							(playlist);
					} else setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent
			intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra
					(EXTRA_FILENAME);
				// A missing extra limits the file to one day old.
				long maxAgeMillisecs = intent.getLongExtra
					(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// An empty or missing name fails before any file access, and the error broadcast
				// then carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError
						(filename, null);
				} else {
					Playlist playlist = loadPlaylist
						(filename, maxAgeMillisecs);
					// Cancellation wins over any result, so a playlist loaded just before a cancel
					// is discarded and not published.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
					// apart.
					if (playlist == null) {
						Intent bct = new Intent();
						bct.setAction
							(BROADCAST_PLAYLIST_NOT_LOADED);
						bct.addCategory
							(Intent.CATEGORY_DEFAULT);
						bct.putExtra
							(EXTRA_STATUS, status.name());
						bct.putExtra
							(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast
							(bct);
					} else {
						Intent bct = new Intent();
						bct.setAction
							(BROADCAST_PLAYLIST_LOADED);
						bct.addCategory
							(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						Audio110188_PlaylistManager.currentPlaylist =
							playlist;
						bct.putExtra
							(EXTRA_FILENAME, filename);
						bct.putExtra
							(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast
							(bct);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already set by a load or by setCurrentPlaylist.
				final Playlist playlist = Audio110188_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = playlist.id;
				// Each of the four resource ids must be supplied, because getStringArray throws
				// for an id that does not exist, such as the default 0.
				final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test when the flag is set, and savePlaylist then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand can cancel it while it is building; it
						// starts with the old playlist's id and name, and the metadata is copied
						// below.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesArrayId);
							String[] titles = resources.getStringArray(titlesArrayId);
							String[] descriptions = resources.getStringArray(descriptionsArrayId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayId);
							Playlist.PlaylistBuilder builder = expander;
							builder.author = playlist.author;
							builder.comment = playlist.comment;
							builder.genre = playlist.genre;
							builder.imageUri = playlist.imageUri;
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after the build, so a cancel that arrives during addTracks or build is
				// reported as CANCELLED_EXPANDING even if a playlist was produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Gets the playlist as it was before expansion; currentPlaylist is replaced
					// only below.
					AudioService.onPlaylistExpanded
						(playlist);
					if (newPlaylist != null) {
							Intent bct = new Intent();
							bct.setAction
								(BROADCAST_PLAYLIST_EXPANDED);
							bct.addCategory
								(Intent.CATEGORY_DEFAULT);
							Audio110188_PlaylistManager.currentPlaylist =
								newPlaylist;
							bct.putExtra
								(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast
								(bct);
						}
					// Saving overwrites the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist
							(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds; when nothing is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra
					(EXTRA_FILENAME);
				savePlaylist
					(Audio110188_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// let onStartCommand do the dirty work
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel reaches work already
	 * running instead of waiting in the worker queue. The intent still goes to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A save in progress is left to finish, while a loader that is reading or writing for some
	 * other step is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending()
			|| expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Updates both copies: the field feeds broadcast extras, and the preference feeds the static
	 * status checks.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any component with
	 * a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. The loader field is replaced with one
	 * wrapping the playlist, so a later cancel acts on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		final boolean ok = (playlist != null
			&& (filename != null && !"".equals(filename)));
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save
						(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);}
			}
		}
	}

	/**
	 * Tells receivers which file was written; no status extra is sent because success is implied.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent bct = new Intent();
		bct.setAction
			(BROADCAST_PLAYLIST_SAVED);
		bct.addCategory
			(Intent.CATEGORY_DEFAULT);
		bct.putExtra
			(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast
			(bct);
	}

	/**
	 * The status extra names the specific failure, and the filename and playlist id are added only
	 * when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bct = new Intent();
		bct.setAction
			(BROADCAST_ERROR);
		bct.addCategory
			(Intent.CATEGORY_DEFAULT);
		bct.putExtra
			(EXTRA_STATUS, status.name());
		if (filename != null) bct.putExtra
			(EXTRA_FILENAME, filename);
		if (playlistId != null) bct.putExtra
			(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast
			(bct);
	}
}
