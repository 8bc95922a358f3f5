package com.mivorio.dev770802.app863016;

/**
 * Fills the activity's info fields from the loaded track info, marks them ready, and then shows
 * dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio438004 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio438004 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.killMediaPlayer();
        outer.infoTitle = item.title;
        // Null track info still shows the dialog, with artist, album and genre empty.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // cacheTrackInfo and the ready flag come only after every info field is assigned.
        outer.cacheTrackInfo();
        outer.trackInfoReady = true;
        outer.aviateToPlayer();
        outer.showDialog(2);
    }
}
