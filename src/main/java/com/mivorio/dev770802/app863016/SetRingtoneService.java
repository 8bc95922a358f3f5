/*
 * Turns one request into a system default sound and reports the outcome as an in-process
 * broadcast. onHandleIntent reads the track, its asset folder and the sound type from prefixed
 * extras, then hands them to setSound. setSound copies the track's bytes into the shared folder
 * for that type and registers the copy with the MediaStore. It then makes the copy the default
 * sound. On Android Q and later the MediaStore row is inserted first and the bytes are written
 * through it; on earlier versions the file is written into the public folder first and then
 * registered.
 */
package com.mivorio.dev770802.app863016;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under its folder, or a file) to the shared ringtones, notifications or
 * alarms folder through the MediaStore and makes it the default sound of that type; answers
 * RINGTONE_SET with the sound's URI, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and action is this prefix plus a short name, so senders and receivers must
     * build names from the same prefix.
     */
    private static final String P = "com.mivorio.dev770802.app863016.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes setSound throw NullPointerException at item.url, which the catch
        // below reports as ERROR.
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Without the extra the request is treated as a ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            Uri uri = setSound(item, folder, type);
            // uri is never null here, because setSound either throws or, on older versions, falls
            // back to a file URI.
            reply = new Intent(P + "RINGTONE_SET").putExtra(P + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // Any IOException or RuntimeException from the copy or the MediaStore ends in ERROR,
            // with the exception's message as the reason.
            reply = new Intent(P + "ERROR").putExtra(P + "ERROR_MESSAGE", e.getMessage());
        }
        // Both kinds of reply carry the requested type and the default category, so one receiver
        // can tell which sound the answer is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "RINGTONE_TYPE", type));
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM maps to the Alarms folder and TYPE_NOTIFICATION to Notifications; every other
        // value, including unknown ones, maps to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The name is what follows the last '/', e.g. "sounds/tone_a.wav" gives "tone_a.wav"; a
        // url with no slash is used whole, because lastIndexOf returns -1.
        String name = item.url.substring(item.url.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of these flags is true; any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        // An asset is opened as folder + "/" + url, e.g. "audio/tone_a.wav", or as the bare url
        // when the folder is null or empty; any other item's url is opened as a file path.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
                : new FileInputStream(item.url)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The MediaStore writes the shared folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the new entry in the shared folder chosen above.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // insert returns null when the MediaStore refuses the row, and that case is turned
                // into an IOException just below.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + name + " to the media store");
                }
                // The output stream is closed before the outer try closes the input, so the copy
                // is complete once this block ends.
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // An existing folder is used as it is; only a folder that is missing and cannot be
                // created fails the request.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                // FileOutputStream overwrites any earlier copy with the same name.
                File copy = new File(dir, name);
                try (OutputStream out = new FileOutputStream(copy)) {
                    copy(in, out);
                }
                // DATA is set only after the copy, so the registered row points at a file that is
                // already complete.
                values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
                if (uri == null) {
                    // If registration fails, a file URI is used instead, so the default sound is
                    // still set.
                    uri = Uri.fromFile(copy);
                }
            }
        }
        // This runs only after both streams are closed, so the sound is complete before it becomes
        // the default.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Moves the stream's bytes in 8 KB chunks until read returns -1; it closes neither stream,
     * because callers own them through try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
