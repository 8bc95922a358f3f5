/*
 * Robolectric tests of the Audio438012 screen covering playlist display, playback of a tapped row,
 * the track-info dialog for live and asset rows, that dialog across recreation, and a failed
 * status lookup. open builds fresh Services and the activity and runs the started services before
 * each test. trackInfo opens a row's track-info entry and waits for the dialog, which is filled
 * off the main thread.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio438012Test {
    private Services services;
    private ActivityController<Audio438012> controller;
    private Audio438012 activity;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        services = Services.start();
        controller = Robolectric.buildActivity(Audio438012.class, Services.launcher(Audio438012.class)).setup();
        activity = controller.get();
        services.runStartedServices();
        list = activity.findViewById(R.id.recycler);
    }

    /**
     * Returns the latest dialog once its title view exists, since the lookup finishes off the main
     * thread.
     */
    private Dialog trackInfo(int row) throws InterruptedException {
        activity.onContextItemSelected(Services.rowMenuItem(activity, row, 6));
        Services.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsPlaylistFromItsManagerAndPlaysATappedRow() throws Exception {
        assertEquals("Audio 438012", activity.getTitle().toString());
        assertEquals(4, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        services.runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
        assertEquals("Tone B", services.audio.getNowPlayingText());
    }

    @Test
    public void showsTrackInfoOfALiveRowAndOfAnAssetRow() throws Exception {
        // The page parses as bitrate 96 and song title "Late Show", the two values the dialog is
        // checked for.
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html><body>5,1,9,80,4,96,Late Show</body></html>")) {
            ((PlaylistAdapter) list.getAdapter()).getItem(3).url = server.url("/stream");
            Dialog dialog = trackInfo(3);
            // The dialog joins the row title and the song title with a blank line between them.
            assertEquals("Local radio\n\nLate Show", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Bitrate: 96 kbps"));
        }
        // Removing dialog 2 drops the one just built, so the next trackInfo builds a fresh dialog
        // for row 0.
        activity.removeDialog(2);
        Dialog dialog = trackInfo(0);
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // An asset row has no stream status, so the status heading is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aRotationKeepsTheTrackInfoDialog() throws Exception {
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html><body>5,1,9,80,4,96,Late Show</body></html>")) {
            ((PlaylistAdapter) list.getAdapter()).getItem(3).url = server.url("/stream");
            trackInfo(3);
        }
        Bundle state = new Bundle();
        // State is saved while the dialog is showing, then the activity is destroyed.
        controller.saveInstanceState(state).pause().stop().destroy();
        Audio438012 restored = Robolectric.buildActivity(Audio438012.class, Services.launcher(Audio438012.class)).setup(state).get();
        restored.showDialog(2); // the framework shows its saved dialogs again; Robolectric's showDialog saves none
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The server closed when the try ended, so this content can only come from the saved
        // state.
        assertEquals("Local radio\n\nLate Show", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("Bitrate: 96 kbps"));
    }

    @Test
    public void aFailingLookupShowsItsToast() throws Exception {
        // The URL is taken while the server is open and then the server is closed, so the later
        // lookup has nothing to connect to.
        TestServer closed = new TestServer();
        ((PlaylistAdapter) list.getAdapter()).getItem(3).url = closed.url("/stream");
        closed.close();
        activity.onContextItemSelected(Services.rowMenuItem(activity, 3, 6));
        // A failed lookup shows a toast instead of a dialog, so the test waits for the toast.
        Services.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A connection failure is recorded in lastBadHtml like an unparseable page.
        assertEquals(closed.url("/stream"), activity.lastBadHtml);
    }
}
