package com.NorveNia;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by source URI, most recently used last. Past its capacity the least
 * recently used entry is dropped and its file deleted. Files live in one directory on external
 * storage.
 */
public class AudioCacheMap {

    /**
     * Called when trim evicts an entry that has a file. success is true when the file was deleted
     * and false when it still exists afterwards. Nothing is reported when the file was already
     * gone.
     */
    public interface EntryDeleteCallback {
        void onEntryDeleted(String key, String filePath, boolean success);
    }

    /** The shared empty map; a service replaces it before attaching callbacks. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EntryDeleteCallback deleteCallback;
    public AdHolder.StatusCallback statusCallback;
    private final int capacity;
    /**
     * Access order: every get or put moves the key to the end, so the first entry is the least
     * recently used. containsKey does not count as a use. Because get reorders the map, reads too
     * need the lock.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EntryDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets CacheItem.empty() without being added, so reading neither grows the
        // map nor evicts.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        return getItem(key).state;
    }

    public void setItemStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        // The callback is invoked after the lock is released.
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public void setItemStatusWithValue(String key, int value, CacheItem.CacheState status) {
        synchronized (this) {
            // The limit is written first. The status and its callback follow in setItemStatus, so
            // a listener already sees the new limit.
            entry(key).limit = value;
        }
        setItemStatus(key, status);
    }

    public synchronized void setItemLimit(String key, int limit) {
        entry(key).limit = limit;
    }

    public synchronized void setItemFlag(String key, boolean flag) {
        entry(key).cached = flag;
    }

    public synchronized boolean isItemCached(String key) {
        return getItem(key).cached;
    }

    /**
     * The full path of the key's file; the screens also pass a cached item's file name, which is
     * resolved in the cache directory.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // Absolute names are returned as stored. Relative ones are resolved against
        // getDirectory(). An entry with a null file name gives null.
        return name == null || new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    public synchronized void setItemPath(String key, String path) {
        entry(key).fileName = path;
    }

    /** A path for a new download of the key in the cache directory, named after its URI. */
    public String newItemPath(String key) {
        // For a key ending in "/song one.mp3" the name part is "song_one.mp3". A key ending in '/'
        // gives an empty name part. The hex hash and the milliseconds make two downloads of one
        // key unlikely to share a path.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-"
                + System.currentTimeMillis() + "-" + name).getPath();
    }

    /** Where a download of the key is written until it is complete. */
    public synchronized String getItemTempPath(String key) {
        String path = getItemPath(key);
        // Null when the key's entry has no file name.
        return path == null ? null : path + ".part";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.NorveNia/files/audio").getPath();
    }

    /** Absorbs the other map's entries; an entry this map already holds keeps its own values. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock, which is released first, so the two
            // locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    // Entries are shared, not copied: both maps then hold the same CacheItem
                    // objects.
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
        // trim runs outside this map's lock here and takes it for each eviction itself.
        trim();
    }

    /** The entries as the JSON a cache file holds. */
    public synchronized String toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // JSONObject.put with a null value removes the key, so an entry without a file has no
            // fileName field. putJson reads that back as null through optString.
            entries.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
                    .put("fileName", item.fileName).put("cached", item.cached).put("limit", item.limit));
        }
        return entries.toString();
    }

    /** Adds the entries of a cache file's JSON; an entry this map already holds keeps its own values. */
    public synchronized void putJson(String json) throws JSONException {
        JSONArray entries = new JSONArray(json);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            if (!items.containsKey(e.getString("key"))) {
                // Each new entry may trigger a trim, so a file with more entries than the capacity
                // keeps only the later ones. Each eviction can delete a file.
                CacheItem item = entry(e.getString("key"));
                item.state = CacheItem.CacheState.valueOf(e.getString("state"));
                item.fileName = e.optString("fileName", null);
                item.cached = e.getBoolean("cached");
                item.limit = e.getInt("limit");
            }
        }
    }

    /**
     * Returns the key's item, creating it at the end if missing. Callers hold the lock, and trim
     * re-enters it.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        // With capacity 0, as in EMPTY, a new item is evicted at once. The caller still gets it,
        // but the map does not keep it.
        if (items.size() > capacity) {
            trim();
        }
        return item;
    }

    /** Drops the least recently used entries past the capacity and deletes their files. */
    private void trim() {
        // Each pass takes the lock only to unlink the eldest entry. Deleting the file and calling
        // back happen outside that block, though callers through entry() already hold the lock.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
                Map.Entry<String, CacheItem> eldest = it.next();
                key = eldest.getKey();
                item = eldest.getValue();
                it.remove();
            }
            if (item.fileName != null) {
                boolean deleted = new File(item.fileName).delete();
                if (deleted && deleteCallback != null) {
                    deleteCallback.onEntryDeleted(key, item.fileName, true);
                } else if (deleteCallback != null && new File(item.fileName).exists()) {
                    deleteCallback.onEntryDeleted(key, item.fileName, false);
                }
            }
        }
    }
}
