/*
 * Tests the per-screen PlaylistManager IntentService subclasses by calling onHandleIntent directly
 * on the test thread. Results are read from the managers' static current or loaded playlist and
 * from the local broadcasts they send. Each manager has its own action prefix, and its broadcasts
 * are recorded under that prefix plus "broadcast.", but all of them share the extra prefix X. The
 * last test checks Playlist.advance and previous under each repeat and shuffle mode.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String X = "com.mivorio.dev770802.app863016.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the four resource ids by name, for example Audio438004_track_titles; getIdentifier
     * returns 0 for a name that does not exist.
     */
    private static Playlist playlistOf(String screen) {
        Application app = RuntimeEnvironment.getApplication();
        int[] ids = new int[4];
        String[] kinds = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            ids[i] = app.getResources().getIdentifier(screen + "_track_" + kinds[i], "array", app.getPackageName());
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app, ids[0], ids[1], ids[2], ids[3]);
        // This path is the value the load test reads back as PLAYLIST_ID.
        expander.path = screen + "/playlist";
        return expander.build();
    }

    private Intent action(String screen, String action) {
        // An action name is built from the package, the screen name, ".PlaylistManager.action."
        // and the verb, so each screen's manager answers only its own actions.
        return new Intent("com.mivorio.dev770802.app863016." + screen + ".PlaylistManager.action." + action);
    }

    @Test
    public void loadsAFreshFileAndRefusesAStaleOrMissingOne() throws Exception {
        // Writes a three-track playlist to the app's private file storage so the manager has a
        // fresh file to load.
        new Playlist.PlaylistLoader(playlistOf("Audio438004")).save(app, "saved.json");
        Broadcasts broadcasts = new Broadcasts(Audio438004_PlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED");
        Audio438004_PlaylistManager manager = Robolectric.buildIntentService(Audio438004_PlaylistManager.class).create().get();

        // A maximum age of 86400000 ms (one day) makes the just-written file count as fresh.
        manager.onHandleIntent(action("Audio438004", "LOAD").putExtra(X + "FILENAME", "saved.json").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        // The regex strips everything up to the last dot, which leaves the bare action name.
        assertEquals("PLAYLIST_LOADED", broadcasts.last().getAction().replaceAll(".*\\.", ""));
        assertEquals("Audio438004/playlist", broadcasts.last().getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("Tone B", Audio438004_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        // Sleeping 5 ms makes the file older than the 1 ms maximum age used next, so the load is
        // refused with STALE.
        Thread.sleep(5);
        manager.onHandleIntent(action("Audio438004", "LOAD").putExtra(X + "FILENAME", "saved.json").putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.last().getStringExtra(X + "STATUS"));

        // When the file does not exist, the status is NOT_FOUND; no maximum age is given.
        manager.onHandleIntent(action("Audio438004", "LOAD").putExtra(X + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(X + "STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), broadcasts.actions());
    }

    @Test
    public void anUnreadableFileIsALoadingError() throws Exception {
        // Mode 0 is MODE_PRIVATE. The file holds text that cannot be parsed as a playlist.
        try (java.io.FileOutputStream out = app.openFileOutput("unreadable.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        Broadcasts broadcasts = new Broadcasts(Audio438010_PlaylistManager.getActionPrefix() + "broadcast.", "PLAYLIST_NOT_LOADED");
        Robolectric.buildIntentService(Audio438010_PlaylistManager.class).create().get()
                .onHandleIntent(action("Audio438010", "LOAD").putExtra(X + "FILENAME", "unreadable.json"));
        assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(X + "STATUS"));

        // A new recorder is needed because this manager broadcasts under its own prefix.
        broadcasts = new Broadcasts(Audio438012_PlaylistManager.getActionPrefix() + "broadcast.", "PLAYLIST_NOT_LOADED");
        Robolectric.buildIntentService(Audio438012_PlaylistManager.class).create().get()
                .onHandleIntent(action("Audio438012", "LOAD").putExtra(X + "FILENAME", "unreadable.json"));
        assertEquals("ERROR_LOADING", broadcasts.last().getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandsAPlaylistFileAndSavesTheResult() throws Exception {
        // The seed has only a path and no tracks; the EXPAND action fills it from the four
        // resource arrays.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.path = "Audio438007/playlist";
        Audio438007_PlaylistManager.setCurrentPlaylist(seed.build());
        Broadcasts broadcasts = new Broadcasts(Audio438007_PlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Robolectric.buildIntentService(Audio438007_PlaylistManager.class).create().get().onHandleIntent(
                action("Audio438007", "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio438007_track_files)
                        .putExtra(X + "TITLES_RES_ID", R.array.Audio438007_track_titles)
                        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio438007_track_descriptions)
                        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio438007_track_types)
                        .putExtra(X + "FILENAME", "expanded.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());

        Playlist expanded = Audio438007_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Tone C", expanded.getItem(2).title);
        assertEquals(AudioItem.Source.STREAM, expanded.getItem(3).source);
        // The seed never set className, yet the expanded playlist is expected to name the screen's
        // class.
        assertEquals("com.mivorio.dev770802.app863016.Audio438007", expanded.className);
        // The no-argument loader reads the saved file back, and the comparison checks the playlist
        // and then each item with matches.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        Playlist read = loader.createPlaylist(app);
        assertTrue(read.matches(expanded));
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(read.getItem(i).matches(expanded.getItem(i)));
        }
    }

    @Test
    public void savesTheCurrentPlaylist() {
        Audio438009_PlaylistManager.setCurrentPlaylist(playlistOf("Audio438009"));
        Broadcasts broadcasts = new Broadcasts(Audio438009_PlaylistManager.getActionPrefix() + "broadcast.", "PLAYLIST_SAVED");
        Robolectric.buildIntentService(Audio438009_PlaylistManager.class).create().get()
                .onHandleIntent(action("Audio438009", "SAVE").putExtra(X + "FILENAME", "Audio438009_playlist.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts.actions());
        // A non-empty file shows that the save actually wrote data.
        assertTrue(app.getFileStreamPath("Audio438009_playlist.json").length() > 0);
    }

    @Test
    public void cancelStopsTheExpansion() {
        // Expansion in this test works on the loaded playlist, not the current one.
        Audio438010_PlaylistManager.setLoadedPlaylist(playlistOf("Audio438010"));
        Broadcasts broadcasts = new Broadcasts(Audio438010_PlaylistManager.getActionPrefix() + "broadcast.", "ERROR", "PLAYLIST_EXPANDED");
        Audio438010_PlaylistManager manager = Robolectric.buildIntentService(Audio438010_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand before the expansion is handled, so the expansion
        // starts already cancelled.
        manager.onStartCommand(action("Audio438010", "CANCEL"), 0, 1);
        manager.onHandleIntent(action("Audio438010", "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio438010_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio438010_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio438010_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio438010_track_types));
        assertFalse(broadcasts.actions().contains("PLAYLIST_EXPANDED"));
        // The first recorded broadcast is an ERROR that carries the CANCELLED_EXPANDING status;
        // actions() above has already idled the looper, so received is complete.
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.get(0).getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        // Expanding with no loaded playlist must fail with ERROR_EXPANDING and leave the loaded
        // playlist null.
        Audio438012_PlaylistManager.setLoadedPlaylist(null);
        Broadcasts broadcasts = new Broadcasts(Audio438012_PlaylistManager.getActionPrefix() + "broadcast.", "ERROR");
        Robolectric.buildIntentService(Audio438012_PlaylistManager.class).create().get()
                .onHandleIntent(action("Audio438012", "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio438012_track_files));
        assertEquals("ERROR_EXPANDING", broadcasts.last().getStringExtra(X + "STATUS"));
        assertNull(Audio438012_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist playlist = playlistOf("Audio438004");
        playlist.setCurrentIndex(2);
        // With the playlist's default modes at the last index 2, a completed track does not
        // advance (it returns false), but a manual advance wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the current index when a track completes, but a manual advance still
        // moves on, here from 0 to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 on completion, and previous wraps from 0 back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // Still under ALL_TRACKS, three completed advances through the shuffled order must visit
        // each of the three rows exactly once.
        for (int i = 0; i < playlist.size(); i++) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
    }
}
