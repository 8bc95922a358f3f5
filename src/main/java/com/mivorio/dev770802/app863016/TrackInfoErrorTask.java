/*
 * Runnable that closes the getting-track-info dialog on the activity and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev770802.app863016;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio438004 outer;

    TrackInfoErrorTask(Audio438004 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio438004.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
