/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * step's status is stored in shared preferences, and results go out as local broadcasts.
 * onStartCommand catches cancel requests on the main thread before they are queued: it sets a flag
 * and cancels any active loader or builder. onHandleIntent then dispatches by action to
 * loadPlaylist, the expansion branch or savePlaylist. The current playlist lives in a static field
 * that a successful load or expansion sets and that expansion and saving read, while static
 * helpers let other components build a load intent and query the stored status.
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

public class Audio110184_PlaylistManager extends IntentService {

    /**
     * Status starts as UNKNOWN for each new instance; only the copy in preferences outlives the
     * service.
     */
    public Audio110184_PlaylistManager() {
        super("Audio110184_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Max age is 0 here, and loadPlaylist checks age only when maxAge > 0, so a load started by
     * this intent is never reported STALE; the one-day default applies only when the extra is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.NorveNia.Audio110184.PlaylistManager.action.LOAD", null,
                context, Audio110184_PlaylistManager.class);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
        return intent;
    }

    /**
     * Returns the last status written by saveStatus, or UNKNOWN when the key is absent; valueOf
     * throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(
                "com.NorveNia.Audio110184.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which lack the
     * Audio110184 segment.
     */
    public static String getPrefix() {
        return "com.NorveNia.Audio110184.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        // EXPANDING counts as loading, so isLoading is true whenever isExpanding is.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it is shared across service instances; broadcastLoaded and broadcastExpanded
     * write it on the worker thread.
     */
    static Playlist getCurrentPlaylist() {
        return m_playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        m_playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper dereferences this manager, so it must be set before any intent is
        // handled.
        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (isCommand(intent, "com.NorveNia.Audio110184.PlaylistManager.action.CANCEL")) {
            // Never reset, so every later load handled by this instance reports CANCELLED_LOADING
            // and every later expansion reports CANCELLED_EXPANDING.
            m_cancelled = true;
            if (m_loader != null) {
                m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (m_builder != null) {
                m_builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null intent matches no command.
     */
    static private boolean isCommand(Intent i, String name) {
        if (i != null) {
            String action = i.getAction();
            return name.equals(action);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so destroying the service does not cancel a write
        // started by SAVE or by save-after-expanding, both of which set SAVING.
        if (status != PlaylistStatus.SAVING
            && m_loader != null
            && (m_loader.isReading() || m_loader.isWriting()) ) {
            m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (m_builder != null && (m_builder.isPending() || m_builder.isRunning())) {
            m_builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.NorveNia.Audio110184.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.FILENAME");
            // The default is 1 × 24 × 3600 × 1000 = 86,400,000 ms, used only when the extra is
            // missing.
            long  maxAge    = intent.getLongExtra("com.NorveNia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    (long) 1 * 24 * 3600 * 1000 /* 1 day, milliseconds */ );
            // A missing or empty filename skips loading entirely; with a null filename the error
            // broadcast carries no filename extra.
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Report cancellation if the service or the loader or builder was cancelled.
                if (m_cancelled
                        || (m_loader != null && m_loader.isCancelled())
                        || (m_builder != null && m_builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null /* playlist id */);
                    return;
                }
                // A null result here means loadPlaylist already set NOT_FOUND, STALE or
                // ERROR_LOADING, which broadcastNotLoaded passes on.
                if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                }
                else {
                    broadcastNotLoaded(filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null /* playlist id */);
            }
            return;
        }
        if ("com.NorveNia.Audio110184.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist, so a successful LOAD or
            // setCurrentPlaylist must come first.
            Playlist  playlist = m_playlist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */, null /* playlist id */);
                return;
            }
            String playlistId = playlist.id;
            // Each resource id defaults to 0 when its extra is absent.
            int     filesId = intent.getIntExtra("com.NorveNia.PlaylistManager.extra.FILES_RES_ID", 0);
            int     titlesId = intent.getIntExtra("com.NorveNia.PlaylistManager.extra.TITLES_RES_ID", 0);
            int     descriptionsId =
                intent.getIntExtra("com.NorveNia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int     trackTypesId =
                intent.getIntExtra("com.NorveNia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.FILENAME");
            // A null filename passes the empty check, so with the flag set, savePlaylist later
            // rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding =
                !"".equals(filename) &&
                intent.getBooleanExtra("com.NorveNia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist loopPlaylist = null;
            if (m_cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, playlist.id /* playlist id */);
                return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in m_builder so the main thread can cancel it through onStartCommand or
                    // onDestroy while addTracks and build run.
                    m_builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (m_builder != null) {
                        String[] files = resources.getStringArray(filesId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] trackTypes = resources.getStringArray(trackTypesId);
                        Playlist.PlaylistBuilder builder = m_builder;
                        // The expanded playlist inherits the source's buffering and bitrate
                        // settings.
                        builder.minBuffer = playlist.minBuffer;
                        builder.maxInitialBuffering = playlist.maxInitialBuffering;
                        builder.minBuffering = playlist.minBuffering;
                        builder.maxBitrate = playlist.maxBitrate;
                        loopPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building because a cancel from the main thread can arrive during
            // expansion.
            if ((m_builder != null && m_builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null /* filename */, playlistId /* playlist id */);
                return;
            }
            if (loopPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is notified with the source playlist, while the broadcast and the
                // static field get the expanded one.
                AudioService.onPlaylistExpanded(playlist);
                broadcastExpanded(loopPlaylist, saveAfterExpanding, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null /* filename */, playlistId /* playlist id */);
            }
            return;
        }
        if ("com.NorveNia.Audio110184.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.NorveNia.PlaylistManager.extra.FILENAME");
            // Saves the static current playlist; savePlaylist sets the outcome status and sends
            // the broadcast.
            savePlaylist(m_playlist, filename);
            return;
        }
        if ("com.NorveNia.Audio110184.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing here; onStartCommand() takes care of it.
            return;
        }
    }

    /**
     * Stores the loader in m_loader so a cancel can reach it. Returns null after failure
     * (ERROR_LOADING), cancellation (status left as LOADING for the caller to replace), a stale
     * timestamp (STALE) or a missing file (NOT_FOUND); otherwise returns the playlist and sets
     * FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        m_loader = new Playlist.PlaylistLoader();
        if (m_loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                m_loader.load(this, filename);
                if (m_loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (m_loader.isCancelled() || m_loader.hasFailed())
                    return playlist;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds maxAge and the result is STALE; a timestamp in the future gives a
                // negative age, which is also stale.
                long age = now - m_loader.timestamp;
                if (maxAge > 0 &&
                   (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = m_loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates before any I/O; only IOException is caught, so other exceptions from save
     * propagate out of onHandleIntent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* playlist id */);
            return;
        }
        // When reached from broadcastExpanded the status was EXPANDED, so setting SAVING here also
        // keeps onDestroy from cancelling the write.
        setStatus(PlaylistStatus.SAVING);
        m_loader = new Playlist.PlaylistLoader(playlist);
        if (m_loader != null) {
            try {
                m_loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null /* playlist id */);
            }
        }
    }

    /**
     * The field feeds the broadcast STATUS extra and onDestroy, and the preference feeds
     * readStatus, so both are updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
            getSharedPreferences("com.NorveNia.Audio110184.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the write finishes.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting, so receivers calling getCurrentPlaylist see the new playlist.
        m_playlist = playlist;
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        m_broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra("com.NorveNia.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", filename);
        m_broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", filename);
        m_broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist expandedPlaylist,
                                   boolean saveAfterExpanding, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        m_playlist = expandedPlaylist;
        intent.putExtra("com.NorveNia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        m_broadcastManager.sendBroadcast(intent);

        // The save runs after the broadcast on the same worker thread, so SAVED or an error
        // broadcast follows EXPANDED.
        if (saveAfterExpanding) {
            // Actually save the expanded playlist.
            savePlaylist(expandedPlaylist, filename);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.NorveNia.Audio110184.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each failure path sets its status before calling here, so STATUS names the specific
        // error or cancellation.
        intent.putExtra("com.NorveNia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.NorveNia.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.NorveNia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        m_broadcastManager.sendBroadcast(intent);
    }

    private LocalBroadcastManager m_broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader m_loader;
    private volatile Playlist.PlaylistBuilder m_builder;
    private static   Playlist m_playlist;
    private volatile PlaylistStatus status;
    private volatile boolean m_cancelled;
}
