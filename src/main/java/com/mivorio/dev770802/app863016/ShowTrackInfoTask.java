package com.mivorio.dev770802.app863016;

/**
 * Shows dialog 2 with only the item's title and description, and every other info field empty.
 * Unlike TrackInfoLoadedCallback, aviateToPlayer runs before the fields are set.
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
        outer.removeDialog(3);
        outer.killMediaPlayer();
        outer.aviateToPlayer();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.cacheTrackInfo();
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
