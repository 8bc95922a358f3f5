package com.mivorio.dev770802.app863016;

import android.widget.Toast;

final class Audio438009ToastTask
implements Runnable
{

	final Audio438009 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The progress dialog closes before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio438009ToastTask(Audio438009 activity)
	{
		audio = activity;
	}
}
