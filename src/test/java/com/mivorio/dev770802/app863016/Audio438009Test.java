/*
 * Robolectric test of the Audio438009 screen: a tapped row plays and keeps playing when the screen
 * is opened again. It then shows a live row's status page, served by a local TestServer, in the
 * track-info dialog.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio438009Test {

    @Test
    public void playsATappedRowAndShowsALiveStreamsStatus() throws Exception {
        Services services = Services.start();
        Audio438009 activity = Robolectric.buildActivity(Audio438009.class, Services.launcher(Audio438009.class)).setup().get();
        services.runStartedServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        services.runStartedServices();
        assertEquals("Tone B", services.audio.getNowPlayingText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Opening the screen again leaves the playing track alone.
        Robolectric.buildActivity(Audio438009.class, Services.launcher(Audio438009.class)).setup();
        services.runStartedServices();
        assertEquals("Tone B", services.audio.getNowPlayingText());

        // The page parses as 3 current listeners, status 1, peak 7, max 50, unique 2, bitrate 64
        // and song title "Evening".
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html><body>3,1,7,50,2,64,Evening</body></html>")) {
            ((PlaylistAdapter) list.getAdapter()).getItem(2).url = server.url("/stream");
            activity.onContextItemSelected(Services.rowMenuItem(activity, 2, 6));
            // The wait stays inside the try, so the server is still answering while the lookup
            // runs.
            Services.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Evening"));
        // Status 1 means the stream is on the air, which the dialog shows as "Online".
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online"));
    }
}
