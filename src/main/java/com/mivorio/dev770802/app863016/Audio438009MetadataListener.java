/*
 * Hands a lookup's stream status to the Audio438009 screen with the item this listener was made
 * for, and records failing URLs there.
 */
package com.mivorio.dev770802.app863016;

final class Audio438009MetadataListener
implements Callbacks.Listener
{

	final Audio438009 audio;
	final AudioItem item;

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int error)
	{
		// Only -1 (not a status page) and -3 mark the URL in lastBadHtml; other errors are
		// dropped.
		if (error == -3 || error == -1)
		{
			audio.lastBadHtml = url;
		}
	}

	Audio438009MetadataListener(Audio438009 activity, AudioItem newItem)
	{
		audio = activity;
		item = newItem;
	}
}
