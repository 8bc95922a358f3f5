/*
 * Checks the two metadata tasks and the track info dialog, driving each asynchronous task through
 * one helper that waits for its callback. Stream metadata comes from a local TestServer, asset
 * tags from metadata registered on the Robolectric retriever shadow, and the dialog is opened
 * through a playlist row's context menu.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Written by each task's callback; the string "none" marks that no answer has arrived yet, so
     * a null answer can still be told apart.
     */
    private Object result;

    private Object run(MetadataTask<?> task, Object param) throws Exception {
        // Reset before every run, so an answer left from an earlier run cannot end the wait below.
        result = "none";
        if (task instanceof AssetInfoTask) {
            ((AssetInfoTask) task).execute((AssetFileDescriptor) param);
        } else {
            ((StreamMetadataTask) task).execute((String) param);
        }
        // Polls until the callback has stored something, null included, then returns it.
        Services.waitFor(() -> !"none".equals(result));
        return result;
    }

    @Test
    public void readsAStreamStatusPageAndRefusesOtherAnswers() throws Exception {
        // The server answers only /7.html while the task is given /stream, so this parse succeeds
        // only if the task fetches /7.html on the stream's host. The comma list maps in order: 12
        // current listeners, 1 status, 40 peak, 100 max, 9 unique, 128 bitrate, then the title.
        try (TestServer server = new TestServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,100,9,128,Night Song</body></html>")) {
            StreamMetadata metadata = (StreamMetadata) run(new StreamMetadataTask(r -> result = r), server.url("/stream"));
            assertEquals(12, metadata.currentListeners);
            assertEquals(1, metadata.status);
            assertEquals(40, metadata.peakListeners);
            assertEquals(100, metadata.maxListeners);
            assertEquals(9, metadata.uniqueListeners);
            assertEquals(128, metadata.bitrate);
            assertEquals("Night Song", metadata.getSongTitle());
        }
        // A page without that comma list gives null instead of a partly filled result.
        try (TestServer server = new TestServer().serve("/7.html", "text/html", "<html><body>Welcome</body></html>")) {
            assertNull(run(new StreamMetadataTask(r -> result = r), server.url("/stream")));
        }
        // Closing the server frees its port, so the request is refused and the task must answer
        // null.
        TestServer closed = new TestServer();
        String refused = closed.url("/stream");
        closed.close();
        assertNull(run(new StreamMetadataTask(r -> result = r), refused));
    }

    @Test
    public void readsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio438004/tone_a.wav");
        // The shadow keys metadata by data source, so this descriptor, offset and length must
        // match what the task gives the retriever, or no tags would be found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Player");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AudioItem tags = (AudioItem) run(new AssetInfoTask(r -> result = r), fd);
        assertEquals("Tagged", tags.title);
        assertEquals("Player", tags.artist);
        // No album was registered, and the task reports the missing value as an empty string, not
        // null.
        assertEquals("", tags.album);
        assertEquals("1999", tags.year);
    }

    @Test
    public void theRowMenuShowsTheTrackInfoDialog() throws Exception {
        Services.start();
        Audio438009 activity = Robolectric.buildActivity(Audio438009.class, Services.launcher(Audio438009.class)).setup().get();
        activity.onContextItemSelected(Services.rowMenuItem(activity, 0, 6));
        // The dialog's contents appear asynchronously, so the test waits until the title view
        // exists in the latest dialog.
        Services.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
