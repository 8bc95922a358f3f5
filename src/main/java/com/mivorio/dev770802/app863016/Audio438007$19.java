package com.mivorio.dev770802.app863016;

import android.widget.Toast;

final class Audio438007$19
implements Runnable
{

	final Audio438007 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// 0x1 is Toast.LENGTH_LONG; the progress dialog closes before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 0x1).show();
	}

	Audio438007$19(Audio438007 audio438007)
	{
		audio = audio438007;
	}
}
