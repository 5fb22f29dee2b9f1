/*
 * IntentService worker: each intent names a file in the app's private storage, whose bytes are
 * read whole and decoded as UTF-8. The JSON is merged by putJson into the map AudioCacheService
 * already holds under that name, or into a new map of its default capacity, which is then
 * registered. The outcome word becomes the suffix of a local broadcast action, which carries the
 * file name and the request's MERGE_AND_DELETE flag.
 */
package com.NorveNia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's private files into the map registered under its name (a new
 * one when none is), registers it, and reports LOADED, FILE_NOT_FOUND or ERROR to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.NorveNia.extra.FILENAME");
        String result;
        // The stream is closed on every path, and a missing file is reported before any map is
        // looked up or made.
        try (InputStream in = openFileInput(fileName)) {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // putJson keeps values an entry already holds, so entries already in a registered map
            // win over the file's. If it throws, a newly made map is never registered.
            map.putJson(readAll(in));
            AudioCacheService.registerCache(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        // For example, a missing file gives the action
        // com.NorveNia.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.NorveNia.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.NorveNia.extra.FILENAME", fileName);
        // The flag is only echoed, defaulting to false when absent; this service does nothing else
        // with it.
        reply.putExtra("com.NorveNia.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.NorveNia.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads until read returns -1 and decodes all bytes once at the end, so a multi-byte UTF-8
     * character split across two 8192-byte reads still decodes correctly. An empty file yields an
     * empty string.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
