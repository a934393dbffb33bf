package com.mivorio.dev603083.app925372;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound. From its intent (extras
 * AUDIO_ITEM, AUDIO_FOLDER: the playlist's asset folder, RINGTONE_TYPE: a RingtoneManager type)
 * it copies the asset, file or remote file to the public folder of that type, enters the copy
 * in the media store and sets it as the default; then it sends the local broadcast RINGTONE_SET,
 * or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.mivorio.dev603083.app925372.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * IntentService runs this on a worker thread, one intent at a time, so the copy may do network
     * and file work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // The order is copy, then register, then set the default: the media store entry needs
            // the file, and the default needs its content uri.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(item, copy(item, folder, type), type));
        } catch (IOException | SecurityException e) {
            // Only IO and permission failures send ERROR; otherwise RINGTONE_SET goes out.
            result.setAction(PREFIX + "ERROR");
        }
        // Receivers' filters must list CATEGORY_DEFAULT, since a filter matches only when it holds
        // every category of the intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the public folder of the sound type. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder.
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
        dir.mkdirs();
        // Named after the last path segment of the url, so "sounds/bell.mp3" gives "bell.mp3". An
        // existing file of that name is overwritten.
        File file = new File(dir, item.url.substring(item.url.lastIndexOf('/') + 1));
        InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                : item.hasUrl() ? new URL(item.url).openStream() : new FileInputStream(item.url);
        // Taking in as a resource closes it even when the output file cannot be opened.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Enters the file in the media store as a sound of the type, in place of an older entry. */
    private Uri register(AudioItem item, File file, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName goes by the file extension and may give null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An older row for the same path is deleted first, so the media store keeps one entry per
        // file.
        try (Cursor older = resolver.query(table, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()}, null)) {
            if (older != null && older.moveToFirst()) {
                resolver.delete(ContentUris.withAppendedId(table, older.getLong(0)), null, null);
            }
        }
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store refused " + file);
        }
        return uri;
    }
}
