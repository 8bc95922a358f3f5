/*
 * Records a finished download in a named cache file and saves that file. onHandleIntent takes the
 * file name, key and path from the intent's extras and uses the map AudioCacheService returns for
 * that name. If there is none, it reads the file through AudioCacheLoader, and a missing file
 * gives a new empty map. It sets the key's path, availability flag and DOWNLOADED state, writes
 * the map with AudioCacheSaver.write, and then always sends exactly one broadcast.
 */
package com.mivorio.dev770802.app863016;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a key as downloaded at a path in another cache file than the one in use, saves
 * that file, and answers SAVED (with the autoplay extras), or ERROR, with the key.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * The saver's prefix is shared, so these actions and extras fall in the same namespace as
     * AudioCacheSaver's.
     */
    private static final String P = AudioCacheSaver.P;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        // The reply starts as ERROR carrying the key. It becomes SAVED only after write returns,
        // so an IOException or JSONException at any step leaves it as ERROR.
        Intent reply = new Intent(P + "AudioCacheUpdater.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The path and flag are set before setStatus because setStatus notifies any status
            // listener. With a non-empty path, the listener already sees isCached as true.
            map.setCachePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            // The path and autoplay extras are copied only on success. AUTOPLAY defaults to false,
            // and the autoplay intent is passed on as it came, even when it is null.
            reply.setAction(P + "AudioCacheUpdater.broadcast.SAVED").putExtra(P + "extra.PATH", path)
                    .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false))
                    .putExtra(P + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
