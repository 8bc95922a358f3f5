/*
 * Callback that finishes a track info lookup for one item. It closes the getting-track-info dialog
 * and clears the pending request fields. It takes artist, album and year from the result, or
 * blanks them when the result is null. It then shows the track info dialog with the item's own
 * title and description.
 */
package com.mivorio.dev770802.app863016;

final class Audio438007TrackInfoCallback
implements TrackInfoCallback
{

	final Audio438007 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(Audio438007.DIALOG_GETTING_TRACK_INFO);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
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
		audio.showDialog(Audio438007.DIALOG_TRACK_INFO);
	}

	Audio438007TrackInfoCallback(Audio438007 activity, AudioItem newItem)
	{
		audio = activity;
		item = newItem;
	}
}
