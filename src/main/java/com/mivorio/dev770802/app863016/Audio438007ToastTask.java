/*
 * Runnable that closes the activity's getting-track-info progress dialog and then shows a long
 * toast saying the track info could not be got.
 */
package com.mivorio.dev770802.app863016;

import android.widget.Toast;

final class Audio438007ToastTask
implements Runnable
{

	final Audio438007 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(Audio438007.DIALOG_GETTING_TRACK_INFO);
		// The progress dialog closes before the message shows.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio438007ToastTask(Audio438007 activity)
	{
		audio = activity;
	}
}
