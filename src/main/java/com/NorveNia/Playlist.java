package com.NorveNia;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's tracks with the current track, the shuffle and repeat modes and the play order.
 * {@link #id} is the owner screen's class name; {@link #name} ("AudioNNN/playlist_K") is also the
 * asset folder its bundled tracks live in.
 */
public class Playlist extends PlaylistDetails {

    /**
     * SHUFFLE follows playOrder; SEQUENTIAL ignores it and uses track indexes directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: a user's skip, or the end of the track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    /**
     * The folder starts equal to the name; fromJson may later set it apart.
     */
    public String folder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Held as given, not copied; the builder hands in a fresh list.
     */
    final List<AudioItem> tracks;
    /** Track indexes in shuffled play order; followed while the shuffle mode is on. */
    final List<Integer> playOrder = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps it -1 or a valid index.
     */
    int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.tracks = tracks;
        // Starts as the identity order 0..size-1, so shuffle mode plays in list order until
        // shuffle() is called.
        for (int i = 0; i < tracks.size(); i++) {
            playOrder.add(i);
        }
    }

    /** Whether the track_types array names a playlist whose tracks must be fetched. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Only the indexes both arrays have are checked, and a playlist entry with an empty file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromCode(types[i]) == AudioItem.Type.PLAYLIST && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen compares its list with the service's; playlists share no state to reset. */
    public static void resetCurrentPlaylist() {
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** The current track's index, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first matching track wins when several match.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the track with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the track at the index, which is its cache key, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The same playlist: same owner, even when reloaded or expanded. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same list object. */
    public boolean matches(Object other) {
        return this == other;
    }

    private int orderPosition() {
        // With no current track both branches give -1, so advance starts at position 0.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.indexOf(currentIndex) : currentIndex;
    }

    private int atPosition(int position) {
        // Relies on playOrder holding exactly one entry per track; a shorter order throws here.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
    }

    /**
     * Moves to the next track in play order. At the end of a track the repeat-one mode keeps the
     * track; past the last track the list wraps unless repeat is off, which leaves the index and
     * returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Repeat-one holds the track only when it ended; a manual skip still moves on. With no
        // current track it falls through to start the list.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = orderPosition() + 1;
        // For example, with 3 tracks at position 2 the next position is 3. Repeat off stops there,
        // while repeat-one and repeat-all wrap to 0.
        if (position >= tracks.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = atPosition(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps only when repeating all. */
    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            // At the first position, or with no current track, anything but repeat-all lands on
            // the first track in play order.
            position = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
        currentIndex = atPosition(position);
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        Collections.shuffle(playOrder);
        // With no current track the order stays fully random.
        if (currentIndex != -1) {
            // Integer.valueOf removes the value; remove(int) would remove whatever sits at that
            // position.
            playOrder.remove(Integer.valueOf(currentIndex));
            playOrder.add(0, currentIndex);
        }
    }

    /** Builds a playlist from the resource arrays, or by expanding a screen's playlist entries. */
    public static class PlaylistBuilder extends PlaylistDetails {
        /** The "AudioNNN/playlist_K" key, which is also the asset folder. */
        public String name;
        /** The owner screen's class name, which becomes the playlist id. */
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The list being expanded, its play order and current index: the new list keeps its place. */
        public List<AudioItem> tracks;
        public List<Integer> playOrder;
        public int currentIndex = -1;
        /**
         * Collected tracks; build copies them into the new playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() and the is* checks may run on another thread than addTracks.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        /**
         * Leaves name and ownerClassName null; callers set them before build.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel arrays; playlist entries are left out. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // The files array sets the count; missing titles, descriptions or types read as "".
            for (int i = 0; i < files.length; i++) {
                AudioItem.Type type = AudioItem.Type.fromCode(at(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
                }
            }
            return this;
        }

        /**
         * Adds the tracks, fetching each playlist entry's M3U list over the network and adding
         * its tracks in its place. Blocks; a failed fetch makes {@link #build()} return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once this starts the builder is no longer pending, even if it fails or is cancelled.
            pending = false;
            running = true;
            try {
                // Cancellation is checked between entries; a fetch in progress is stopped by
                // cancel() disconnecting it.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromCode(at(trackTypes, i));
                    if (type == AudioItem.Type.PLAYLIST) {
                        fetch(files[i], at(descriptions, i));
                    } else {
                        items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
                    }
                }
            } catch (IOException e) {
                // Tracks added before the failure stay in items, but build returns null.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private void fetch(String url, String description) throws IOException {
            // Kept in a field so cancel() can disconnect it from another thread.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status but 200 fails the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                // A cancel mid-list returns normally with a partial list; build still returns null
                // because cancelled is set.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:seconds,title": a length of -1 marks a live stream.
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:". "#EXTINF:-1,News" gives live and the
                        // title "News". "#EXTINF:120" gives not live and no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Relative lines resolve against the list's own URL: "b.mp3" in
                        // ".../dir/list.m3u" becomes ".../dir/b.mp3".
                        String uri = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE, uri,
                                title != null ? title : uri.substring(uri.lastIndexOf('/') + 1), description));
                        // An #EXTINF line applies only to the next uri line.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private static String at(String[] values, int index) {
            // A null array or a missing entry reads as "", never null.
            return values != null && index < values.length ? values[index] : "";
        }

        /** The playlist, or null when cancelled or an expansion failed. */
        public Playlist build() {
            // Build also ends the pending state, so a list built straight from resources is not
            // pending.
            pending = false;
            if (cancelled || failed) {
                return null;
            }
            // Copied, so later additions to the builder do not reach the playlist.
            Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<>(items));
            copyDetailsTo(playlist);
            // The old current track is looked up in the new list; if it is not found the new list
            // has no current track.
            if (tracks != null && currentIndex >= 0 && currentIndex < tracks.size()) {
                playlist.setCurrentIndex(playlist.indexOf(tracks.get(currentIndex)));
            }
            // The old order is kept only when its length matches the new list; otherwise the
            // identity order stays.
            if (playOrder != null && playOrder.size() == items.size()) {
                playlist.playOrder.clear();
                playlist.playOrder.addAll(playOrder);
            }
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops a running expansion; may be called from another thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            // The field still holds the last connection after a fetch ends, so it is only
            // disconnected while a run is in progress.
            if (current != null && running) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /** Reads and writes a playlist as JSON in a file of the app's private files directory. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a running read. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist file was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; blocks until done. Throws FileNotFoundException when there is none; a
         * file that is not a playlist leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.READING;
            String text;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the read between buffers.
                for (int n; (n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                // The text is decoded only after every byte is in, so a multi-byte character split
                // across buffers stays intact.
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                // A cancel that made the read fail stays CANCELLED rather than FAILED.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw e;
            }
            // A cancelled read leaves timestamp and playlist as they were.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
            }
        }

        /** The playlist read by load, or null. */
        public Playlist getPlaylist(Context context) {
            return state == LoaderState.DONE ? playlist : null;
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } finally {
                // Reached still WRITING only when the open or the write threw, so the loader is
                // left FAILED before the exception goes on.
                if (state == LoaderState.WRITING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // org.json drops a key whose value is null, so null fields are simply absent and
            // fromJson reads them back as null.
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("name", playlist.name).put("folder", playlist.folder)
                    .put("expandMode", playlist.expandMode == null ? null : playlist.expandMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("playOrder", new JSONArray(playlist.playOrder))
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // The type is stored by constant name; a renamed constant makes old files fail to
                // load.
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                        track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
            playlist.folder = json.optString("folder", null);
            String expandMode = json.optString("expandMode", null);
            playlist.expandMode = expandMode == null ? null : ExpandMode.valueOf(expandMode);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray order = json.getJSONArray("playOrder");
            // A saved order whose length differs from the tracks is ignored, leaving the identity
            // order.
            if (order.length() == items.size()) {
                for (int i = 0; i < order.length(); i++) {
                    playlist.playOrder.set(i, order.getInt(i));
                }
            }
            // Set last and range-checked, so a stale index becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
