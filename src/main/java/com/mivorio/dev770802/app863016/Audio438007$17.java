package com.mivorio.dev770802.app863016;

final class Audio438007$17
implements TrackInfoCallback
{

	final Audio438007 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// A null lookup result still opens the dialog, with artist, album and year set to empty
		// strings rather than null.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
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

	Audio438007$17(Audio438007 audio438007, AudioItem audioitem)
	{
		audio = audio438007;
		item = audioitem;
	}
}
