/*
 * Tests Playlist without the manager. It covers building from the screen's resource arrays and
 * from explicit arrays whose m3u entries are fetched and expanded. It also covers moving through
 * tracks under each repeat mode and under shuffle, saving and reloading with PlaylistLoader, and
 * passing an AudioItem through a Parcel. tracks(n) builds an n-track local playlist with no
 * network access for the tests that need only navigation or storage.
 */
package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application context supplies the resource arrays and the private files
     * directory used by save and load.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * File names serve as both uris and titles, every description is null and every type is "0";
     * e.g. tracks(2) gives "t0.wav" and "t1.wav".
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "0";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Owner", "Owner/playlist_1");
        return builder.addTracks(files, files, new String[count], types).build();
    }

    @Test
    public void buildsFromTheScreensResourceArrays() {
        // The screen's arrays must count as expandable before a manager would be asked to expand
        // them.
        assertTrue(Playlist.isExpandable(context, R.array.Audio110183_track_types, R.array.Audio110183_track_files));
        // The context constructor leaves name, owner and shuffle mode to be set as fields before
        // fromResources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Audio110183/playlist_1";
        builder.ownerClassName = "com.NorveNia.Audio110183";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.fromResources(context, R.array.Audio110183_track_files,
                R.array.Audio110183_track_titles, R.array.Audio110183_track_descriptions,
                R.array.Audio110183_track_types).build();
        // The playlist entry is left for the manager to expand.
        assertEquals(3, playlist.size());
        // The playlist id comes from ownerClassName, and the folder from the name.
        assertEquals("com.NorveNia.Audio110183", playlist.id);
        assertEquals("Audio110183/playlist_1", playlist.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The first entry is a bundled asset, kept as a bare file name inside the folder rather
        // than a full URL.
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        assertEquals("morning_tone.wav", asset.uri);
        assertEquals("Morning Tone", asset.title);
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // Live streams are never cached, even though they are ordinary playlist items.
        assertFalse(playlist.getItem(2).isCacheable());
        // A new playlist has no current track until one is selected.
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(2, playlist.indexOf("http://radio.norvenia.example:8000/live"));
    }

    @Test
    public void navigationFollowsTheRepeatMode() {
        Playlist playlist = tracks(3);
        playlist.setCurrentIndex(2);
        // Under the builder's repeat mode, the end of the last track returns false and leaves the
        // index at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // Three steps back from index 2 stop at 0 instead of wrapping.
        playlist.previous();
        playlist.previous();
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK replays the same index when a track ends, but a MANUAL advance still moves on,
        // here from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: advancing from 2 goes to 0, and stepping back from 0 returns
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        // Shuffling from index 5 must start at the current track; the loop runs until advance
        // returns false, and a repeated index would fail add, so 8 distinct indexes mean each
        // track played exactly once.
        Playlist playlist = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }

    @Test
    public void expandsAnM3uPlaylistAndFailsOnAnHttpError() throws Exception {
        try (WebServer server = new WebServer()) {
            // Duration -1 marks the first entry as a live stream, and the relative
            // "tracks/owl.mp3" is expected to resolve against the playlist's URL to
            // "/tracks/owl.mp3".
            server.serve("/night.m3u", "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Night Radio\nhttp://radio.example/live\n#EXTINF:61,Owl\ntracks/owl.mp3\n");
            // Type "3" marks the second entry as a remote m3u; its two tracks replace it, so two
            // inputs give three items.
            Playlist playlist = new Playlist.PlaylistBuilder("Owner", "Owner/playlist_1").addTracks(
                    new String[] {"a.wav", server.url("/night.m3u")}, new String[] {"A", ""},
                    new String[] {"", "Night"}, new String[] {"0", "3"}).build();
            assertEquals(3, playlist.size());
            assertTrue(playlist.getItem(1).type.isLiveStream());
            // The title comes from the m3u's EXTINF line, not from the builder's empty title or
            // the "Night" description.
            assertEquals("Night Radio", playlist.getItem(1).title);
            assertEquals(server.url("/tracks/owl.mp3"), playlist.getItem(2).uri);
            assertTrue(playlist.getItem(2).isCacheable());

            // A 404 for the remote playlist makes build() return null instead of a partial
            // playlist.
            assertNull(new Playlist.PlaylistBuilder("Owner", "Owner/playlist_1").addTracks(
                    new String[] {server.url("/missing.m3u")}, new String[] {""}, new String[] {""},
                    new String[] {"3"}).build());
        }
    }

    @Test
    public void savesAndReloadsThePlaylist() throws Exception {
        Playlist playlist = tracks(3);
        playlist.getItem(1).artist = "Artist";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Taken before saving, so the saved timestamp can be checked to be no earlier.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Owner_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Owner_playlist.json");
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(context);
        // The reload must count as isSameAs but not matches, so the two checks compare different
        // things.
        assertTrue(loaded.isSameAs(playlist));
        assertFalse(loaded.matches(playlist));
        // Current index, repeat mode and item fields such as artist all survive the round trip.
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(1).isSameAs(playlist.getItem(1)));
        assertEquals("Artist", loaded.getItem(1).artist);
    }

    @Test
    public void aMissingOrBrokenFileLoadsNothing() throws Exception {
        // A missing file is reported by load throwing FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().load(context, "none_playlist.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
        // Truncated JSON does not throw: load marks itself failed and getPlaylist then returns
        // null.
        try (FileOutputStream out = context.openFileOutput("broken_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "broken_playlist.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = tracks(1).getItem(0);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class, so reading back needs a class loader that can find
        // AudioItem; setDataPosition(0) rewinds before the read.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertNotNull(copy);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Album", copy.album);
        // areSame must tell an item with content from the empty item.
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }
}
