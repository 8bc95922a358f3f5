/*
 * Receives fetched track info for one item, closes the progress dialog, clears the owner's pending
 * task, and copies the title, description and any artist, album and year into the owner before
 * opening the track info dialog.
 */
package com.mivorio.dev770802.app863016;

final class Audio438010TrackInfoCallback implements TrackInfoCallback
{
    final Audio438010 owner;
    final AudioItem item;

    Audio438010TrackInfoCallback(final Audio438010 activity, final AudioItem newItem)
    {
        owner = activity;
        item = newItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(Audio438010.DIALOG_TRACK_PROGRESS);

        owner.currentTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year left blank as in the
        // task that skips the lookup.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;


        owner.showingTrackInfo = true;

        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio438010.DIALOG_TRACK_INFO);
    }
}
