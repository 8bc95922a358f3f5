package com.mivorio.dev770802.app863016;

/** The cache's record of one track: its download state, its file and the play position kept for it. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STREAMING, PLAYING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** Set once the file is downloaded and may be played from the cache. */
    public boolean available;
    public String cachePath = "";
    /** The play position kept for the track, in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
