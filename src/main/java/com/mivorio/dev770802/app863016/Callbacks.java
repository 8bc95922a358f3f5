package com.mivorio.dev770802.app863016;

/** Listeners of the track-info lookups. */
public final class Callbacks {
    private Callbacks() {
    }

    /** Hears a live stream's status, or an error: the URL with -1 when the page is not a status page. */
    public interface Listener {
        void onMetadata(StreamMetadata metadata);

        void onError(String text, int code);
    }
}
