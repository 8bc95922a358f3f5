/*
 * Robolectric tests of the Audio438007 screen covering how it builds its playlist, a second
 * opening and an asset row's track info. The first test opens the screen twice with the same
 * Services: the first opening expands the playlist and writes it to a file. The second opening
 * must only load that saved playlist, which a Broadcasts recorder checks by the manager's
 * broadcast actions. The second test reads the tags of a row through its context menu.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio438007Test {

    @Test
    public void expandsItsPlaylistThenLoadsTheSavedOneAndPlaysATappedRow() throws Exception {
        Services services = Services.start();
        ActivityController<Audio438007> controller =
                Robolectric.buildActivity(Audio438007.class, Services.launcher(Audio438007.class)).setup();
        // The assertions below depend on the started services having handled the screen's
        // requests.
        services.runStartedServices();
        Audio438007 activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // The expanded playlist is kept as a file in the app's files folder.
        assertTrue(activity.getFileStreamPath("Audio438007_playlist.json").exists());

        controller.pause().stop().destroy();
        // The recorder is made after the first screen is destroyed, so it holds only the second
        // opening's broadcasts.
        Broadcasts managed = new Broadcasts(Audio438007_PlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_EXPANDED");
        activity = Robolectric.buildActivity(Audio438007.class, Services.launcher(Audio438007.class)).setup().get();
        services.runStartedServices();
        // Only PLAYLIST_LOADED appears, so the second opening read the saved playlist without
        // expanding it again.
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), managed.actions());
        list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        services.runStartedServices();
        assertEquals("Tone C", services.audio.getNowPlayingText());
        assertEquals("Tone C", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void showsTheTagsOfAnAssetRow() throws Exception {
        Services services = Services.start();
        Audio438007 activity = Robolectric.buildActivity(Audio438007.class, Services.launcher(Audio438007.class)).setup().get();
        services.runStartedServices();
        // Selects the track-info entry of row 1's context menu through the test helper.
        activity.onContextItemSelected(Services.rowMenuItem(activity, 1, 6));
        // The tags are read off the main thread, so the test waits until the dialog's title view
        // exists.
        Services.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A 554 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
