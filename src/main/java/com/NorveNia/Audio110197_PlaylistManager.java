/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist from a named file, expands the shared current playlist with tracks read from four
 * resource string arrays, and saves the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so static helpers such as
 * isExpanding can report progress to other components through readStatus. Results go out as local
 * broadcasts that carry a filename, a playlist id or a status name. The loaded or expanded
 * playlist lives in a static field shared by every instance, and a cancel intent, caught in
 * onStartCommand on the main thread, sets a flag and cancels any active loader or builder.
 */
package com.NorveNia;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio110197_PlaylistManager is an IntentService for managing playlists in Audio110197.  It can save playlists to files, load them
 * from files, and expand playlists with items taken from resource arrays.
 */
public class Audio110197_PlaylistManager extends IntentService {

	// ================================================================================================================================ //
	
	private static final String SERVICE_NAME = "Audio110197_PlaylistManager";
	/**
	 * Each action is ACTION_PREFIX plus a suffix, and onHandleIntent matches it with equals, so
	 * senders must use these exact strings.
	 */
	private static final String ACTION_PREFIX = "com.NorveNia" + ".Audio110197" + ".PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Extra keys use their own fixed prefix rather than ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These are public so receivers can read them from the broadcasts below.
     */
    public static final String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * LOADED and EXPANDED broadcasts carry the playlist id, NOT_LOADED and ERROR carry the status
     * name, and SAVED carries only the filename.
     */
    public static final String BROADCAST_PREFIX = "com.NorveNia" + ".Audio110197" + ".PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Name of the preference file; the status is stored under PREF_STATUS as the enum constant's
     * name so that readStatus can rebuild it with valueOf.
     */
    private static final String PREFS_KEY = "com.NorveNia" + ".Audio110197" + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	
	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
	 * use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Static so the playlist outlives a service instance, because an IntentService stops once its
     * queue is empty; a later expand or save intent reads whatever the last load, expand or
     * setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and all three touch these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches.
     */
    private volatile boolean cancelled;
    
    // ================================================================================================================================ //
	
    /**
     * Creates an Audio110197_PlaylistManager instance and sets up the service.
     */
	public Audio110197_PlaylistManager() {
		// The superclass uses this name for its worker thread.
		super( Audio110197_PlaylistManager.SERVICE_NAME );
	}
	
	// ================================================================================================================================ //
	
