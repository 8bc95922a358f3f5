package com.mivorio.dev770802.app863016;

/** The download cache's settings. */
public final class CachePrefs {
    private static volatile boolean cacheEnabled = true;
    private static volatile boolean autoDownloadEnabled = false;

    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Whether queued tracks are downloaded without being asked for one by one. */
    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
