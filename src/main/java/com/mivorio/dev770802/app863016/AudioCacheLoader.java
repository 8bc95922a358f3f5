/*
 * Runs each request on the IntentService worker: reads the named file from the app's files dir,
 * parses it as JSON into an AudioCacheMap and registers it with AudioCacheService under that name.
 * It then sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR, carrying
 * the filename and the request's MERGE_AND_DELETE flag unchanged, so a receiver can tell which
 * request the answer belongs to.
 */
package com.mivorio.dev770802.app863016;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file of the app's files dir into a map, registers it with AudioCacheService under
 * the file's name and answers LOADED, FILE_NOT_FOUND or ERROR, with MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Read from the request and copied to the answer; missing means false.
     */
    private static final String EXTRA_MERGE_AND_DELETE = AudioCacheSaver.P + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Starts as ERROR, so an IOException or JSONException ends there after its stack trace is
        // printed.
        String result = "ERROR";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // The action is the prefix, "AudioCacheLoader.broadcast." and the result, for example
        // ending in "AudioCacheLoader.broadcast.LOADED", with CATEGORY_DEFAULT added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(AudioCacheSaver.P + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (FileInputStream in = context.openFileInput(filename)) {
            // Sizes the buffer from the file channel, then loops until the buffer is full, because
            // a single read may return fewer bytes.
            byte[] bytes = new byte[(int) in.getChannel().size()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            // The whole file is decoded as UTF-8 and parsed as one JSON object.
            return AudioCacheMap.fromJson(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        }
    }
}
