/*
 * Reads the listener's playback type from the default shared preferences, falling back to STREAM
 * when no value is stored.
 */
package com.mivorio.dev770802.app863016;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's playback settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlaybackType getPlaybackType(Context context) {
        // valueOf throws IllegalArgumentException when the stored name matches no PlaybackType
        // constant.
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}
