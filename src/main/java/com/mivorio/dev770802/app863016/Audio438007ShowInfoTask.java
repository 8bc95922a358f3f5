/*
 * Runnable that ends a track info request for one item without fetched metadata. It closes the
 * getting-track-info dialog and clears the pending request fields. It then fills title and
 * description from the item, blanks the other fields and shows the track info dialog.
 */
package com.mivorio.dev770802.app863016;

final class Audio438007ShowInfoTask
implements Runnable
{

	final Audio438007 audio;
	final AudioItem item;

	@Override
	public final void run()
	{
		audio.removeDialog(Audio438007.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Every field is set before showDialog, so anything the dialog reads from the activity
		// already reflects this item.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio438007.DIALOG_TRACK_INFO);
	}

	Audio438007ShowInfoTask(Audio438007 activity, AudioItem newItem)
	{
		audio = activity;
		item = newItem;
	}
}
