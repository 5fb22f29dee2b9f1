/*
 * Tests the playlist manager service by calling onHandleIntent directly with action intents named
 * under PREFIX and extras named under EXTRA. Each test then checks the broadcasts collected by
 * Broadcasts, the manager's status and the shared static playlist. setUp resets Broadcasts before
 * it creates the service, so no earlier test's broadcasts leak in. The expansion tests place a
 * template playlist with setPlaylist before sending EXPAND. Network access goes through WebServer,
 * either as a proxy for the app's remote URLs or with no pages, so that every fetch gets a 404.
 */
package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A playlist manager's LOAD, SAVE and EXPAND, as a screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.NorveNia.Audio110183.PlaylistManager.";
    /**
     * Extras use the shared manager prefix, while actions and broadcasts use the screen-specific
     * PREFIX.
     */
    private static final String EXTRA = "com.NorveNia.PlaylistManager.extra.";
    private Audio110183_PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        Broadcasts.reset();
        // Built through create() so the service's onCreate runs before any intent is handled.
        manager = Robolectric.buildService(Audio110183_PlaylistManager.class).create().get();
        // The assertions read each collected entry as the broadcast action's last segment,
        // followed by ":value" when the broadcast carries the requested extra.
        broadcasts = new Broadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    /**
     * Template with AUTOMATIC expand mode, as a screen would hand it to the manager before asking
     * for expansion.
     */
    private static Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.NorveNia.Audio110183", "Audio110183/playlist_1");
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return builder.build();
    }

    /**
     * MAX_AGE_MILLISECS decides FRESH versus STALE by comparing it with the saved file's age.
     */
    private void load(String file, long maxAge) {
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandsFetchesAndSavesThenLoadsFreshOrStale() throws Exception {
        // As a proxy the local server answers the remote playlist URL named in the resource
        // arrays; the m3u's relative "/tracks/owl.wav" is expected to resolve against that URL's
        // host, giving the uri asserted below.
        try (WebServer server = new WebServer().asProxy()) {
            server.serve("/playlists/night.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:62,Owl\n/tracks/owl.wav\n");
            Audio110183_PlaylistManager.setPlaylist(template());
            manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio110183_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio110183_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio110183_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio110183_track_types)
                    .putExtra(EXTRA + "FILENAME", "Audio110183_playlist.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        }
        // Expansion comes first with the owner id, then the save, because SAVE_AFTER_EXPANDING was
        // set.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:com.NorveNia.Audio110183", "PLAYLIST_SAVED"),
                broadcasts.extras(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio110183_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio110183_PlaylistManager.getPlaylist();
        // Four items with the track fetched from the m3u last, at index 3.
        assertEquals(4, expanded.size());
        assertEquals("http://audio.norvenia.example/tracks/owl.wav", expanded.getItem(3).uri);

        // One day of max age on a file saved moments ago, so the load counts as FRESH and returns
        // the same content.
        load("Audio110183_playlist.json", 86400000L);
        assertEquals(PlaylistStatus.FRESH, Audio110183_PlaylistManager.getStatus(manager));
        assertTrue(Audio110183_PlaylistManager.getPlaylist().isSameAs(expanded));
        assertEquals(4, Audio110183_PlaylistManager.getPlaylist().size());

        // The 5 ms wait makes the saved file older than the 1 ms max age of the next load, so that
        // load reports STALE.
        Thread.sleep(5);
        load("Audio110183_playlist.json", 1L);
        load("Audio110183_none.json", 0L);
        // Writes garbage into the app's private files directory, so the following load finds the
        // file but cannot parse it.
        java.nio.file.Files.write(manager.getFileStreamPath("Audio110183_bad.json").toPath(), "not a playlist".getBytes());
        load("Audio110183_bad.json", 0L);
        // One STATUS per broadcast across the whole test, in order: expand, save, the fresh load,
        // then stale, missing and unreadable.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE",
                "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts.extras(EXTRA + "STATUS"));
    }

    /**
     * No pages are served and no proxy is set, so the fetch fails; without FILENAME or
     * SAVE_AFTER_EXPANDING nothing is saved either.
     */
    private void expand() {
        try (WebServer server = new WebServer().asProxy()) {
            manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio110183_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio110183_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio110183_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio110183_track_types));
        } catch (java.io.IOException e) {
            // Turns the server's construction IOException into a test failure, since the method
            // declares no checked exception.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aFailedExpansionKeepsThePlaylistAndReportsAnError() {
        Playlist template = template();
        Audio110183_PlaylistManager.setPlaylist(template);
        expand();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), broadcasts.extras(EXTRA + "STATUS"));
        // A failed expansion must leave the placed template in place rather than clear it or store
        // a partial result.
        assertEquals(template, Audio110183_PlaylistManager.getPlaylist());
    }

    @Test
    public void aCancelledExpansionReportsOnce() {
        Audio110183_PlaylistManager.setPlaylist(template());
        // The cancel arrives through onStartCommand, not onHandleIntent, before the expansion
        // begins; the later EXPAND must still see it and broadcast exactly one ERROR with
        // CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        expand();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts.extras(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio110183_PlaylistManager.getStatus(manager));
    }
}
