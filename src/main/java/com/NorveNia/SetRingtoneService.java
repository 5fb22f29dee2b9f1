/*
 * Runs each request on the IntentService worker thread, one intent at a time. onHandleIntent reads
 * the track, its asset folder and the sound type, and calls setSound. setSound creates a media
 * store entry, then copies the audio into it, then makes it the default for that type. A missing
 * track, a live stream, a failed entry, or any IOException or RuntimeException ends in the ERROR
 * reply. Replies go through LocalBroadcastManager, so only receivers in this process get them.
 */
package com.NorveNia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the ringtone, notification or alarm sound: copies it (a bundled asset, or the
 * file at its URL) to the public folder for that type, adds it to the media store and sets it as
 * the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.NorveNia.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to the ringtone type. Any type other than notification or alarm is stored in
        // the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // Short-circuit: a null item or a live stream never reaches setSound.
            set = item != null && !item.type.isLiveStream() && setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT to match, because every category on an
        // intent has to appear in the filter.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String title = item.title != null && !item.title.isEmpty() ? item.title : "sound";
        // Any character other than a letter, digit, space, dot, underscore or hyphen becomes an
        // underscore. For example, "Rock & Roll!" with extension mp3 gives "Rock _ Roll_.mp3".
        String fileName = title.replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + extension;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri;
        OutputStream out;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store owns the public folders: it makes the file and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // If the insert returns null, there is no stream and setSound returns false.
            out = uri == null ? null : getContentResolver().openOutputStream(uri);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, fileName);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The public folder is created if it is missing. If that fails, uri stays null and
            // nothing is inserted.
            uri = dir.isDirectory() || dir.mkdirs()
                    ? getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values)
                    : null;
            out = uri == null ? null : new FileOutputStream(file);
        }
        if (out == null) {
            return false;
        }
        // Binding out as the first resource means it is closed even when opening the input throws.
        try (OutputStream target = out;
             InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                : HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy removes the media store entry so no partial file is left registered,
            // then rethrows so the reply is ERROR.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        // Reached only after the full copy, so the default never points at an incomplete file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
