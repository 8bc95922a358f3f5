package com.mivorio.dev770802.app863016;

/**
 * Forwards stream metadata and stream errors for one item to the Audio438004 activity.
 */
final class TrackListener implements Callbacks.Listener {
    final Audio438004 outer;
    final AudioItem item;

    TrackListener(Audio438004 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the url in lastBadHtml. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
        }
    }
}
