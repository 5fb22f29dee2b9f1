/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to local broadcast receivers. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so static helpers can ask about progress without a
 * service instance. The static lastPlaylist ties the actions together: a successful load or expand
 * stores its playlist there, and a later expand or save reads it. A cancel request is acted on in
 * onStartCommand on the main thread, where it sets flags that the running worker checks.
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

public class Audio480460_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the reader or writer for the current load or save; it is volatile so the main thread
     * can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so a load done by one service instance is still visible to a later expand or save in
     * the same process.
     */
    private static Playlist lastPlaylist = null;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and
     * broadcastNotLoaded put its name into their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request, and nothing in this class clears it, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The zero max age turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a saved file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Audio480460_PlaylistManager.ACTION_LOAD, null, context, Audio480460_PlaylistManager.class);
        intent.putExtra(Audio480460_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio480460_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left as LOADING on cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // Cancellation leaves the status unchanged here, so the caller reports from its
                // own checks; a failed read is ERROR_LOADING.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                // Example: with the one-day default, a file stamped 30 hours ago gives an age
                // above the limit and is rejected as STALE; a timestamp later than now gives a
                // negative age and is rejected the same way.
                long age = now - this.loader.timestamp;
                if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
                // Only a fresh, complete read reaches here, so AudioService is told about the
                // playlist just before the status becomes FRESH.
                loadedPlaylist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    /**
     * Writes the playlist through a new loader. A null playlist, a null or empty filename and a
     * failed write all end in ERROR_SAVING plus an error broadcast that carries the filename.
     */
    private void saveListener(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    saved = true;
                    this.setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
        // The status is set before the broadcast because broadcastError copies the current status
        // into the intent.
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            this.broadcastError(filename, null);
        }
    }
    /**
     * Reads the status that setStatus last stored. A missing key gives UNKNOWN; a stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.NorveNia.Audio480460.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_SHARED_PREF)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_SHARED_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Gives "com.NorveNia.Audio480460.PlaylistManager.", which is the start of every action and
     * broadcast name below; for example, ACTION_LOAD ends in "action.LOAD".
     */
    public static String getPrefix() {
        return "com.NorveNia.Audio480460." + "PlaylistManager.";
    }
    static private String ACTION_LOAD = getPrefix() + "action.LOAD";
    static private String ACTION_SAVE = getPrefix() + "action.SAVE";
    static private String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static private final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    /**
     * Every status change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS_SHARED_PREF, status);
    }

    static final public String ACTION_ERROR = getPrefix() +
            "broadcast.ERROR";

    static final public String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final public String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    static final public String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    static final public String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Extras use a shorter prefix than the actions and broadcasts
    static final public String EXTRA_STATUS = "com.NorveNia.PlaylistManager.extra.STATUS";

    static final public String EXTRA_FILENAME = "com.NorveNia.PlaylistManager.extra.FILENAME";
    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    static final public String EXTRA_PLAYLIST_ID = "com.NorveNia.PlaylistManager.extra.PLAYLIST_ID";
    static final private String EXTRA_SAVE_AFTER_EXPANDING = "com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final private String EXTRA_MAX_AGE_MILLISECS = "com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final private String EXTRA_FILES_RES_ID = "com.NorveNia.PlaylistManager.extra.FILES_RES_ID";
    static final private String EXTRA_TITLES_RES_ID = "com.NorveNia.PlaylistManager.extra.TITLES_RES_ID";
    static final private String EXTRA_DESCRIPTIONS_RES_ID = "com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final private String EXTRA_TRACK_TYPES_RES_ID = "com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // one day
    static final private long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    /**
     * The preference key under which putStatus stores the status name and readStatus reads it
     * back.
     */
    static final public String STATUS_SHARED_PREF = "STATUS";
    /**
     * commit writes synchronously, so the new status is stored before the worker goes on to
     * broadcast.
     */
    private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                "com.NorveNia.Audio480460.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    /**
     * A load or save error carries the filename, while an expand error carries the playlist id; a
     * null argument is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Audio480460_PlaylistManager() {
        super("Audio480460_PlaylistManager");
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    static boolean isExpanding(final ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = readStatus(context);
        isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * These checks read the stored status rather than the field, so they work from any
     * ContextWrapper even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        isLoadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = readStatus(context);
        isSavingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return isSavingOrExpanding;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }
    /**
     * A save in progress is left to finish so the file is still written in full; a read or write
     * during any other status, and a pending or running expansion, are marked cancelled before
     * shutdown.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    /**
     * Handles queued intents one at a time on the worker thread. LOAD reads a file, EXPAND adds
     * tracks from resource string arrays to lastPlaylist, and SAVE writes lastPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra(Audio480460_PlaylistManager.EXTRA_FILENAME);
                Playlist playlist = null;
                // When the extra is missing, the limit is one day; createLoadIntent sets it to 0
                // on purpose.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel signal counts, whether it is the flag or a cancelled loader or
                    // expander, and it outranks a playlist that did load.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // broadcastLoaded also stores the playlist as lastPlaylist, so a later
                        // expand or save works on it.
                        broadcastLoaded(filename, playlist);
                    } else {
                        // The not-loaded broadcast carries the status that loadPlaylist set, so
                        // receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename fails at once, without a read.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getLastPlaylist();
                String lastPlaylistId = null;
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    lastPlaylistId = playlist.id;
                    // Each of these extras names a string-array resource: file paths, titles,
                    // descriptions and track types, which are passed to addTracks in that order.
                    int filesId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(
                            Audio480460_PlaylistManager.EXTRA_FILENAME);
                    // Saving after the expansion is only requested when the filename is not empty;
                    // saveListener then checks the filename again.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                Audio480460_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the build starts stops this request and reports
                    // CANCELLED_EXPANDING with the old playlist id.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, lastPlaylistId);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.name);
                                if (this.expander != null) {
                                    String filesTable[] = resources
                                            .getStringArray(filesId);
                                    String titlesTable[] = resources
                                            .getStringArray(titlesId);
                                    String descriptionTable[] = resources
                                            .getStringArray(descriptionsId);
                                    String trackTypesTable[] = resources
                                            .getStringArray(trackTypesId);
                                    // The builder reuses the source playlist's metadata, settings,
                                    // state and extras, so only the track list differs in the
                                    // expanded playlist.
                                    this.expander.metadata = playlist.metadata;
                                    this.expander.settings = playlist.settings;
                                    this.expander.state = playlist.state;
                                    this.expander.extras = playlist.extras;
                                    expandedPlaylist = this.expander.addTracks(
                                            filesTable, titlesTable,
                                            descriptionTable, trackTypesTable).build();
                                }
                            }
                        }
                    }
                    // The builder can be cancelled from the main thread while addTracks runs, so
                    // its cancel flag is checked before the result is used.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, lastPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // The status becomes EXPANDED before any save; saveListener then moves it
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // broadcastExpanded replaces lastPlaylist with the expanded playlist, so a
                        // later SAVE writes the expanded version.
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            this.saveListener(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, lastPlaylistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the id in the error
                    // broadcast is null.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, lastPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVE always writes whatever lastPlaylist holds at that moment, which may come
                // from an earlier load or expand.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        Audio480460_PlaylistManager.EXTRA_FILENAME);
                Playlist playlist = Audio480460_PlaylistManager.getLastPlaylist();
                this.saveListener(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Storing the playlist in lastPlaylist before sending means a receiver that reacts to this
     * broadcast can read it with getLastPlaylist.
     */
    private void broadcastLoaded(final String filename,
                                 final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio480460_PlaylistManager.lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            this.broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Only the id goes in the intent; receivers get the expanded playlist itself from
     * lastPlaylist.
     */
    private void broadcastExpanded(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio480460_PlaylistManager.lastPlaylist = expandedPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio480460_PlaylistManager.EXTRA_STATUS, this.status.name());
        intent.putExtra(Audio480460_PlaylistManager.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * IntentService runs onHandleIntent one intent at a time, so a cancel queued there would wait
     * until the current job ends. Handling it here on the main thread lets the running job see the
     * cancel while it is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // runs on the main thread, so the worker sees the flags while it is busy
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still active.
                this.stopSelf();
            }
        }
        // The cancel intent is still handed to super and queued, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
