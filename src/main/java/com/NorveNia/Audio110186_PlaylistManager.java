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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio110186_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status set by this instance, read by onDestroy to spare a save in progress
	 * and copied into broadcast extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// also the name of the shared preferences file
	private static final String PLAYLIST_MANAGER = "com.NorveNia.Audio110186.PlaylistManager";

	/**
	 * Static so it outlives the service instance between requests. Replaced whenever a load or
	 * expansion succeeds, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile. It
	 * is never reset, so every later request to this instance counts as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// prefix of the action and broadcast names
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER + ".";
	}
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS"; // stored in shared prefs

	public Audio110186_PlaylistManager() {
		super("Audio110186_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, ctx,
				Audio110186_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);

		// a maximum age of zero disables the file age check
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Reads the status persisted in shared preferences, so callers see it even when no service
	 * instance is alive. Returns UNKNOWN when nothing is stored. valueOf throws if the stored text
	 * is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			String ps = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			r = PlaylistStatus.valueOf(ps);
		}
		return r;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus ps = getStatus(ctx);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before the next step or
	 * broadcast runs.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus ps)
	{
		status = ps;
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or read error. A null return on
	 * cancel leaves the status as LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the blocking load, so a slow load does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				// load the playlist, blocks until complete or an exception occurs
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return p;
				}
				// get and check age of file
				long age = now - loader.timestamp;
				// Only a positive maxAge enables the check. A file stamped in the future (negative
				// age) also counts as stale. For example, with the default day of 86400000 ms, a
				// file saved 90000000 ms ago is STALE.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				// get loaded playlist
				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// inform AudioService of the loaded playlist
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * A null playlist or a null or empty file name skips the save and reports ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// save the playlist to the file
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel the Loader unless we're in the middle of saving, and the Expander
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isWriting() || loader.isReading())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent runs requests one at a
		// time, so a queued cancel would only run after the work it is meant to stop.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true; // checked by onHandleIntent
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf drops requests still queued. The intent is still passed to super, so it
			// reaches onHandleIntent, which ignores it.
			stopSelf(); // discard any pending requests
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		// LOAD
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the maximum age defaults to one day: 1000*60*60*24 =
			// 86400000 ms. createLoadIntent always passes 0, which disables the check.
			long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMilliSec);
			// Checked after loading so a cancel that arrived during the blocking load is reported
			// as CANCELLED_LOADING, not as loaded or not found.
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				broadcastPlaylistLoaded(fileName, playlist);
			} else {
				broadcastPlaylistNotLoaded(fileName);
			}
		}
		// EXPAND
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist p = currentPlaylist;
			if (p != null) {
				// retrieve temporary data
				String playlistID = p.id;
				int filesResID = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file-name extra gives null, which passes this empty-string test.
				// savePlaylist then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName))
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
				Resources r;

				// Expand the playlist
				// Expansion runs on current thread (blocks)
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistBuilder(p.id, p.name);
						if (expander != null) {
							// string resources
							String[] strFileNames = r.getStringArray(filesResID);
							String[] strTitles = r.getStringArray(titlesResID);
							String[] strDescriptions = r
									.getStringArray(descriptionsResID);
							String[] intTrackTypes = r
									.getStringArray(trackTypesResID);
							// copy the playlist data to the expander
							expander.tracks = p.tracks;
							expander.metadata = p.metadata;
							expander.properties = p.properties;
							expander.extras = p.extras;

							// expand
							newPlaylist = expander.addTracks(
									strFileNames, strTitles,
									strDescriptions, intTrackTypes)
									.build();
						}
					}
				}
				// Checked after the blocking expand, so a cancel that arrived mid-expansion takes
				// priority over any result.
				if ((expander != null) && expander.isCancelled()) { // cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				// Expansion results
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// notify AudioService about the expanded playlist
					AudioService.onPlaylistExpanded(p);

					// update playlist variables
					broadcastPlaylistExpanded(newPlaylist);
					// When saving follows, savePlaylist sends the final status and broadcast,
					// replacing EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		// SAVE
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		// CANCEL
		else if (ACTION_CANCEL.equals(action)) {
			// handled within onStartCommand
		}
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent pl = new Intent();
			pl.setAction(BROADCAST_PLAYLIST_LOADED);
			pl.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced before the broadcast is sent, so receivers reading
			// getCurrentPlaylist see the new one.
			currentPlaylist = newPlaylist;
			pl.putExtra(EXTRA_FILENAME, fileName);
			pl.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(pl);
		}
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		Intent pl = new Intent();
		pl.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		pl.addCategory(Intent.CATEGORY_DEFAULT);
		pl.putExtra(EXTRA_STATUS, status.name());
		pl.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(pl);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent pl = new Intent();
			pl.setAction(BROADCAST_PLAYLIST_EXPANDED);
			pl.addCategory(Intent.CATEGORY_DEFAULT);
			// As with loading, currentPlaylist is updated before receivers are told.
			currentPlaylist = newPlaylist;
			pl.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(pl);
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent pl = new Intent();
		pl.setAction(BROADCAST_PLAYLIST_SAVED);
		pl.addCategory(Intent.CATEGORY_DEFAULT);
		pl.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(pl);
	}

	/**
	 * Broadcasts an intent on playlist errors.
	 * 
	 * @param fileName
	 *            playlist file name we were trying to load or save, null if
	 *            not important
	 * @param playlistID
	 *            playlist ID we were trying to expand, null if not important
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent pl = new Intent();
		pl.setAction(BROADCAST_ERROR);
		pl.addCategory(Intent.CATEGORY_DEFAULT);
		pl.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			pl.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			pl.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(pl);
	}

}
