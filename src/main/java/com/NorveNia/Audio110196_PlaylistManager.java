/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. Every phase change goes through
 * setStatus, which keeps the status in a volatile field and in private SharedPreferences, so the
 * static helpers can read it without a service instance. A successful load stores its result in
 * the static currentPlaylist. Expand and save both start from that playlist, so they need an
 * earlier successful load or a setCurrentPlaylist call. Cancel requests are acted on in
 * onStartCommand on the main thread, which flags the instance and cancels the active loader or
 * expander.
 */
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

public class Audio110196_PlaylistManager extends IntentService {
	
	private static final String ACTION_EXPAND = "com.NorveNia.Audio110196.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.NorveNia.Audio110196.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.NorveNia.Audio110196.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.NorveNia.Audio110196.PlaylistManager.action.CANCEL";
	
	/**
	 * Each outcome goes out as one of these local broadcasts. Error and not-loaded broadcasts
	 * carry the current status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.NorveNia.Audio110196.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.NorveNia.Audio110196.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLIS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is mirrored under this preferences name and key so that readStatus and the is…
	 * helpers can see it from any component.
	 */
	private static final String SHARED_PREFERENCES = "com.NorveNia.Audio110196.PlaylistManager";
	private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * This is 86,400,000 ms. It is only the default when a load intent has no
	 * EXTRA_MAX_AGE_MILLIS, and createLoadIntent always supplies 0.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000; // 1 day
	
	/**
	 * These four fields are written by onStartCommand and onDestroy on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * This is static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio110196_PlaylistManager() {
		super("Audio110196_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio110196_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, cancelled, failed, missing or unreadable, and sets the
	 * matching status in each case except cancellation, which the caller reports. For example,
	 * with a max age of 86,400,000 and a file stamped 90,000,000 ms before the call, the age
	 * exceeds the limit and the status becomes STALE. A timestamp later than now gives a negative
	 * age and is treated as stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it
		// mid-read.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name must match a PlaylistStatus
	 * constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
				String loadingName = prefs.getString(SHARED_PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(loadingName);
			}
		}
		return status;
	}
	
	/**
	 * The returned string is the leading part of every ACTION_ and BROADCAST_ constant, but not of
	 * the EXTRA_ keys.
	 */
	public static String getPrefix() {
		return "com.NorveNia.Audio110196.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. On success the
	 * method returns early after the SAVED broadcast, and an IOException falls through to the
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a cancel target this write. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(SHARED_PREFERENCES_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and id extras are added only when non-null, so receivers have to treat them as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * with no service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress read or write is cancelled unless a save is running, so a save is allowed
		// to finish.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only when the extra is absent.
				final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, PLAYLIST_MAX_AGE_MILLIS);
				Playlist playlist = null;
				if (null != filename && ! "".equals(filename)) {
					playlist = loadPlaylist(filename, age);
					// Cancellation is checked before the result. A playlist that finished loading
					// after a cancel is discarded, and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled() || expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = getCurrentPlaylist();
				Playlist playlist = null;
				// A missing extra yields 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException. All four ids must name string-array
				// resources.
				final int entriesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving. A null filename still reads the flag and
				// leads to ERROR_SAVING in savePlaylist.
				final boolean saveAfterExpand = ("".equals(playlistFilename)) ? false : 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				String playlistId = null;
				// With no base playlist, the error is broadcast with no id. A cancelled instance
				// that has a base reports CANCELLED_EXPANDING with the base id.
				if (cancelled || null == base) {
					playlist = null;
					if (null == base) {
						playlistId = null;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						playlistId = base.id;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else if (base != null) {
					playlistId = base.id;
					Resources res = getResources();
					if (res != null) {
						// The builder is kept in the field so that a cancel can reach it. It
						// copies the base metadata and then appends tracks from the four resource
						// arrays.
						this.expander = new Playlist.PlaylistBuilder(base.id, base.name);
						if (expander != null) {
							String[] entries = res.getStringArray(entriesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.title = base.title;
							expander.author = base.author;
							expander.description = base.description;
							expander.url = base.url;
							playlist = 
								expander.addTracks(entries, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked after building, so a cancel during addTracks or build
				// overrides any result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(base);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist, and the save below, see the expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, playlistFilename);
					}
					return;
				}
				// This is reached when getResources returned null or the builder produced no
				// playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist ends as ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist base = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(base, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// super.onStartCommand still queues the CANCEL intent, and onHandleIntent ignores
				// it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
