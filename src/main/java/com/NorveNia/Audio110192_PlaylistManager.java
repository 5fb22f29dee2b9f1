/*
 * Runs playlist loading, expansion and saving as queued jobs, one intent at a time on the
 * IntentService worker thread, and reports each outcome by local broadcast. A LOAD publishes the
 * playlist it reads in the static sharedPlaylist. An EXPAND builds a larger playlist from that one
 * plus string-array resources and replaces it. A SAVE writes whatever sharedPlaylist holds, so
 * EXPAND and SAVE depend on an earlier LOAD or setSharedPlaylist call. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which the static query methods
 * read, while a CANCEL intent is handled in onStartCommand on the main thread and stops the active
 * loader or builder.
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

public class Audio110192_PlaylistManager extends IntentService {
	/**
	 * PREFIX names the actions, the broadcasts and the preferences file that holds the stored
	 * status.
	 */
	final static String
		PREFIX = "com.NorveNia.Audio110192.PlaylistManager";
    // Extras use a prefix without the "Audio110192" part
    private final static String
        EXTRA_PREFIX = "com.NorveNia.PlaylistManager";
    /**
     * Every broadcast built from these goes through LocalBroadcastManager with CATEGORY_DEFAULT,
     * and EXTRA_STATUS always carries a PlaylistStatus name rather than the enum itself.
     */
    private final static String
        ACTION_LOAD = PREFIX + ".action.LOAD", 
        ACTION_SAVE = PREFIX + ".action.SAVE", 
        ACTION_EXPAND = PREFIX + ".action.EXPAND", 
        ACTION_CANCEL = PREFIX + ".action.CANCEL", 
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 
        EXTRA_FILES_RESID = EXTRA_PREFIX + ".extra.FILES_RES_ID", 
        EXTRA_TITLES_RESID = EXTRA_PREFIX + ".extra.TITLES_RES_ID", 
        EXTRA_DESCRIPTIONS_RESID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 
        EXTRA_TRACK_TYPES_RESID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 
        EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME", 
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", 
        EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS", 
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID", 
        BROADCAST_PREFIX = PREFIX + ".broadcast", 
        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED", 
        BROADCAST_PLAYLIST_NOT_LOADED 
            = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED", 
        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED", 
        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED", 
        BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR", 
	    STATUS_PREF_KEY = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError and the NOT_LOADED broadcast report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds whichever loader was created last, for reading or for saving, so a cancel or onDestroy
     * reaches the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by the
     * same service instance reports cancellation.
     */
    private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance; it is the hand-off between LOAD,
	 * EXPAND, SAVE and the static accessors.
	 */
	private static Playlist sharedPlaylist;

    public Audio110192_PlaylistManager() {
        super("Audio110192_PlaylistManager");
    }
    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY)) 
            result = PlaylistStatus.valueOf(
                prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name())
            );
        return result;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) { 
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * Answers from preferences, not from a running instance, so the result stays LOADING or
     * EXPANDING if the job never wrote a later status.
     */
    static boolean 
    isLoadingOrExpanding(ContextWrapper contextWrapper) { 
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
        return result;
    }
    static boolean 
    isSavingOrExpanding(ContextWrapper contextWrapper) { 
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        result = (status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING);
        return result;
    }
    /**
     * Max age 0 makes loadPlaylist skip the freshness test, so the file is used however old its
     * timestamp is; an intent lacking this extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, 
                Audio110192_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is cancelled unless the status is SAVING,
        // which leaves a save alone; a builder still pending or running is cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null 
                && (playlistLoader.isReading() || playlistLoader.isWriting())) 
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null 
                && (playlistExpander.isPending() || playlistExpander.isRunning())) 
            playlistExpander.cancel();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                long maxAgeInMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 
                    AlarmManager.INTERVAL_DAY
                );
                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING with no playlist id.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist 
                        = loadPlaylist(filename, maxAgeInMillisecs);
                    // Checked even when a playlist came back, because a CANCEL handled on the main
                    // thread can land while the load runs.
                    boolean loadCancelled 
                        = cancelled 
                        || (playlistLoader != null 
                            && playlistLoader.isCancelled()) 
                        || (playlistExpander != null 
                            && playlistExpander.isCancelled());
                    if (loadCancelled) {
                        // Status is set first because broadcastError copies the current status
                        // into the broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast goes out so a receiver can fetch it
                            // through getSharedPlaylist and match it against the id it is sent.
                            sharedPlaylist 
                                = playlist;
                            broadcast.putExtra(
                                EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Carries the status that loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                            BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, 
                            status.name());
                        broadcast.putExtra(EXTRA_FILENAME, 
                            filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds on the playlist an earlier LOAD or EXPAND published; without one
                // it fails at once with neither filename nor id in the error.
                Playlist oldPlaylist = sharedPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // Missing resource ids default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RESID, 0);
                    int descResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL already received skips building entirely and leaves sharedPlaylist
                    // unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder reuses the old id and name and copies language codes and
                            // credits, so the result keeps the identity of the playlist it
                            // replaces while adding tracks built from the four string arrays.
                            playlistExpander 
                                = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions
                                    = res.getStringArray(descResId);
                                String[] trackTypes
                                    = res.getStringArray(trackTypesResId);
                                playlistExpander.srcLangCode = 
                                    oldPlaylist.srcLangCode;
                                playlistExpander.dstLangCode = 
                                    oldPlaylist.dstLangCode;
                                playlistExpander.credits = 
                                    oldPlaylist.credits;
                                playlistExpander.commentCredits = 
                                    oldPlaylist.commentCredits;
                                expandedPlaylist = playlistExpander.addTracks(files,
                                    titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    boolean expandCancelled = false;
                    // The builder can be cancelled from the main thread while build runs; that
                    // outcome wins over any playlist it returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        expandCancelled = true;
                    }
                    if (expandCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion, before
                        // sharedPlaylist is replaced.
                        AudioService.onPlaylistExpanded(
                            oldPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            sharedPlaylist 
                                = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast is sent, and a failed save
                        // sets ERROR_SAVING over EXPANDED.
                        if (savePlaylist)
                            savePlaylist(
                                expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist 
                    = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of jobs already queued, so
        // a running job can be interrupted; the CANCEL intent is still passed to
        // super.onStartCommand, but onHandleIntent has no branch for it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) 
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null) 
                playlistExpander.cancel();
            // Asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param filename
     * @param maxAgeInMillisecs
     * @return the loaded playlist, or null if it is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, 
            long maxAgeInMillisecs) {
        Playlist result = null;
        playlistLoader = new 
            Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // t0 is taken before the read, and age is measured from the timestamp the loader
                // reports after reading.
                long t0 = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null; onHandleIntent
                // detects the cancel itself.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long age = t0 - playlistLoader.timestamp;
                    boolean fresh = true;
                    // Example: t0 = 10000 and timestamp = 4000 give age 6000, stale for a max age
                    // of 5000 but fresh for 7000 or for 0; a timestamp later than t0 gives a
                    // negative age, stale whenever a max age is set.
                    if (maxAgeInMillisecs > 0 && 
                            (age < 0 || age > maxAgeInMillisecs)) 
                        fresh = false;
                    if (!fresh) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified on the worker thread before the LOADED
                        // broadcast is sent.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Replaces playlistLoader with a writing loader, so a CANCEL during the save reaches it; any
     * failure, including a null playlist or an empty filename, ends with ERROR_SAVING and an error
     * broadcast naming the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader 
                = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves broadcasts from this instance; the stored copy serves the static
        // readers in other components.
        this.status = status;
        writeStatusPref(STATUS_PREF_KEY, status);
    }
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences playlistPrefs 
            = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before any
                // broadcast that follows; setStatus runs on the worker thread, so the wait stays
                // off the main thread.
                prefsEditor.commit();
            }
        }
    }
    /**
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * @param filename 
     * @param expandedPlaylistId 
     */
    private void broadcastError(String filename, 
            String expandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at send time, so every caller sets the status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) 
            intent.putExtra(EXTRA_FILENAME, filename);
        if (expandedPlaylistId != null) 
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * @return the prefix
     */
    public static String getPrefix() {
        // Adds a trailing dot, giving "com.NorveNia.Audio110192.PlaylistManager.".
        return PREFIX + ".";
    }
	/**
	 * @return the sharedPlaylist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	/**
	 * @param sharedPlaylist the sharedPlaylist to set
	 */
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		// Replacing the playlist here changes what the next EXPAND or SAVE works on.
		Audio110192_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
}
