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
 * Loads, expands and saves playlists in the background, keeping the current one in a static variable 
 */
public class Audio110185_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both read and cancel this builder.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
	private static Playlist currentPlaylist = null;
	
	/**
	 * Every change goes through setStatus so the static is* checks, which read only
	 * SharedPreferences, see the same value as this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set once by a cancel intent and never reset, so every later load or expand in this service
	 * instance reports cancellation until the service is recreated.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	private static final String ACTION_PREFIX = "com.NorveNia.Audio110185.PlaylistManager.";
	// prefix for the extra data keys
	private static final String EXTRA_PREFIX = "com.NorveNia.PlaylistManager.";
	// action to load playlist from file
	private static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
	// action to expand playlist 
	private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
	// action to save playlist to file
	private static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
	// action to signal the IntentService to cancel loading or expanding
	static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";
	// broadcast to announce playlist load completion
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	// broadcast to announce playlist error on load attempt
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	// broadcast to announce expanding is finished
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	// broadcast to announce save is finished
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// broadcast to announce error on load, expand or save attempt
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// name of the shared preferences file
	private static final String SHARED_PREFS_NAME = "com.NorveNia.Audio110185.PlaylistManager";
	// key for status in persisted shared preferences
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	// key used to pass in a playlist id
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	// key used to pass in a filename
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// key used to pass in the file names resource id
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	// key used to pass in the title names resource id
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	// key used to pass in the track descriptions resource id
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	// key used to pass in the track types resource id
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// key used to pass in a playlist status
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	// key used to pass in a max age for previously loaded and saved playlist to be used
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// key used to pass in a signal that playlist should be saved to file after expanding 
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// default TTL - 1 day
	static final long DEFAULT_TTL = 1000L * 60 * 60 * 24;

	public Audio110185_PlaylistManager() {
		super("Audio110185_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio110185_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of zero turns off the staleness check in loadPlaylist, so a playlist built
		// with this intent is accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }
    
    /**
     * Returns null on cancel, failure, staleness or a missing file, and sets the matching status
     * except on cancel, where the LOADING status stays.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The time is taken before loading, so a slow load does not count toward the age.
			long now = System.currentTimeMillis();
	    	loader.load(this, fileName);
	    	if (loader.isCancelled() || loader.hasFailed()) {
	    		if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
	    		return null;
	    	}
	    	// check if loaded playlist is too old
	    	long age = now - loader.timestamp;
	    	// A negative age means a timestamp in the future, which is treated as stale just like
	    	// one older than maxAge.
	    	if (maxAge > 0 && (age < 0 || age > maxAge)) {
	    		setStatus(PlaylistStatus.STALE);
	    		return null;
	    	}
	    	playlist = loader.getPlaylist(this);
	    	setStatus(PlaylistStatus.FRESH);
	    	// AudioService is notified here, before the caller decides on cancellation and before
	    	// currentPlaylist is replaced.
	    	AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 	
    	return playlist;
    }
    
    // get status on last persisted instance
    static PlaylistStatus readStatus(ContextWrapper c) {
    	SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    	if (prefs != null) {
	    	if (prefs.contains(SHARED_PREFS_STATUS_KEY)) {
	    		String key = prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
	    		ret = PlaylistStatus.valueOf(key);
	    	}
    	}
    	return ret;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    // set the static current playlist
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty name is reported as ERROR_SAVING with an error broadcast
     * and does not touch the loader.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || fileName.equals("")) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
    		return;
    	}

		IOException ioe = null;
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader reference, so a later cancel or onDestroy acts on this
			// save loader and not on an earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				ioe = e;
		}
		
		if (ioe != null) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit writes synchronously on the worker thread, so the status is on disk before any
    	// broadcast that follows.
    	saveStatus(SHARED_PREFS_STATUS_KEY, status);
    }

    
    
	private void broadcastPlaylistSaved(String filename) {		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// add filename as extra data
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);		
	}  

    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    	if (prefs == null) return;
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor == null) return;
    	editor.putString(key, status.name());
    	editor.commit();
    }
    
	/**
	 * Sends the error broadcast to any receivers.
	 * Adds optional filename and playlistId as extra data 
	 */
	private void broadcastError(String filename, String playlistId) {		
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// add status as extra data
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// add filename as extra data only if provided
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		// add playlistId as extra data only if provided
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

    // get the static current playlist
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    // boolean to check if already expanding
    static boolean isExpanding(ContextWrapper c) {
    	return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    // boolean to check if already loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper c) {
	    PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }
    
    // boolean to check if already saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper c) {
	    PlaylistStatus status = readStatus(c);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		// in the onCreate method, initialize the broadcaster
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy() {
		// stop any loading or expanding still in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isWriting() || loader.isReading())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
			}
		}		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the one-day default applies; createLoadIntent always sets zero, so
			// only intents built elsewhere get the default.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio110185_PlaylistManager.DEFAULT_TTL);
			// The LOADING status is written first and then replaced, so receivers never see
			// LOADING left behind for a bad name.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);
		
			// If something interrupts, stop everything			
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			}
			else {
				if (playlist != null) {
					// Broadcast the loaded playlist info
					if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(Audio110185_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is only replaced on success and when no cancel is seen;
					// on failure the previous one stays.
					currentPlaylist = playlist;
					// add filename as extra data
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					// add playlistId as extra data
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				// On failure
				else {
					// broadcast an error
					Intent broadcast = new Intent();
					broadcast.setAction(Audio110185_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// add status as extra data
					broadcast.putExtra(EXTRA_STATUS, status.name());
					// add filename as extra data
					broadcast.putExtra(EXTRA_FILENAME, fileName);
			        localBroadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String errorPlaylistId = null;
			// The current playlist is read once, so a concurrent setCurrentPlaylist does not
			// change the base used for this expansion.
			Playlist baseList = currentPlaylist;
			if (baseList != null) {
				errorPlaylistId = baseList.id;   
	    		// A missing resource id defaults to 0, which getStringArray rejects with a
	    		// not-found exception.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		String fileName = intent.getStringExtra(EXTRA_FILENAME);
        		// A null file name still passes this test; savePlaylist then reports it as
        		// ERROR_SAVING.
        		boolean saveToFile = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseList.id);
					return;
				}
				else {
					if (baseList != null) {
			    		Resources res = getResources();
			    		if (res != null) {
			    			expander = new Playlist.PlaylistBuilder(baseList.id, baseList.name); 
		    	    		if (expander != null) {
		    	    			String[] fileNames = res.getStringArray(filesResId);
		    	    			String[] titles = res.getStringArray(titlesResId);
		    	    			String[] descriptions = res.getStringArray(descriptionsResId);
		    	    			String[] trackTypes = res.getStringArray(trackTypesResId);
		    	    			// copy properties from current playlist
		    	    			expander.description = baseList.description;
		    	    			expander.category = baseList.category;
		    	    			expander.author = baseList.author;
		    	    			expander.language = baseList.language;
		    	    			// Name, id, description, category, author and language come from
		    	    			// the base list; only the tracks are added from the resources.
		    	    			Playlist.PlaylistBuilder pb = expander.addTracks(fileNames, titles, descriptions, trackTypes);
		    	    			playlist = pb.build();
		    	    		}
			    		}
			    	}
				}
				
    			// bail on interruption
    			if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    	broadcastError(null, errorPlaylistId);
					return;
    			}
				// Broadcast the expanded playlist info
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told with the base list, not with the expanded one that
					// becomes current below.
					AudioService.onPlaylistExpanded(baseList);
		    		if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(Audio110185_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						// add playlistId as extra data
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        localBroadcastManager.sendBroadcast(broadcast);
		    		}
		    		// if flag is set for saving to file, do so now
		    		if (saveToFile) {
		    			// Saving runs after the expanded broadcast, so receivers can get EXPANDED
		    			// and then SAVED or ERROR for the same request.
		    			savePlaylist(playlist, fileName);
		    		}
				}
				// On failure
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, errorPlaylistId);
				}
			}
			else {
				// With no current playlist there is nothing to expand, and errorPlaylistId is
				// still null in this broadcast.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// make sure to send an error broadcast here
		    	broadcastError(null, errorPlaylistId);
				return;
			}
		}

		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again before writing, so the status is SAVING from this
			// point until the save ends.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			;
			
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here on the main thread because onHandleIntent runs queued intents one
				// at a time and would only reach the cancel after the current work.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
				}
				if (expander != null) {
					expander.cancel();
				}

				// Ends the service after the current intent; onDestroy then cancels any loader or
				// builder still running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
