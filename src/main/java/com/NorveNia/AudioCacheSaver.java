package com.NorveNia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under a cache file's name to that file of the app's private files,
 * and reports SAVED, or CANCELLED when no map is registered, or ERROR. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on each start, before the intent joins IntentService's queue, so the notification
        // is up before any write begins.
        startForeground(R.id.audio_cache_file_notification, fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The quiet notification the cache file services show while they run. */
    static Notification fileNotification(Context context) {
        // On Android 8 and later a notification is shown only if a channel with this id has been
        // created.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    static boolean write(Context context, String fileName, AudioCacheMap map) {
        // MODE_PRIVATE overwrites: the file is truncated when it is opened, before the JSON is
        // built.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // toJson holds the map's lock only while building the string. The bytes are written
            // after it is released.
            out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.NorveNia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // When no map is registered under the name, the result is CANCELLED and the file is not
        // opened.
        String result = map == null ? "CANCELLED" : write(this, fileName, map) ? "SAVED" : "ERROR";
        Intent reply = new Intent("com.NorveNia.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.NorveNia.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
