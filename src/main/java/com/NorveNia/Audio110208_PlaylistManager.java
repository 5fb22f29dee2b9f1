/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file and keeps the result in
 * the static loadedPlaylist. An expand builds a new playlist from that one plus string-array
 * resources, and may save it afterwards. A save writes loadedPlaylist to a file. Every status
 * change is committed to SharedPreferences, so other components can query progress through the
 * static helpers without a service instance. Cancel requests are handled in onStartCommand,
 * outside the request queue.
 */
package com.NorveNia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio110208_PlaylistManager extends IntentService
{
	/**
	 * Request actions and the broadcast actions below share this prefix, which getActionPrefix
	 * exposes to receivers.
	 */
	public static final String ACTION_PREFIX =
			"com.NorveNia.Audio110208.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PREFERENCES_FILENAME =
			"com.NorveNia.Audio110208.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread mid-task.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist stays available across service instances while the process lives. A
	 * load sets it, an expand reads and replaces it, and a save writes it.
	 */
	private static Playlist loadedPlaylist;

	// Creates an IntentService
	public Audio110208_PlaylistManager()
	{
		super("Audio110208_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio110208_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null)
		{
			try
			{
				long startTimeMillis = System.currentTimeMillis();
				loadTask.load(this, filename);
				// A cancelled loader that has not failed leaves the status unchanged and returns
				// null; onHandleIntent then reports the cancellation.
				if (!loadTask.isCancelled() && !loadTask.hasFailed())
				{
					// The file is fresh only if 0 <= diff <= maxAge. With maxAge 86,400,000 and a
					// file stamped 3,600,000 ms before the start, diff is 3,600,000 and the file
					// is fresh. A timestamp after the start gives a negative diff and the file is
					// stale.
					long diffTimeMillis = startTimeMillis - loadTask.timestamp;
					boolean unexpired = true;
					if (maxAge > 0)
					{
						unexpired = diffTimeMillis >= 0 && diffTimeMillis <= maxAge;
					}
					if (unexpired)
					{
						playlist = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loadTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last status committed by any instance. If the stored name matches no
	 * PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				Audio110208_PlaylistManager.PREFERENCES_FILENAME,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(KEY_STATUS))
			{
				return PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING plus an error broadcast. Only a completed write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
			{
				return;
			}
			try
			{
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the stored preference are updated together. broadcastError reads the field, so
	 * setStatus must run before it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure or cancellation caused this error
		// broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Request cancellation of the current tasks.
		if (status != PlaylistStatus.SAVING)
		{
			if (loadTask != null)
			{
				if (loadTask.isReading() || loadTask.isWriting())
				{
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null)
		{
			if (expandTask.isPending() || expandTask.isRunning())
			{
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist;
				// The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the intent
				// has no max-age extra. createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
				Intent broadcast;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation may come from the flag or from either task's state, all set by
					// onStartCommand or onDestroy on another thread.
					if (cancelled || ((loadTask != null) && loadTask.isCancelled()) ||
							((expandTask != null) && expandTask.isCancelled()))
					{
						// Cancelled while loading: report the cancellation instead of a result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist from an earlier load or expand. Without one, the
				// request ends with ERROR_EXPANDING and no id.
				Playlist playlistCopy = loadedPlaylist;
				Playlist playlist = null;
				Playlist retValue = playlistCopy;
				String playlistId = null;

				if (retValue != null)
				{
					playlistId = playlistCopy.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Missing resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfter = false;
				// A null filename passes this check, so saveAfter can be true with no filename;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// After cancellation, the CANCELLED_EXPANDING error is sent here and the request
				// ends.
				if (!cancelled)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The builder takes the id, name, description, link, author and image URL
						// from the current playlist, then adds the resource tracks.
						expandTask = new Playlist.PlaylistBuilder(retValue.id, retValue.name);
						if (expandTask != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandTask.description = retValue.description;
							expandTask.link = retValue.link;
							expandTask.author = retValue.author;
							expandTask.imageUrl = retValue.imageUrl;
							playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistCopy.id);
					return;
				}

				// The builder can be cancelled from the main thread while it runs, so its state is
				// checked again after build.
				if ((expandTask != null) && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistCopy);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one, so a later SAVE or EXPAND
					// works on the expanded result.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// The save runs only after the expanded broadcast and only on success, using the
				// filename from this intent.
				if ((playlist != null) && saveAfter)
				{
					savePlaylist(playlist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE always writes the shared playlist. If no load or expand has set it,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation is handled here on the main thread as the intent arrives, rather than
		// through the worker queue. The flag and task states are set directly, so the task that is
		// running sees them.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loadTask != null)
			{
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null)
			{
				expandTask.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to the superclass. onHandleIntent matches no action
		// for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
