package com.mivorio.dev770802.app863016;

/**
 * Forwards stream metadata and error text for one item to its activity.
 */
final class Audio438007$16
implements Callbacks.Listener
{

	final Audio438007 audio;
	final AudioItem item;

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		audio.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the text in lastBadHtml; every other code is ignored.
		if (i == -3 || i == -1)
		{
			audio.lastBadHtml = s;
		}
	}

	Audio438007$16(Audio438007 audio438007, AudioItem audioitem)
	{
		audio = audio438007;
		item = audioitem;
	}
}
