/*
 * Callback that finishes a track info lookup for one item. It removes dialog 3 and clears the
 * pending request fields. It takes artist, album and year from the result, or blanks them when the
 * result is null. It then shows dialog 2 with the item's own title and description.
 */
package com.mivorio.dev770802.app863016;

final class Audio438009TrackInfoCallback
implements TrackInfoCallback
{

	final Audio438009 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only the item's title and description filled
		// in.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.trackInfoScrollY = 0;
		audio.showDialog(2);
	}

	Audio438009TrackInfoCallback(Audio438009 activity, AudioItem newItem)
	{
		audio = activity;
		item = newItem;
	}
}
