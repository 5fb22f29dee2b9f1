/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is written to private shared
 * preferences, so readStatus and the is... helpers can query it from any component. A load reads a
 * file through PlaylistLoader, checks its age and stores the result in the static loadedPlaylist.
 * An expand needs that playlist: it rebuilds it with tracks from four string-array resources and
 * may then save it, while a save writes loadedPlaylist to a named file. Cancel intents are caught
 * in onStartCommand on the main thread, which sets a volatile flag and cancels the current loader
 * or builder, and the worker checks both after it loads and before and after it expands.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio110209_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.NorveNia.Audio110209.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the persisted status, so the status can be
	 * read without a running service instance.
	 */
	private static final String PREFERENCES_NAME = "com.NorveNia.Audio110209.PlaylistManager";
	/**
	 * Preference key whose value is the name of a PlaylistStatus constant.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Actions handled by onHandleIntent on the worker thread, except ACTION_CANCEL, which takes
	 * effect in onStartCommand.
	 */
	static final String ACTION_LOAD_PLAYLIST = "com.NorveNia.Audio110209.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.NorveNia.Audio110209.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.NorveNia.Audio110209.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.NorveNia.Audio110209.PlaylistManager.action.CANCEL";

	/**
	 * Outcome broadcasts, each sent through the LocalBroadcastManager with CATEGORY_DEFAULT;
	 * NOT_LOADED and ERROR carry the status name in EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.NorveNia.Audio110209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.NorveNia.Audio110209.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns the staleness check off; when the extra is absent,
	 * onHandleIntent uses MILLISECS_PER_DAY.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds.
	 */
	static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;

	/**
	 * Static, so the playlist outlives each service instance; load and expand replace it, expand
	 * and save read it, and setLoadedPlaylist lets other code supply it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in step with the preference value by setStatus; broadcasts read this field to report
	 * which stage ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches read it to
	 * report a cancelled result.
	 */
	private volatile boolean cancelled;

    public Audio110209_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio110209_PlaylistManager");
    }

    /**
     * Creates and initializes the mandatory parameters of an Intent with the action
     * {@link #ACTION_LOAD_PLAYLIST}.
     *
     * @param context the Context where the intent will be sent.
     * @param filename the name of the file from which the playlist will be loaded.
     * @return the Intent object corresponding to the action: load a playlist.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio110209_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Max age 0 means a file of any age counts as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it is read without cancel or failure and is fresh. Example:
     * max age one day and timestamp two days old gives age 172,800,000 > 86,400,000, so status
     * becomes STALE and null is returned. A timestamp in the future gives a negative age, which is
     * also stale unless max age is zero or less.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // nothing is read when the operation was cancelled or failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMilliSeconds <= 0L ||
                            (age >= 0L && age <= maxAgeMilliSeconds)) {
                        // the playlist is not stale
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the status of the playlist from the shared preferences.
     * @return the playlist status.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing was stored; valueOf throws IllegalArgumentException if
        // the stored name matches no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String name = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPackagePrefix () { return PACKAGE_PREFIX; }
    static void setLoadedPlaylist (Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING plus an
     * error broadcast. Success sets SAVED before the saved broadcast. The loader is replaced so a
     * cancel reaches this write, though onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Status must be set before broadcastError, which reads this field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus (String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so readStatus callers see the
                // new status before the matching broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell which stage failed from EXTRA_STATUS; the file name and playlist id are added
     * only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper without
     * binding to the service.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a loader still reading or writing in any other
        // status is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A builder that has not finished is cancelled so an expand stops when the service is
        // destroyed.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the null test because a cancelled load also returns null and
                    // must be reported as cancelled, not as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Here the status left by loadPlaylist is STALE, NOT_FOUND or
                        // ERROR_LOADING, and it is passed along in EXTRA_STATUS.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // get the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local snapshot, so a concurrent setLoadedPlaylist cannot swap the source
                // mid-expand.
                Playlist originalPlaylist = loadedPlaylist;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, and !"".equals(null) is true, so save can
                    // still be requested; savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the original id and name and copies
                                // source, category, description and metadata; tracks come from
                                // four parallel resource arrays.
                                expander = new Playlist.PlaylistBuilder(originalPlaylist.id,
                                        originalPlaylist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResourceId);
                                    String[] titles = resources.getStringArray(titlesResourceId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResourceId);
                                    String[] trackTypes = resources.getStringArray(
                                            trackTypesResourceId);
                                    expander.source = originalPlaylist.source;
                                    expander.category = originalPlaylist.category;
                                    expander.description = originalPlaylist.description;
                                    expander.metadata = originalPlaylist.metadata;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        }
                    }
                    // A cancel during the build takes precedence over a result that was already
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the original playlist before loadedPlaylist
                        // is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving follows the expanded broadcast, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // No playlist was loaded, so there is neither a file name nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // With no loaded playlist, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches an intent that is already running on the worker. stopSelf then ends the
            // service, and onDestroy cancels the loader and builder again.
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
        // The superclass queues every intent, so the cancel intent also reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
