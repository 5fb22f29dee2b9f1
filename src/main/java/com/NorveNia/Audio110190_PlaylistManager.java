/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in private shared preferences, so the static helpers can read the current state
 * from any other component. The last loaded or expanded playlist is held in a static field, and
 * expand and save requests work on it, so they depend on an earlier load, expand or
 * setSharedPlaylist call. Cancel requests are handled in onStartCommand on the main thread, where
 * they flag the running loader and builder and then stop the service.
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

public class Audio110190_PlaylistManager extends IntentService {
    /**
     * The prefix also names the preferences file: getStatus and saveStatus both strip its trailing
     * dot, so reader and writer open the same file.
     */
    private final static String ACTION_PREFIX ="com.NorveNia.Audio110190.PlaylistManager.";
    /**
     * Preferences key under which the current status name is stored.
     */
    private final static String STATUS = "STATUS";

    private final static String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    
    /**
     * Outcome broadcasts; each carries category DEFAULT and, depending on the case, the filename,
     * the playlist id or the status name.
     */
    private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private final static String ACTION_PLAYLIST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    private final static String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
    /**
     * Maximum accepted age of a stored playlist; a load intent without it defaults to one day, and
     * a value of zero or less turns the age check off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Resource ids of the string arrays read during an expand; a missing extra yields id 0.
     */
    private final static String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
        
    private final static String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
    
    /** Last loaded or expanded playlist. */
    private static Playlist sharedPlaylist;
    
    /** Serves as a send/receive channel for broadcasts. */
    private LocalBroadcastManager broadcastManager;
    /** Used for saving and loading. */
    private volatile Playlist.PlaylistLoader persister;
    /** Used for expanding. */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only to true, by a cancel request on the main thread, and checked by the worker after a
     * load and before an expand.
     */
    private volatile boolean cancelled;
    
    public Audio110190_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audio110190_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent playlistIntent) {
        // A null intent is ignored and no broadcast is sent.
        if (playlistIntent != null) {
            final String action = playlistIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = playlistIntent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = playlistIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist builtPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is dropped if any of three things shows cancellation: the flag,
                    // the loader, or a builder still held from an earlier expand.
                    if (!cancelled && (persister == null || !persister.isCancelled()) &&
                            (expander == null || !expander.isCancelled()) ) {
                        // A null result covers the stale, not-found and failed cases; the status
                        // extra tells listeners which one it was.
                        if (builtPlaylist != null) {
                            broadcastLoaded(filename, builtPlaylist);
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // No playlist is broadcast here, only the filename.
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so the whole expand works on one playlist even if
                // another load replaces it meanwhile.
                final Playlist firstPlaylist = sharedPlaylist;
                String playlistId = null;
                if (firstPlaylist != null) {
                    playlistId = firstPlaylist.id;
                    final int filesResId = playlistIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = playlistIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = playlistIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = playlistIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = playlistIntent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string disables saving. A null filename passes this check, so
                    // saveAfter can be true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && playlistIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist secondPlaylist = null;
                    // This cancel check comes before any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, firstPlaylist.id);
                        return;
                    } else if (firstPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // A new builder replaces any earlier one, so a cancel or onDestroy
                            // from now on targets this expand.
                            expander = new Playlist.PlaylistBuilder(firstPlaylist.id, firstPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist keeps the first one's id, name and metadata,
                                // while its tracks come from the four resource arrays.
                                expander.author = firstPlaylist.author;
                                expander.language = firstPlaylist.language;
                                expander.description = firstPlaylist.description;
                                expander.version = firstPlaylist.version;
                                
                                secondPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over the result: a builder cancelled while it
                    // was building is reported as CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, firstPlaylist.id);
                    } else if (secondPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, while the broadcast carries
                        // the expanded one and makes it the shared playlist.
                        AudioService.onPlaylistExpanded(firstPlaylist);
                        broadcastExpanded(secondPlaylist);
                        // The save runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(secondPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded yet, this is null and savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String filename = playlistIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper relies on this instance, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Abort a pending read or write, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // A running save is left to finish; only a pending read or write of another kind is
            // flagged as cancelled.
            if ((persister != null) && (persister.isReading() || persister.isWriting())) {
                persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A builder that is pending or running is cancelled, so an unfinished expand ends as
        // CANCELLED_EXPANDING.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting in the queue behind the request it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (persister != null) {
                    persister.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A max age of 0 disables the age check, so a playlist from this intent is accepted whatever
     * its timestamp.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null,
                context, Audio110190_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only in the FRESH case. Example: with the default max age of 86,400,000
     * ms, a file stamped two days before the load has an age of 172,800,000 ms, so the status
     * becomes STALE and the result is null. A timestamp after the start time gives a negative age,
     * which is also stale unless the age check is off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist builtPlaylist = null;
        persister = new Playlist.PlaylistLoader();
        if (persister != null) {
            try {
                // Age is measured from when the load started, not from when it finished.
                final long startMillisecs = System.currentTimeMillis();
                persister.load(this, filename);
                if (!persister.isCancelled() && !persister.hasFailed()) {
                    final long ageMillisecs = startMillisecs - persister.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) ) {
                        builtPlaylist = persister.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(builtPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (persister.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The specific exception is caught before IOException, so a missing file gives
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return builtPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be written and replaces the field, so a cancel
            // request now flags this save.
            persister = new Playlist.PlaylistLoader(playlist);
            if (persister != null) {
                try {
                    persister.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Each change is written through to preferences, so getStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }
    
    private void broadcastLoaded(String filename, Playlist builtPlaylist) {
        if (builtPlaylist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes the shared one before the broadcast goes out, so
            // receivers can read it through getSharedPlaylist.
            setSharedPlaylist(builtPlaylist);
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
        }
    }
    
    private void broadcastExpanded(Playlist builtPlaylist) {
        if (builtPlaylist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the shared one, so a later save or expand works on
            // it.
            setSharedPlaylist(builtPlaylist);
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
        }
    }
    
    private void broadcastSaved(String filename) {
        Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(ACTION_PLAYLIST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell the cause apart, such as NOT_FOUND,
        // CANCELLED_LOADING or ERROR_SAVING.
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are optional: each is added only when it is not null.
        if (filename != null) {
            playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }
    
    /**
     * Callable from any context. With no stored key it returns UNKNOWN; a stored name that matches
     * no constant makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(
                        ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                        Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    /**
     * These checks read only the last stored status, so a crashed run that stopped at LOADING
     * keeps reporting true until a later status is written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Exposes the prefix shared by every action name.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
                getSharedPreferences(
                        ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1),
                        Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The stored value is the enum constant's name, which getStatus turns back with
                // valueOf.
                editor.putString(key, status.name());
                // Don't forget to commit the changes!
                editor.commit();
            }
        }
    }
    
    /**
     * Stores the playlist that later expand and save requests work on; it is a plain static write
     * with no locking.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    /**
     * Returns whatever was stored last, or null if nothing has been loaded, expanded or set.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
