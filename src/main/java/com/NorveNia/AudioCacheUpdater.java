/*
 * Marks a downloaded track in a cache file and saves it, one request at a time on the
 * IntentService worker thread. It first asks AudioCacheService for a map already held for the file
 * name. If there is none, it builds a map from the file's stored JSON. It then updates the key's
 * entry, writes the map through AudioCacheSaver, and broadcasts SAVED or ERROR locally.
 */
package com.NorveNia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not the current one: marks the key
 * downloaded at its path and saves the file, then reports SAVED with the request's extras, or
 * ERROR. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground on every start, before the intent is queued, because
        // onHandleIntent runs later on the worker thread.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.NorveNia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.NorveNia.extra.KEY");
        // Stays ERROR for any other action or for a write that returns false.
        String result = "ERROR";
        if ("com.NorveNia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    // A missing file leaves the new map empty, while other read errors and bad
                    // JSON reach the catch below and reply ERROR.
                    try (InputStream in = openFileInput(fileName)) {
                        map.putJson(AudioCacheLoader.readAll(in));
                    } catch (FileNotFoundException e) {
                        // A new cache file starts empty.
                    }
                }
                map.setItemPath(key, intent.getStringExtra("com.NorveNia.extra.PATH"));
                map.setItemFlag(key, true);
                map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                if (AudioCacheSaver.write(this, fileName, map)) {
                    result = "SAVED";
                }
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The action becomes, for example, "com.NorveNia.AudioCacheUpdater.broadcast.SAVED".
        Intent reply = new Intent("com.NorveNia.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match the reply to its file name, key and
        // path.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
