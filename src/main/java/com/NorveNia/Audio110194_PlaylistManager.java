/*
 * Runs playlist loading, expansion and saving on a background worker thread and reports each
 * outcome to the rest of the app through local broadcasts. onStartCommand catches a cancel request
 * on the main thread and sets flags; every other intent is queued to onHandleIntent, which
 * dispatches on the action. A load reads a file, checks its age and, on success, publishes it as
 * the shared static currentPlaylist. An expand builds a new playlist from that current playlist
 * plus four string-array resources, and can then save it. Every step records a PlaylistStatus both
 * in a field and in shared preferences, so the static helpers can report progress without a
 * service instance.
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

public class Audio110194_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.NorveNia.Audio110194.PlaylistManager.";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand, so
     * it can interrupt work that is already running.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* Loading a playlist from storage results in one of these two actions. */
    public static final String BROADCAST_PLAYLIST_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
        = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /* Expanding a playlist results in this action. */
    public static final String BROADCAST_PLAYLIST_EXPANDED
        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /* Saving a playlist issues this action. */
    public static final String BROADCAST_PLAYLIST_SAVED
        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /* If an error occurs, this action is broadcast. */
    public static final String BROADCAST_ERROR
        = ACTION_PREFIX + "broadcast.ERROR";

    /* Intent extras. */
    public static final String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less makes loadPlaylist accept a stored playlist of any age; when the
     * extra is absent, a load uses the one-day default.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
    /**
     * Ignored when EXTRA_FILENAME is the empty string; a missing filename still lets the save run,
     * and savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Preferences file. */
    private static final String PREFFILE = "com.NorveNia.Audio110194.PlaylistManager";

    /* Preference keys. */
    private static final String PREF_STATUS = "STATUS";

    // The default age of playlists: 1 day.
    private static final long DEFAULT_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Reads the value that storeStatus persisted, so it reflects the last updateStatus call even
     * from outside the service. Returns UNKNOWN when nothing is stored; PlaylistStatus.valueOf
     * throws IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = defaultValue;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFFILE, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String sValue
                = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(sValue);
        }
        return result;
    }

    /**
     * Like the two predicates after it, this queries the persisted status rather than a running
     * instance's field.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist; read
     * by the expand and save actions as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because updateStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Created on the worker thread but cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile; savePlaylist replaces loader with a writer so that a cancel still
     * reaches it.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    // Did the user cancel the operation that's (going to be) in progress?
    private volatile boolean cancelled = false;

    /**
     * Set in onCreate; every broadcast goes through it, so results stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio110194_PlaylistManager() {
        super("Audio110194_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a stored playlist with any timestamp counts
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio110194_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so destroying the service does not
        // mark a save in progress as cancelled; a read or write in any other state is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while
     * onHandleIntent is busy with an earlier intent; the cancel intent itself is still passed on
     * and later handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * IntentService calls this on its single worker thread, one intent at a time, in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        String playlistId;
        long maxAgeMilliSecs;
        boolean saveAfterExpanding;
        String[] uris;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        Playlist playlist = null;
        Playlist current = null;
        Intent broadcastIntent;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Any of the three cancellation signals can be set during loadPlaylist. A null
                // playlist without cancellation sends NOT_LOADED, and the status extra tells the
                // receiver why, for example STALE, NOT_FOUND or ERROR_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        /* Add status and the filename for the receiver. */
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A cancelled loader leaves the status at LOADING, so it is replaced here
                    // before the error broadcast reads it.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy keeps the expansion working on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                current = currentPlaylist;
                if (current == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = current.id;
                // The defaults are 0, which is not a valid resource id, so the caller must supply
                // all four array ids.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saving off; otherwise the caller's flag decides.
                saveAfterExpanding = ("".equals(filename)) ? false
                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    playlist = null;
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    if (current != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder takes id, name and the metadata fields from the current
                            // playlist, and only the track list comes from the resources.
                            expander = new Playlist.PlaylistBuilder(current.id, current.name);

                            if (expander != null) {
                                uris = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                expander.language = current.language;
                                playlist = expander.addTracks(uris, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // The flag may have been set by onStartCommand or onDestroy while tracks were
                // being added or built.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives current, the playlist the expansion started from;
                    // broadcastPlaylistExpanded then replaces currentPlaylist with the new one.
                    AudioService.onPlaylistExpanded(current);
                    broadcastPlaylistExpanded(playlist);
                    // Saving runs after the EXPANDED broadcast, so receivers first see EXPANDED
                    // and then SAVING, followed by SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                current = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(current, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling signaled from onStartCommand, nothing to do here.
            }
        }
    }

    /**
     * Returns a playlist only when it loaded, was not cancelled and is fresh; otherwise it returns
     * null and leaves the reason in status. Example: maxAge 86,400,000 and a timestamp 90,000,000
     * ms old gives an age above the maximum, so STALE and null. `now` is taken before load, so the
     * time spent reading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        long playlistAgeMillisecs;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        playlistAgeMillisecs = now - loader.timestamp;
                        // && binds tighter than ||, so this reads maxAge <= 0 || (age >= 0 && age
                        // <= maxAge); a timestamp in the future gives a negative age, which counts
                        // as stale whenever a limit is set.
                        if (maxAgeMillisecs <= 0
                            || playlistAgeMillisecs >= 0
                            && playlistAgeMillisecs <= maxAgeMillisecs) {
                            playlist = loader.getPlaylist(this);
                            updateStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            updateStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException ex) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success broadcasts SAVED and returns early. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                updateStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        updateStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts from this instance; the stored copy serves
     * readStatus and the static predicates.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending so that receivers calling getCurrentPlaylist see the new
        // playlist; the caller has already checked that it is non-null.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        Intent i = null;

        if (newPlaylist != null) {
            i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS carries the current field, so callers set the failure status with updateStatus
     * before calling this; a filename or id that is null is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, blocking the calling thread (the worker thread in every shown
     * path) until the value is stored.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFFILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the prefix shared by all the action and broadcast names above; the extras use a
     * different prefix.
     */
    public static String actionPrefix() {
        return ACTION_PREFIX;
    }
}