	static Intent createLoadIntent( Context context, String filename ) {
	    // Explicit intent, so it is delivered only to this service class.
	    Intent intent = new Intent( Audio110197_PlaylistManager.ACTION_LOAD, null, context, Audio110197_PlaylistManager.class );
	    intent.putExtra( Audio110197_PlaylistManager.EXTRA_FILENAME, filename );
	    // A max age of 0 makes loadPlaylist accept the file whatever its age; if this extra were
	    // absent, onHandleIntent would fall back to one day.
	    intent.putExtra( Audio110197_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
	    return intent;
	}

	// ================================================================================================================================ //
	
	private Playlist loadPlaylist( String filename, long rmaxAgeMillisecs ) {
	    // Stays null on cancel, failure, staleness or exception; onHandleIntent treats null as not
	    // loaded.
	    Playlist playlist = null;
	    
	    // The loader is kept in the field so that a cancel or onDestroy on the main thread can
	    // mark it CANCELLED while load runs.
	    this.playlistStore = new Playlist.PlaylistLoader();
	    if ( this.playlistStore instanceof Playlist.PlaylistLoader ) {
	        try {
	            // The start time is taken before loading, so the file's age is measured from the
	            // moment the load began.
	            long millisecs1 = System.currentTimeMillis();
	            this.playlistStore.load( this, filename ); // load playlist file
	            // On cancellation the status is left at LOADING; onHandleIntent then sees
	            // isCancelled and reports CANCELLED_LOADING.
	            if ( this.playlistStore.isCancelled() || this.playlistStore.hasFailed() ) {
	                if ( this.playlistStore.hasFailed() ) this.setStatus( PlaylistStatus.ERROR_LOADING );
	                return null;
	            }
	            // The age is the start time minus the loader's timestamp. For example, a start of
	            // 10000, a timestamp of 4000 and a max age of 5000 give an age of 6000, which is
	            // too old, so the playlist is STALE and null is returned. A negative age, from a
	            // timestamp later than the start, is also stale unless the max age is 0 or less.
	            long rage = millisecs1 - this.playlistStore.timestamp; // millisecs
	            if ( rmaxAgeMillisecs <= 0 || ( rage >= 0 && rage <= rmaxAgeMillisecs ) ) {
	                playlist = this.playlistStore.getPlaylist( this ); // get playlist
	                this.setStatus( PlaylistStatus.FRESH );
	                // AudioService is told before onHandleIntent stores the playlist in
	                // currentPlaylist and broadcasts it.
	                AudioService.onPlaylistLoaded(playlist);
	            } else
	                this.setStatus( PlaylistStatus.STALE );
	        } catch (FileNotFoundException e) {
	            // FileNotFoundException is a subclass of IOException, so this catch must come
	            // before the next one; a missing file gives NOT_FOUND without a stack trace.
	            this.setStatus( PlaylistStatus.NOT_FOUND );
	        } catch (IOException e) {
	            e.printStackTrace();
	            this.setStatus( PlaylistStatus.ERROR_LOADING );
	        }
	    } else
	        return playlist;
	    
	    return playlist;
	}

	// ================================================================================================================================ //
	
	static PlaylistStatus readStatus( ContextWrapper context ) {
        // Returned unchanged when no status has ever been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences( Audio110197_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE );
        if ( prefs instanceof SharedPreferences )
            if ( prefs.contains( Audio110197_PlaylistManager.PREF_STATUS ) )
                status = PlaylistStatus.valueOf( prefs.getString( Audio110197_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        
        return status;
    }
	
	// ================================================================================================================================ //
	
	/**
     * Convenience method for getting the prefix portion of an action URI.
     * 
     * @return String corresponding to the prefix portion of an action URI.
     */
	public static String getActionPrefix() {
		return Audio110197_PlaylistManager.ACTION_PREFIX;
	}

	// ================================================================================================================================ //
	
	static void setCurrentPlaylist( Playlist playlist ) {
        // Writes the static field that load, expand and save all share.
        Audio110197_PlaylistManager.currentPlaylist = playlist;
    }
	
	// ================================================================================================================================ //
	
	private void savePlaylist( Playlist playlist, String filename ) {
        // A null playlist or a null or empty filename ends here with ERROR_SAVING, and the error
        // broadcast carries the filename, which may be null.
        if ( ! ( playlist instanceof Playlist ) || ! ( filename instanceof String ) || "".equals( filename ) ) {
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            this.broadcastError( filename, null );
            return;
        }
        
        this.setStatus( PlaylistStatus.SAVING );
        
        // The playlist is wrapped in a loader for writing. The loader is stored in the field, but
        // onDestroy leaves it alone while the status is SAVING.
        this.playlistStore = new Playlist.PlaylistLoader( playlist );
        if ( ! ( this.playlistStore instanceof Playlist.PlaylistLoader ) ) {
            return;
        }
        
        try {
            // If save throws IOException the catch below reports ERROR_SAVING; otherwise the
            // status becomes SAVED and BROADCAST_PLAYLIST_SAVED goes out.
            this.playlistStore.save( this, filename );
            this.setStatus( PlaylistStatus.SAVED );
            this.broadcastPlaylistSaved( filename );
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus( PlaylistStatus.ERROR_SAVING );
            this.broadcastError( filename, null );
        }
    }

    // ================================================================================================================================ //
    
    private void setStatus( PlaylistStatus value ) {
        // The field feeds the status extras in broadcasts, and the preference lets static queries
        // read the status from other components.
        this.status = value;
        this.putStatusPreference( Audio110197_PlaylistManager.PREF_STATUS, this.status );
    }
    
    // ================================================================================================================================ //
    
    private void broadcastPlaylistSaved( String filename ) {
        Intent intent = new Intent();
        intent.setAction( Audio110197_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( Audio110197_PlaylistManager.EXTRA_FILENAME, filename );
        this.broadcastManager.sendBroadcast( intent );
    }

    // ================================================================================================================================ //
	
    private void putStatusPreference( String key, PlaylistStatus value ) {
        // Same preference file and mode that readStatus reads.
        SharedPreferences prefs = this.getSharedPreferences( Audio110197_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE );
        if ( ! ( prefs instanceof SharedPreferences ) )
            return;
        
        SharedPreferences.Editor editor = prefs.edit();
        if ( ! ( editor instanceof SharedPreferences.Editor ) )
            return;
        
        editor.putString( key, value.name() );
        // commit writes to storage synchronously on the worker thread before the next step runs.
        editor.commit();
    }

    // ================================================================================================================================ //
    
    private void broadcastError( String filename, String id ) {
        // The current status name tells receivers which step failed. Load and save errors pass a
        // filename and expand errors pass a playlist id, and each is added only when it is not
        // null.
        Intent intent = new Intent();
        intent.setAction( Audio110197_PlaylistManager.BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( Audio110197_PlaylistManager.EXTRA_STATUS, this.status.name() );
        if ( filename instanceof String )
            intent.putExtra( Audio110197_PlaylistManager.EXTRA_FILENAME, filename );
        if ( id instanceof String )
            intent.putExtra( Audio110197_PlaylistManager.EXTRA_PLAYLIST_ID, id );
        this.broadcastManager.sendBroadcast( intent );
    }
    
    // ================================================================================================================================ //
	
    static Playlist getCurrentPlaylist() {
        // Null until a load, an expand or setCurrentPlaylist stores a playlist.
        return Audio110197_PlaylistManager.currentPlaylist;
    }
    
    // ================================================================================================================================ //
	
    static boolean isExpanding( ContextWrapper context ) {
        // Reads the stored preference rather than the field, so it works from any context without
        // a service instance.
        return Audio110197_PlaylistManager.readStatus( context ) == PlaylistStatus.EXPANDING;
    }
    
    // ================================================================================================================================ //
    
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        // True for LOADING or EXPANDING.
        PlaylistStatus status = Audio110197_PlaylistManager.readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    // ================================================================================================================================ //
    
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        // True for SAVING or EXPANDING.
        PlaylistStatus status = Audio110197_PlaylistManager.readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // ================================================================================================================================ //

    @Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}
	
	// ================================================================================================================================ //
	
	@Override
	public void onDestroy() {
	    // A save in progress is not interrupted; otherwise a loader that is still reading or
	    // writing is marked CANCELLED.
	    if ( this.status != PlaylistStatus.SAVING )
	        if ( this.playlistStore instanceof Playlist.PlaylistLoader && ( this.playlistStore.isReading() || this.playlistStore.isWriting() ) )
	            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    // A builder is cancelled only while it is pending or running.
	    if ( this.playlistExpander instanceof Playlist.PlaylistBuilder && ( this.playlistExpander.isPending() || this.playlistExpander.isRunning() ) )
	        this.playlistExpander.cancel();
	    super.onDestroy();
	}

	// ================================================================================================================================ //
	
	@Override
	protected void onHandleIntent( Intent intent ) {
	    // A null intent is ignored.
	    if ( ! ( intent instanceof Intent ) )
	        return;
		final String action = intent.getAction();
		String filename = null;

		// LOADING is stored first so that isLoadingOrExpanding reports true for the whole load.
		if ( Audio110197_PlaylistManager.ACTION_LOAD.equals( action ) ) { // load action
            this.setStatus( PlaylistStatus.LOADING );
		    
		    filename = intent.getStringExtra( Audio110197_PlaylistManager.EXTRA_FILENAME );
		    // Defaults to one day when the extra is absent; createLoadIntent always sets 0.
		    long maxAgeMillisecs = intent.getLongExtra( Audio110197_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY );
		    if ( ! ( filename instanceof String ) || "".equals( filename ) ) {
		        this.setStatus( PlaylistStatus.ERROR_LOADING );
	            this.broadcastError( filename, null );
	            return;
		    }
		    
		    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING in
		    // place on cancellation.
		    Playlist playlist = this.loadPlaylist( filename, maxAgeMillisecs );
		    
		    // see if load was to be cancelled:
		    if ( this.cancelled || ( this.playlistStore instanceof Playlist.PlaylistLoader && this.playlistStore.isCancelled() )
		            || ( this.playlistExpander instanceof Playlist.PlaylistBuilder && this.playlistExpander.isCancelled() ) ) {
		        // Cancellation is checked even when a playlist came back, so a cancel during the
		        // load discards the result.
		        this.setStatus( PlaylistStatus.CANCELLED_LOADING );
		        this.broadcastError( filename, null );
		        return;
		    }
		    
	        // broadcast finished loading intent
			if ( playlist instanceof Playlist ) {
				final Intent broadcast = new Intent();
				broadcast.setAction( Audio110197_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                // currentPlaylist is replaced only when a playlist actually loaded.
                Audio110197_PlaylistManager.currentPlaylist = playlist;
				broadcast.putExtra( Audio110197_PlaylistManager.EXTRA_FILENAME, filename );
				broadcast.putExtra( Audio110197_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );
				this.broadcastManager.sendBroadcast( broadcast );
			} else {
				// The status in this broadcast tells why nothing loaded, for example STALE,
				// NOT_FOUND or ERROR_LOADING.
				final Intent broadcast = new Intent();
				broadcast.setAction( Audio110197_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( Audio110197_PlaylistManager.EXTRA_STATUS, this.status.name() );
				broadcast.putExtra( Audio110197_PlaylistManager.EXTRA_FILENAME, filename );
				this.broadcastManager.sendBroadcast( broadcast );
			}
		} else if ( Audio110197_PlaylistManager.ACTION_EXPAND.equals( action ) ) { // expand action
            // Expansion starts from the static currentPlaylist, so a load or setCurrentPlaylist
            // must come first; otherwise this ends with ERROR_EXPANDING.
            this.setStatus( PlaylistStatus.EXPANDING );

		    final Playlist playlist = Audio110197_PlaylistManager.currentPlaylist;
		    String playlist_id = null;
		    
		    if ( playlist instanceof Playlist ) {
		        playlist_id = playlist.id;
		    } else {
	            this.setStatus( PlaylistStatus.ERROR_EXPANDING );
	            this.broadcastError( null, null );
	            return;
		    }
		    
		    // Each resource id defaults to 0 when its extra is absent.
		    final int filesResId = intent.getIntExtra( Audio110197_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
    		final int titlesResId = intent.getIntExtra( Audio110197_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
    		final int descriptionsResId = intent.getIntExtra( Audio110197_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
    		final int trackTypesResId = intent.getIntExtra( Audio110197_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
    		
    		filename = intent.getStringExtra( Audio110197_PlaylistManager.EXTRA_FILENAME );
    		// A save follows only if the flag is set and the filename is not empty; a null
    		// filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
    		boolean saveAfterExpansion = ! "".equals( filename ) && intent.getBooleanExtra( Audio110197_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
    		
    		Playlist builtPlaylist = null;

    		if ( this.cancelled ) {
                this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                this.broadcastError( null, playlist.id );
                return;
    		}
    		else if ( playlist instanceof Playlist ) {
	    		final Resources resources = this.getResources();
	    		if ( resources instanceof Resources ) {
		    		// The builder takes the playlist's id and name; the metadata is copied next,
		    		// and then the tracks from the four arrays are added.
		    		this.playlistExpander = new Playlist.PlaylistBuilder( playlist.id, playlist.name );
		    		if ( this.playlistExpander instanceof Playlist.PlaylistBuilder ) {
    		    		// The four arrays are handed together to addTracks, which decides how
    		    		// their entries are combined.
    		    		final String[] files = resources.getStringArray( filesResId );
    		    		final String[] titles = resources.getStringArray( titlesResId );
    		    		final String[] descriptions = resources.getStringArray( descriptionsResId );
    		    		final String[] trackTypes = resources.getStringArray( trackTypesResId );
    		    		
    		    		this.playlistExpander.source = playlist.source;
                        this.playlistExpander.version = playlist.version;
                        this.playlistExpander.author = playlist.author;
                        this.playlistExpander.description = playlist.description;
                        builtPlaylist = this.playlistExpander.addTracks( files, titles, descriptions, trackTypes ).build();
		    		}
	    		}
	    	}
	    		
    		// A builder cancelled from onStartCommand or onDestroy is reported as
    		// CANCELLED_EXPANDING even when build returned a playlist.
    		if ( this.playlistExpander instanceof Playlist.PlaylistBuilder && this.playlistExpander.isCancelled() ) {
    		    this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                this.broadcastError( null, playlist_id );
                return;
		    }
    		
    		if ( builtPlaylist instanceof Playlist ) {
				// EXPANDED is stored before AudioService is told and before the broadcast goes
				// out.
				this.setStatus( PlaylistStatus.EXPANDED );
				
                // AudioService gets the playlist as it was before expansion; the built one
                // replaces currentPlaylist just below.
                AudioService.onPlaylistExpanded(playlist);
				
				// announce playlist expanded:
				if ( builtPlaylist instanceof Playlist ) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction( Audio110197_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // Because the result replaces currentPlaylist, a later expand builds on top of
                    // it.
                    Audio110197_PlaylistManager.currentPlaylist = builtPlaylist;
                    broadcast.putExtra( Audio110197_PlaylistManager.EXTRA_PLAYLIST_ID, builtPlaylist.id );
                    this.broadcastManager.sendBroadcast( broadcast );
				}
                
				// save it to the given file:
				if ( saveAfterExpansion )
    				this.savePlaylist( builtPlaylist, filename );
			} else {
				// Reached when build returned null or the builder was never run.
				this.setStatus( PlaylistStatus.ERROR_EXPANDING );
				this.broadcastError( null, playlist_id );
			}
		} else if ( Audio110197_PlaylistManager.ACTION_SAVE.equals( action ) ) { // save action
		    // SAVING is set here and again inside savePlaylist once its inputs pass the checks.
		    this.setStatus( PlaylistStatus.SAVING );
		    
		    // Saves whatever currentPlaylist holds at this moment, which may be null.
		    this.savePlaylist( Audio110197_PlaylistManager.currentPlaylist, intent.getStringExtra( Audio110197_PlaylistManager.EXTRA_FILENAME ) );
		} else if ( Audio110197_PlaylistManager.ACTION_CANCEL.equals( action ) ) { // cancel action
			
		}
	}
	
	/**
	 * onStartCommand runs on the main thread, so a cancel takes effect at once instead of waiting
	 * behind the intent the worker is busy with.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
	    if ( intent instanceof Intent && Audio110197_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() ) ) {
	        this.cancelled = true; // onHandleIntent checks this flag and stops loading or expanding
	        
		    if ( this.playlistStore instanceof Playlist.PlaylistLoader )
	            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        if ( this.playlistExpander instanceof Playlist.PlaylistBuilder )
	            this.playlistExpander.cancel();
		    
	        // Asks the service to stop; the super call below still queues the cancel intent for
	        // onHandleIntent.
	        stopSelf();
	    }
	    // The superclass queues the intent so that onHandleIntent receives it on the worker
	    // thread.
	    return super.onStartCommand( intent, flags, startId );
	}
	
	// ================================================================================================================================ //

}
