/*
 * Runnable that ends a track info request for one item without fetched metadata. It removes dialog
 * 3 and clears the pending request fields. It then fills title and description from the item,
 * blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev770802.app863016;

final class Audio438009ShowInfoTask
implements Runnable
{

	final Audio438009 audio;
	final AudioItem item;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio438009ShowInfoTask(Audio438009 activity, AudioItem newItem)
	{
		audio = activity;
		item = newItem;
	}
}
