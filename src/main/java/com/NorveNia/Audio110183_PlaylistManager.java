/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts carrying the file name, playlist id or status.
 * Every step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so
 * the static query methods can read progress from any component. The latest loaded or expanded
 * playlist lives in a static field shared by the whole process. Expanding rebuilds that playlist
 * from string-array resources and may then save it. Cancel requests skip the queue in
 * onStartCommand and act on the running loader and builder through volatile fields.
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

public class Audio110183_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and the static accessors; it is replaced only after a successful
     * load or expand, or through setPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so once set, every later load or expand this instance handles is
     * treated as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last persisted status so broadcasts can include it without reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, kept so a cancel or onDestroy can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder builder = null;

    public Audio110183_PlaylistManager() {
        super("Audio110183_PlaylistManager");
    }

    /**
     * A zero max age turns off the staleness check in loadPlaylist; intents built without this
     * extra get a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.NorveNia.Audio110183.PlaylistManager.action.LOAD", null, context, Audio110183_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is missing, unreadable or stale, or when the
     * load was cancelled. Each failure except cancellation records its own status; a cancelled
     * load leaves the status at LOADING for the caller's cancel check.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if (currentLoader != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // E.g. now 10000, saved at 4000, max age 5000: the age of 6000 exceeds the
                    // limit, so the status becomes STALE and null is returned.
                    long age = currentTimeMillis - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller publishes the playlist in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                e2.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing is stored; a stored string that names no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.NorveNia.Audio110183.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.NorveNia.Audio110183.PlaylistManager.";
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Invalid input and write failures both end in ERROR_SAVING with an error broadcast; only a
     * completed write reaches SAVED and PLAYLIST_SAVED. The new loader replaces the field so that
     * cancel and onDestroy can see it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Must run before any broadcast that reads this.status, since the error and not-loaded
     * broadcasts copy it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.Audio110183.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.NorveNia.Audio110183.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus call right after setStatus already
                // sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.Audio110183.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.NorveNia.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.NorveNia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read preferences rather than the field, so they work without a reference to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; other active reads or writes are marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.NorveNia.Audio110183.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before validation, so a missing or empty file name still goes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Checked after loading because a cancel can arrive mid-load. A cancel seen on
                    // the service flag, the loader or the builder reports CANCELLED_LOADING
                    // instead of a result.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.NorveNia.Audio110183.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.NorveNia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                        // A null result without cancellation carries the status set while loading,
                        // e.g. STALE or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.NorveNia.Audio110183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra("com.NorveNia.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if ("com.NorveNia.Audio110183.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works from the current playlist; without one it fails with no id in
                // the broadcast.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.FILENAME");
                    // A missing file name passes this test, since only an empty string fails it;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A cancel before building ends the request after its one error broadcast.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source's id and name and copies its other
                            // metadata, so only the tracks come from the four resource arrays.
                            this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (this.builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder currentBuilder = this.builder;
                                currentBuilder.description = source.description;
                                currentBuilder.category = source.category;
                                currentBuilder.author = source.author;
                                currentBuilder.artworkUrl = source.artworkUrl;
                                playlist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during building is caught here, after build returns.
                    if (this.builder != null && this.builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified with the source playlist before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.NorveNia.Audio110183.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.NorveNia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        // The save runs on this same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.NorveNia.Audio110183.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.NorveNia.PlaylistManager.extra.FILENAME"));
            }
            // The CANCEL action is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a request
     * already running on the worker thread; other intents go straight to the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.NorveNia.Audio110183.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            // The CANCEL intent still goes to the superclass below; if onHandleIntent receives it,
            // no branch matches.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
