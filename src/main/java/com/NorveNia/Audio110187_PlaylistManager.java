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
 * An async service that wraps PlaylistLoader and PlaylistBuilder
 * This is typically to do loading, saving, and expanding (see below)
 * 
 * The greater part of the logic for loading and saving is in the Playlist objects.
 * This class is mainly a wrapper to make this easier to access for loading via service,
 * as well as asynchronously
 * 
 * Expansion lets the service load the current playlist, have PlaylistBuilder add a
 * set of tracks by expanding the given tracks, and then let it be saved
 *
 */
public class Audio110187_PlaylistManager extends IntentService {
	
	/** The playlist currently being handled (builder or loader) */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/** The current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Tracks whether the service was just cancelled, so that the pending 
	 * operation can be terminated. 
	 * The actual cancelling happens on the PlaylistLoader or PlaylistBuilder*/
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/** The last playlist that was loaded or expanded, cached between 
	 * the service's runs */
	private static Playlist lastPlaylist;

	public Audio110187_PlaylistManager() {
		super("Audio110187_PlaylistManager");
	}
	
	/** The intent to launch loading */
	public static final String ACTION_LOAD 	= "com.NorveNia.Audio110187" +
			".PlaylistManager.action.LOAD";
	/** The intent to launch expanding, which takes the current playlist */
	public static final String ACTION_EXPAND = "com.NorveNia.Audio110187" +
			".PlaylistManager.action.EXPAND";
	/** The intent to launch saving, which saves the current playlist to a file */
	public static final String ACTION_SAVE 	= "com.NorveNia.Audio110187" +
			".PlaylistManager.action.SAVE";
	/** The intent to cancel playlist operations */
	public static final String ACTION_CANCEL = "com.NorveNia.Audio110187" +
			".PlaylistManager.action.CANCEL";
	/** The intent to broadcast playlist loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.NorveNia." +
			"Audio110187.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** The intent to broadcast playlist not loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.NorveNia" +
			".Audio110187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** The intent to broadcast playlists expanded successfully */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.NorveNia" +
			".Audio110187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** The intent to broadcast playlist saved */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.NorveNia" +
			".Audio110187.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** The intent to broadcast errors for any of the above*/
	public static final String BROADCAST_ERROR = "com.NorveNia" +
			".Audio110187.PlaylistManager.broadcast.ERROR";
	/** The name of the playlist file to load */
	public static final String EXTRA_FILENAME = "com.NorveNia" +
			".PlaylistManager.extra.FILENAME";
	/** The id of the playlist */
	public static final String EXTRA_PLAYLIST_ID = "com.NorveNia" +
			".PlaylistManager.extra.PLAYLIST_ID";
	/** Name for the resource to get the files to be expanded (NOT the titles, albums) */
	public static final String EXTRA_FILES_RES_ID = "com.NorveNia" +
			".PlaylistManager.extra.FILES_RES_ID";
	/** Name for the titles resource to be expanded to */
	public static final String EXTRA_TITLES_RES_ID = "com.NorveNia" +
			".PlaylistManager.extra.TITLES_RES_ID";
	/** Name for the descriptions resource to be expanded to */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia" +
			".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Name for the trackTypes resource to be expanded to */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia" +
			".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** The number of milliseconds, since the playlist was last saved, to which 
	 * saved files may be ignored and a new one fetched */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia" +
			".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Default is one day of saved data */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	/** For broadcasts that didn't come with or return any data, 
	 * the status of the playlist manager 
	 * (to define in saved preferences, too, the last status) */
	public static final String EXTRA_STATUS = "com.NorveNia" +
			".PlaylistManager.extra.STATUS";
	/** Name used for saved preferences, under which to redundantly keep the last status */
	private static final String PREFERENCES_NAME = "com.NorveNia.Audio110187." +
										"PlaylistManager";
	/** For indicating whether the expanded playlist should be saved again (to the same 
	 * file name)*/
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia" +
								".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static helper method to create an intent that loads the given playlist file.
	 * 
	 * A max age of 0 is passed, so a saved file is never treated as stale.
	 *
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio110187_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, playlistFileName);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;	
	}

	/**
	 * Loads the playlist from the given file, synchronously, and hands it
	 * to AudioService.
	 * 
	 * Returns null if the playlist was not loaded, or if it is older than
	 * maxAgeMilliseconds (when that is positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		
		PlaylistStatus errorStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before reading, so a slow read does not count against the
				// file's age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled read returns null without setting a status, so onHandleIntent
				// reports the cancel; a failed read sets ERROR_LOADING for the not-loaded broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = now - loader.timestamp;

				// A zero or negative max age turns the staleness check off, as createLoadIntent
				// does with 0. A negative age means the saved time is in the future, which is also
				// treated as stale. With the default of 86400000, a file saved 25 hours ago is
				// rejected.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before lastPlaylist is set in
				// sendPlaylistLoaded.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only the two caught exceptions set an error status here; other exceptions propagate
			// out of the worker.
			if (errorStatus != null) {
				setStatus(errorStatus);
	  		}
		}
		return playlist;
	}
	
	/** 
	 * Reads the last status saved in the preferences, UNKNOWN if there is none
	 * (this method is used for all syncs to the last saved preferences) 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 
									Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored text is not a PlaylistStatus name, so only names
			// written by persistStatus should ever be stored under this key.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
									PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	/**
	 * Prefix of this service's names
	 * @return prefix including a dot at the end
	 */
	public static String getExtraPrefix() {
		return "com.NorveNia.Audio110187.PlaylistManager.";
	}
	
	/** (for caching the results in a static variable, since an IntentService
	 * is launched each time, and can only pass intents and strings between them) */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/** 
	 * In this case, just save the given playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name, or no playlist, fails without touching the file; the status is set
		// first so the error broadcast carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// The loader field is replaced by a writer, so onDestroy skips cancelling it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/** Sets the status of any operation, and 
	 * persists (saves) it in the preferences */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		persistStatus("STATUS", status);
	}
	
	/** After saving the file, broadcasts the playlist saved */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}

	/** 
	 * (this method is used for all syncs to the last saved preferences) 
	 */
	private void persistStatus(String name, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 
									Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so readStatus called from another component right
				// after sees the new status.
				editor.commit();
			}
		}
		
	}

	/**
	 * Broadcasts that an operation was cancelled or went wrong, 
	 * with the current status 
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// The status field is read here, so callers must call setStatus before broadcastError.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}	
		broadcaster.sendBroadcast(i);
	}
	
	/**
	 * @return the last playlist that was loaded or expanded
	 */
	static Playlist getLastPlaylist() {
		
		return lastPlaylist;
	}

	/** 
	 * Whether a playlist is being expanded, according to the saved status */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/** 
	 * Whether a playlist load is in progress, indicates that a new one is not needed 
	 * (in AudioService). */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/** 
	 * Whether a playlist is being saved or expanded, according to the saved status */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}
	
	/**
	 * Initialises some services
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// create the broadcast sender
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any loading or expanding that is still running
	 */
	@Override
	public void onDestroy() {
		// An in-progress save is never interrupted on destroy, to avoid leaving a partly written
		// file.
		if (status != PlaylistStatus.SAVING && loader != null && 
			(loader.isReading() || loader.isWriting())) {
			// Only the state flag is set; the running readFile is expected to check it and stop.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * Carries out the operation represented by the intent, if any one was given.
     * This runs on the service's worker thread, so the entire operation is 
     * done synchronously.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

    	if (intent != null) {
    		
	        String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A missing max age falls back to one day, while createLoadIntent always passes 0.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	        					DEFAULT_MAX_AGE_MILLISECS);
	        	
		    	if (filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		return;
		    	}
		    	// attempt to load, and then prepare its values
		    	Playlist playlist = loadPlaylist(filename, maxAge);
		    	// The cancel check runs before the null check, so a cancelled load reports
		    	// CANCELLED_LOADING and not NOT_LOADED.
		    	if (cancelled || (loader != null && loader.isCancelled()) ||
		    			(expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(filename, null);
		    		return;
		    	}
	    		if (playlist == null) {
		        	Intent i = new Intent();
		        	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        	i.addCategory(Intent.CATEGORY_DEFAULT);

		        	i.putExtra(EXTRA_STATUS, status.name());
		        	i.putExtra(EXTRA_FILENAME, filename);
		        	broadcaster.sendBroadcast(i);
		    		return;
		    	}
		    	
		       	if (playlist != null) {
		       		sendPlaylistLoaded(playlist, filename);
		       	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Expanding always works from the static cache, so a load or earlier expand must
	        	// have run in this process first.
	        	Playlist originalPlaylist = lastPlaylist;
	        	if (originalPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	String playlistId = originalPlaylist.id;
	        	// A missing resource id defaults to 0, and getStringArray throws for that id, so
	        	// all four ids must be supplied.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	boolean saveAfterExpanding = false;
	        	// A null filename passes this test, so saving may be requested without a name;
	        	// savePlaylist then reports ERROR_SAVING.
	        	if (!"".equals(filename)) {
	        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	}
	        	
				Playlist playlist = null;
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, originalPlaylist.id);
		    		return;
	    		} else if (originalPlaylist != null) {
    				Resources res = getResources();
    				if (res != null) {
	        			expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
				        if (expander != null) {
				        	String[] files = null;
				        	String[] titles = null;
				        	String[] descriptions = null;
				        	String[] trackTypes = null;
				        	files = res.getStringArray(filesResId);
				        	titles = res.getStringArray(titlesResId);
				        	descriptions = res.getStringArray(descriptionsResId);
				        	trackTypes = res.getStringArray(trackTypesResId);
		
				        	// The builder is given the original track list, order, index and
				        	// options, so the expanded playlist keeps the current position.
				        	expander.tracks 	= originalPlaylist.tracks;
				        	expander.playOrder 	= originalPlaylist.playOrder;
				        	expander.currentIndex 	= originalPlaylist.currentIndex;
				        	expander.options 	= originalPlaylist.options;

				        	playlist = expander.addTracks(files, titles, descriptions, 
				        			trackTypes).build();	        	
				        }
	    			}
	        	}
		       	
		    	if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
		    		return;
		    	}
		    	
		       	if (playlist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	// AudioService receives the original playlist, while the expanded one is
		        	// broadcast and cached.
		        	AudioService.onPlaylistExpanded(originalPlaylist);
		        	
		       		sendPlaylistExpanded(playlist);
		       		// Saving happens after the expanded broadcast, so listeners learn of the
		       		// expansion even if the save then fails.
		       		if (saveAfterExpanding) {
		       			savePlaylist(playlist, filename);
		       		}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
		        }
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// The SAVING status set here is set again inside savePlaylist unless the arguments
	        	// are rejected.
	        	savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	       	} else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is already handled in onStartCommand()
	        }
    	}
    }
    
    /**
     * Flags the cancellation and stops the running loader or builder, 
     * before the intent is queued
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
	    		// This runs on the main thread, so the flags are set at once instead of waiting
	    		// behind the queued work; the fields are volatile so the worker sees them.
	    		cancelled = true;
	        	if (loader != null) {
	        		// just set the flag, retaining the Playlist Loader object
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	        	if (expander != null) {
	    			expander.cancel();
	    		}
				// stopSelf ends the service, which triggers onDestroy and drops any intents still
				// queued.
				this.stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Sends a broadcast that the playlist loaded successfully,
	 * caching it then locally
	 */
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		
    	if (playlist != null) {
    		Intent i = new Intent();
    		i.setAction(BROADCAST_PLAYLIST_LOADED);
    		i.addCategory(Intent.CATEGORY_DEFAULT);
	    	// The cache is set before broadcasting, so a receiver can read getLastPlaylist at
	    	// once.
	    	lastPlaylist = playlist;
    		i.putExtra(EXTRA_FILENAME, filename);
    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(i);
    	}
	}
	
	/**
	 * Sends a broadcast that the playlist was expanded successfully,
	 * caching it then locally
	 */
	private void sendPlaylistExpanded(Playlist playlist) {
		
    	if (playlist != null) {
    		Intent i = new Intent();
    		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		i.addCategory(Intent.CATEGORY_DEFAULT);
	    	lastPlaylist = playlist;
    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(i);
    	}
	}
    
}
