/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread.
 * Each step is recorded as a status name in private SharedPreferences and reported to the app
 * through local broadcasts. A load reads a file through Playlist.PlaylistLoader, can reject it as
 * too old, and publishes the result into the static currentPlaylist. An expand needs that playlist
 * already set: it rebuilds it from four string-array resources, keeping its id, name and
 * description settings, and can then save the result. Cancel intents are caught in
 * onStartCommand() on the main thread, which flags the volatile loader and builder fields that the
 * worker checks.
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

public class Audio110193_PlaylistManager extends IntentService {
    
    // Written by onStartCommand() on the main thread and read by onHandleIntent() on the worker thread
    private static Playlist currentPlaylist;
    /**
     * Set only by onStartCommand() on a cancel intent; the worker checks it after loading and
     * before building an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the latest load or save, kept so the main thread (cancel or onDestroy) can mark it
     * CANCELLED while the worker is inside it.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Builder of the expansion in progress, kept so it can be cancelled from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value given to setStatus(); broadcasts copy it into EXTRA_STATUS, and onDestroy() reads
     * it so that a save is not cancelled.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate(), so every broadcast helper depends on onCreate() having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by the action and broadcast names below; the extras use their own prefix string.
     */
    static public String getActionPrefix() {
        return "com.NorveNia.Audio110193.PlaylistManager.";
    }
    static private String getPreferencesName() {
        return "com.NorveNia.Audio110193.PlaylistManager";
    }

    /**
     * Preference key under which the status enum's name() is stored.
     */
    static private String PREF_STATUS = "STATUS";
    static private String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static private String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static private String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Never acted on in onHandleIntent(); onStartCommand() handles it before it is queued.
     */
    static private String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Action broadcast names
    static public String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static public String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static public String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    

    static public String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
    static public String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
    static public String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
    static public String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
    static public String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
    static public String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static public String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum age of a loaded file; zero or negative turns off the staleness test in
     * loadPlaylist(), and a missing extra defaults to AlarmManager.INTERVAL_DAY.
     */
    static public String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public Audio110193_PlaylistManager() {
        super("Audio110193_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
        // Note the various important fields will stay null until needed.
    }

    /**
     * Passing 0 as the max age means a file loaded by this intent is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio110193_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * All three checks read the persisted status rather than the field, so they work without a
     * reference to the running service; after EXPANDING is written, all three return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    /**
     * Returns UNKNOWN when the key was never written; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * Static, so the value outlives each service instance; the expand and load broadcasts replace
     * it, as does setCurrentPlaylist().
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because the service has no usable Context
        // until onCreate().
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loading if it is in progress, but never while saving;
        // cancel the expanding if it is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                // Only a loader that is still reading or writing is marked; a finished loader is
                // left as it is.
                if (fileLoader.isReading() || fileLoader.isWriting())
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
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
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent() always
                // puts 0.
                long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A null or empty name fails at once with ERROR_LOADING, and the error broadcast
                // then carries no filename extra for null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeSecs);
                    // Any of the three cancel signals discards the result, even a non-null
                    // playlist, and reports CANCELLED_LOADING.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist means loadPlaylist() already wrote NOT_FOUND, STALE or
                        // ERROR_LOADING, which the not-loaded broadcast forwards.
                        if (playlist != null)
                            broadcastPlaylistLoaded(filename, playlist);
                        else
                            broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist() cannot change
                // which playlist this expansion starts from.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = original.id;
                String filename = "";
                // Each id must name an existing string-array resource, since getStringArray throws
                // Resources.NotFoundException otherwise.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a filename that is not empty and the flag set; a null filename
                // passes this test, so a requested save then ends as ERROR_SAVING in
                // savePlaylist().
                boolean saveAfterExpanding = !"".equals(filename);
                saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This covers a cancel that arrived before the builder exists, so there is nothing
                // to cancel yet.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the original's id and name, and the lines below
                        // copy its four description settings; its tracks come only from the
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(original.id, original.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.descMode = original.descMode;
                            expander.descStyle = original.descStyle;
                            expander.descFormat = original.descFormat;
                            expander.descSource = original.descSource;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel on the builder outranks a playlist that was built anyway.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    // The status is written before the broadcast so receivers that call
                    // readStatus() see EXPANDED; a requested save runs only after listeners were
                    // told.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(original);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* This is how we cancel.  onStartCommand() runs in the parent thread
           so it will be called even if onHandleIntent() is blocked by a
           long-running action. */
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Volatile writes, so the worker thread sees them on its next check.
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop, which leads to onDestroy() and its own cancel step.
            stopSelf();
        }
        // The cancel intent still goes to the superclass, which queues it for onHandleIntent(),
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Age is nowMillisecs minus the loader's timestamp; for example now 10,000, timestamp 4,000
     * and max age 5,000 give an age of 6,000, which is STALE, and no playlist is returned. A
     * negative age (timestamp in the future) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeSecs) {
        Playlist playlist = null;
        // Stays null when the loader was cancelled, so the LOADING status
        // already set by onHandleIntent() remains.
        PlaylistStatus status = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            boolean tryLoading = true;
            try {
                // Taken before load() so the time spent reading does not add to the file's age.
                long nowMillisecs = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (fileLoader.isCancelled()) {
                    // cancelled by the user...
                    tryLoading = false;
                }
                else if (fileLoader.hasFailed()) {
                    tryLoading = false;
                    status = PlaylistStatus.ERROR_LOADING;
                }
                else {
                    long ageMilliSecs = nowMillisecs - fileLoader.timestamp;
                    if (maxAgeSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeSecs))
                    {
                        tryLoading = false;
                        status = PlaylistStatus.STALE;
                    }
                }
                if (tryLoading) {
                    // FRESH is set only when the loader was neither cancelled, failed nor stale;
                    // AudioService learns of the playlist before any broadcast.
                    playlist = fileLoader.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the general one to report NOT_FOUND.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // A null status means the loader was cancelled, so the LOADING value stays in place.
            if (status != null)
                setStatus(status);
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // The checks short-circuit: a null playlist, then a null filename, then an empty one each
        // go straight to ERROR_SAVING without touching fileLoader.
        boolean error = (playlist == null);
        if (!error) {
            error = (filename == null);
            if (!error)
                error = "".equals(filename);
        }
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileLoader so a cancel during the save targets this loader; onDestroy()
            // leaves it alone because the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null)
                return;
            try {
                fileLoader.save(this, filename);
                // SAVED is written and broadcast only if save() returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    // Write the status everywhere it might have to go!
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras; the preference serves readStatus() callers.
        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }

    private void writeStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(getPreferencesName(), MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist()
        // get the playlist just loaded.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Needs status to be non-null; the constructor sets UNKNOWN, and every path into this
        // method has set a status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The filename and playlist id are added only when they are non-null; the status is always
     * added.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
