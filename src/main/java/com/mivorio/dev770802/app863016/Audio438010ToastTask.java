/*
 * Closes the track progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev770802.app863016;

import android.widget.Toast;

final class Audio438010ToastTask implements Runnable
{
    final Audio438010 owner;

    Audio438010ToastTask(final Audio438010 activity)
    {
        owner = activity;
    }

    /** {@inheritDoc} */
    @Override
    public final void run()
    {
        owner.removeDialog(Audio438010.DIALOG_TRACK_PROGRESS);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
