/*
 * Robolectric test of the Audio438010 screen: the expanded playlist shows four rows and a tapped
 * row plays. A live row whose status page does not parse then opens the dialog with the row's own
 * title and no status section. The screen records that row's URL in lastBadHtml.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;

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
public class Audio438010Test {

    @Test
    public void expandsItsPlaylistPlaysATappedRowAndRemembersABadStatusPage() throws Exception {
        Services services = Services.start();
        Audio438010 activity = Robolectric.buildActivity(Audio438010.class, Services.launcher(Audio438010.class)).setup().get();
        services.runStartedServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        services.runStartedServices();
        assertEquals("Tone C", services.audio.getNowPlayingText());

        String stream;
        // "Welcome" has no commas, so splitting the body gives fewer than seven fields and
        // StreamMetadata.parse returns null.
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            stream = server.url("/stream");
            ((PlaylistAdapter) list.getAdapter()).getItem(3).url = stream;
            activity.onContextItemSelected(Services.rowMenuItem(activity, 3, 6));
            Services.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no status, the title is the row's own title with no song appended.
        assertEquals("Local radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The field holds the stream URL whose status page failed, not the page text.
        assertEquals(stream, activity.lastBadHtml);
    }
}
