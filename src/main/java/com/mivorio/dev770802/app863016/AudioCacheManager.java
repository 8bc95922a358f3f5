/*
 * Declares the operations a bound client can call on the download cache, keyed per track, plus a
 * listener for each key's state change.
 */
package com.mivorio.dev770802.app863016;

import android.app.PendingIntent;

/** What a bound client may ask of the download cache; keys are the tracks' URLs. */
public interface AudioCacheManager {

    /**
     * Receives the key whose state changed and its new CacheItem.CacheState.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void requestLoad(String filename);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    void setFlag(String key, boolean value);

    void setStatus(String key, CacheItem.CacheState status);

    void selectFile(String filename);

    void setProgress(String key, int progress);

    String getCachePath(String key);
}
