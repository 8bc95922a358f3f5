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
        outer.removeDialog(Audio438004.DIALOG_GETTING_TRACK_INFO);
        outer.metadataTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // Null track info still shows the dialog, with artist, album and year empty.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The ready flag comes only after every info field is assigned.
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(Audio438004.DIALOG_TRACK_INFO);
    }
}
