package com.mivorio.dev770802.app863016;

/**
 * Shows dialog 2 with only the item's title and description, and every other info field empty.
 * Unlike TrackInfoLoadedCallback, the scroll position is reset before the fields are set.
 */
final class ShowTrackInfoTask implements Runnable {
    final Audio438004 outer;
    final AudioItem item;

    ShowTrackInfoTask(Audio438004 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio438004.DIALOG_GETTING_TRACK_INFO);
        outer.metadataTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio438004.DIALOG_TRACK_INFO);
    }
}
