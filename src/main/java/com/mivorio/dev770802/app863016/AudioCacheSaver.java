/*
 * Saves a cache map to a private file in the app's files dir and reports how it went as a local
 * broadcast. onHandleIntent asks AudioCacheService for the map under the intent's file name, hands
 * it to write, and broadcasts SAVED, CANCELLED or ERROR with that same file name.
 * AudioCacheUpdater calls write and startForeground too, so both services save files and show
 * their notification the same way.
 */
package com.mivorio.dev770802.app863016;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the app's
 * files dir, and answers SAVED, CANCELLED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Every action and extra name starts with this prefix; AudioCacheUpdater reuses it, so the two
     * services' names share one namespace.
     */
    static final String P = "com.mivorio.dev770802.app863016.";
    static final String EXTRA_FILENAME = P + "extra.FILENAME";
    /**
     * This differs from AudioService's playback notification id, so this notification and the
     * playback one do not replace each other.
     */
    private static final int NOTIFICATION_ID = 438002;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /** Started with startForegroundService, a cache service shows the cache's notification at once. */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The result starts as ERROR, so it stays ERROR only when write throws.
        String result = "ERROR";
        if (map == null) {
            // No map under the name gives CANCELLED, and nothing is written, so the file keeps
            // what it held before.
            result = "CANCELLED";
        } else {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // The action is the prefix plus "AudioCacheSaver.broadcast." plus the result, for example
        // "...AudioCacheSaver.broadcast.SAVED". The file name tells a receiver which save
        // finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the whole file rather than appending to it. The try-with-resources
        // block closes the stream on success and on failure.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
