package com.mivorio.dev770802.app863016;

/** Whether tracks are streamed or played from the download cache. */
public enum PlaybackType {
    STREAM, DOWNLOAD
}
