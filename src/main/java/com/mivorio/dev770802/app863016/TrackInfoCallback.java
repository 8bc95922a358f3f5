package com.mivorio.dev770802.app863016;

/** Hears the tags of a track, null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
