/*
 * Hands a lookup's stream status to the Audio438007 screen with the item this listener was made
 * for, and records failing URLs there.
 */
package com.mivorio.dev770802.app863016;

final class Audio438007MetadataListener
implements Callbacks.Listener
{

	final Audio438007 audio;
	final AudioItem item;

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Code -1 means the page was not a status page; any other code leaves lastBadHtml as it
		// was.
		if (error == -3 || error == -1)
		{
			audio.lastBadHtml = url;
		}
	}

	Audio438007MetadataListener(Audio438007 activity, AudioItem newItem)
	{
		audio = activity;
		item = newItem;
	}
}
