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
 * PlaylistManager handles loading, expanding and saving of
 * playlist files.
 * 
 * <p>All operations are processed in a background thread. Loading can
 * be requested with {@link #createLoadIntent(Context, String)}. Results are
 * signaled via local broadcast {@link android.content.Intent}s.
 */
public class Audio110189_PlaylistManager extends IntentService {
	/**
	 * Each key must match exactly what senders and receivers use. Action and broadcast names
	 * include "Audio110189" but extras do not, so renaming any one breaks the matching side.
	 */
	private static final String ACTION_LOAD =
			"com.NorveNia.Audio110189.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME =
			"com.NorveNia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND =
			"com.NorveNia.Audio110189.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID =
			"com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL =
			"com.NorveNia.Audio110189.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE =
			"com.NorveNia.Audio110189.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.NorveNia.Audio110189.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.NorveNia.Audio110189.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS =
			"com.NorveNia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * This is static so the playlist outlives a single service instance and is shared with the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	private static final String PREFS_NAME =
			"com.NorveNia.Audio110189.PlaylistManager";
	
	/**
	 * This is the shared preferences name followed by '.', for building keys that belong to this
	 * manager.
	 */
	public static String keyPrefix() {
		return PREFS_NAME + '.'; 
	}
	
	public Audio110189_PlaylistManager() {
		super("Audio110189_PlaylistManager");
	}
	
	/**
	 * Creates an intent that tells the {@code Audio110189_PlaylistManager}
	 * to load a playlist, whatever its age.
	 * @param context the context.
	 * @param fileName the name of the playlist file.
	 * @return the service {@code Intent}
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio110189_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 disables the age check, so any stored playlist is accepted. Without this
		// extra, onHandleIntent falls back to one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMsecs) {
		long now;
		long age;
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age counts from when the load started, not
				// from when it finished.
				now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed())
				{	// Cancelled or failed: no playlist is returned.
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example: with a limit of 86,400,000 and a timestamp two hours old, age is
					// 7,200,000, so the playlist is FRESH. A timestamp in the future gives a
					// negative age and counts as STALE whenever a limit is set.
					age = now - loader.timestamp;
					if (maxAgeMsecs <= 0 || (age >= 0 && age <= maxAgeMsecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					// Else the file is older than the allowed maximum age.
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the last status of the playlist manager
	 * from its shared preferences.
	 * @param context the context.
	 * @return {@link PlaylistStatus#UNKNOWN} if no status is stored, else
	 * the persisted status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result;
		SharedPreferences prefs;
		
		
		prefs = null;
		result = PlaylistStatus.UNKNOWN;
		// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
		// constant.
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			result = prefs.contains(KEY_STATUS) ?
					PlaylistStatus.valueOf(
					prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())) :
						PlaylistStatus.UNKNOWN;
		return result;
	}
	
	/**
	 * Replaces the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		
		// A null or empty input still sets ERROR_SAVING and broadcasts, with the file name extra
		// left out when it is null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Every change is persisted with a synchronous commit, so readStatus in other components sees
	 * it at once. This blocks the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, this.status);
	}

	private void sendPlaylistSaved(String fileName) {
		Intent i;
		
		i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs;
		SharedPreferences.Editor edit;
		
		prefs = null;
		edit = null;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent i;
		i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the current status, so callers must call setStatus before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			i.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * @return null or the playlist last loaded with service intent {@link #ACTION_LOAD},
	 * the result of the most recent expansion, or the playlist set with
	 * {@link #setCurrentPlaylist(Playlist)}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param context the context.
	 * @return whether the stored status is
	 * {@link PlaylistStatus#EXPANDING}. 
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context the context.
	 * @return whether a playlist is being loaded
	 * or expanded. 
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context the context.
	 * @return whether a playlist is being saved
	 * or expanded. 
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Performs general service initialization.
	 */
	@Override  
	public void onCreate() {  
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}  
	
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here, so a file being written is not cut off.
		// Loads and expansions are cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles intents of type {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}
	 * and {@link #ACTION_SAVE}. Results are signaled via local broadcast
	 * {@link android.content.Intent}s:
	 * <ul>
	 * <li> {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_NOT_LOADED}
	 * (with {@link #EXTRA_STATUS}) after loading,</li>
	 * <li> {@link #BROADCAST_PLAYLIST_EXPANDED}
	 * (with {@link #EXTRA_PLAYLIST_ID} set to
	 * the new playlist ID) after expansion,</li>
	 * <li> {@link #BROADCAST_PLAYLIST_SAVED} (with file name) after saving, also
	 * after an expansion that was requested with a non-empty file name,</li>
	 * <li> {@link #BROADCAST_ERROR} on errors and cancellation.</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName;
		String[] fileNames = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypes = null;
		Resources resources = null;
		Playlist currentPlaylist = null;
		Playlist newPlaylist = null;

		String playlistId;
		long maxAgeMsecs;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		boolean saveAfterExpanding;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default limit is 24 × 3600 × 1000 = 86,400,000 ms, which is one day.
				maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600 * 1000);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					currentPlaylist = loadPlaylist(fileName, maxAgeMsecs);
					// Cancellation is checked after the load because onStartCommand can flag it
					// from the main thread while the load runs.
					if (cancelled || (loader != null && loader.isCancelled() ||
							(builder != null && builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (currentPlaylist != null) {
						if (currentPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced only on a successful load. Failures
							// leave the previous one in place.
							Audio110189_PlaylistManager.currentPlaylist = currentPlaylist;
							i.putExtra(EXTRA_FILENAME, fileName);
							i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Resource ID 0 is not a valid resource, so getStringArray throws
					// Resources.NotFoundException when an extra is missing.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								builder = new Playlist.PlaylistBuilder(currentPlaylist.id,
										currentPlaylist.name);
								if (builder != null) {
									fileNames = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									builder.description = currentPlaylist.description;
									builder.info = currentPlaylist.info;
									builder.creator = currentPlaylist.creator;
									builder.image = currentPlaylist.image;
									newPlaylist = builder.addTracks(fileNames, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A builder cancelled during build() is reported as cancellation rather than
					// as an expansion error.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);
							if (newPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist becomes current before the optional save,
								// and the save writes that same object.
								Audio110189_PlaylistManager.currentPlaylist = newPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, fileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// This status is persisted before the null checks, so busy queries report SAVING
				// straight away. savePlaylist then replaces it.
				setStatus(PlaylistStatus.SAVING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), fileName);
			}
			// Cancel requests are handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action));
		}
	}
	
	/**
	 * Handles {@link #ACTION_CANCEL} intents before they are queued
	 * for {@link #onHandleIntent(Intent)}, so that a running load or
	 * expand operation is interrupted and the service is stopped
	 * with {@link android.app.Service#stopSelf()}.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before queuing, so cancellation reaches a task that is
		// already running. The cancel intent is still passed on and reaches onHandleIntent, which
		// ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
