/*
 * Shows the track info dialog built only from the item's own title and description, after closing
 * the progress dialog and clearing the owner's pending task. Artist, album, year and shoutcast are
 * blanked and the scroll position reset, so nothing from an earlier track remains.
 */
package com.mivorio.dev770802.app863016;

final class Audio438010ShowInfoTask implements Runnable
{
    final Audio438010 owner;
    final AudioItem item;

    Audio438010ShowInfoTask(final Audio438010 activity, final AudioItem newItem)
    {
        owner = activity;
        item = newItem;
    }

    /** {@inheritDoc} */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio438010.DIALOG_TRACK_PROGRESS);

        owner.currentTask = null;
        owner.pendingTrackInfoItem = null;

        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;


        // Set before showDialog so the owner already counts the dialog as showing when it is
        // created.
        owner.showingTrackInfo = true;

        owner.showDialog(Audio438010.DIALOG_TRACK_INFO);
    }
}
