/*
 * Drives AudioService through its start commands in Robolectric and checks its state, now-playing
 * text, duration, foreground notification and local broadcasts. The setup first calls
 * Services.start, which makes every media source report a 1000 ms length. It then gives the
 * service a three-track playlist built from the Audio438004 resource arrays, and afterwards
 * registers a recorder for three broadcast actions. Each send delivers one intent straight to
 * onStartCommand and then idles the main looper, so posted player callbacks and queued broadcasts
 * have run before anything is asserted.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * One prefix serves the action names, the extras and the broadcast actions.
     */
    private static final String P = "com.mivorio.dev770802.app863016.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Broadcasts broadcasts;

    @Before
    public void bind() throws Exception {
        // The fake media info set up here is why a file track reports a duration of 1000 below.
        service = Services.start().audio;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app,
                R.array.Audio438004_track_files, R.array.Audio438004_track_titles,
                R.array.Audio438004_track_descriptions, R.array.Audio438004_track_types);
        expander.path = "Audio438004/playlist";
        // The notification check in the first test expects the content intent to name this class,
        // so this must match the screen the playlist belongs to.
        expander.className = Audio438004.class.getName();
        service.setPlaylist(expander.build());
        // The recorder is registered after Services.start, which resets the LocalBroadcastManager;
        // a recorder registered before that reset would miss these broadcasts.
        broadcasts = new Broadcasts(P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR");
    }

    private void send(String action, int index) {
        // An index of -1 is passed with commands that act on the current track. The flags are 0
        // and the start id is 1.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // Without this idle, the Preparing-to-Playing transition and the broadcasts would still be
        // queued when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesStopsAndSteps() {
        send(service.getPlayAction(), 1);
        // One play produces three broadcasts in order: the text change, then the Preparing state,
        // then the Playing state.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED", "STATE_CHANGED"), broadcasts.actions());
        assertEquals("Preparing", broadcasts.received.get(1).getStringExtra(P + "extra.STATE"));
        assertEquals("Playing", broadcasts.last().getStringExtra(P + "extra.STATE"));
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio438004.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        send(service.getPlayAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        send(service.getNextAction(), -1);
        assertEquals("Local radio", service.getNowPlayingText());
        // The third entry is expected to report -1 rather than the fake 1000 ms.
        assertEquals(-1, service.getDuration());
        send(service.getPrevAction(), -1);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Stopping also clears the now-playing text to an empty string.
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void playForThePausedTrackResumesWhereItPaused() {
        send(service.getPlayAction(), 1);
        // Advancing the fake clock 400 ms into the 1000 ms track gives the player a position above
        // zero before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        int pausedAt = service.getCurrentPosition();
        // Playing the index that is already paused must resume it rather than restart it, so the
        // position stays at pausedAt.
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(pausedAt > 0);
        assertEquals(pausedAt, service.getCurrentPosition());
    }

    @Test
    public void withShuffleOffNextAndPreviousFollowTheListOrder() {
        Playlist playlist = service.getPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        do { // a shuffled order in which row 1 does not follow row 0
            playlist.shuffle();
            playlist.setCurrentIndex(0);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        } while (playlist.getCurrentIndex() == 1);
        // The shuffled order is kept, but with the mode set back to sequential, next and previous
        // must follow list rows 0 to 1 and back to 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aFinishedTrackIsFollowedAsRepeatSays() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        // 1100 ms is past the 1000 ms length, so the completion handler runs and the repeat mode
        // decides what plays next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With repeat off, finishing the last track (index 2) stops playback instead of wrapping.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With all-tracks repeat, finishing index 2 wraps around to index 0 and keeps playing.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void anUnplayableSourceIsAnError() {
        // A provider that returns null media info makes every source unplayable for this test.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> null);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The error message starts with the failing track's title followed by a colon.
        assertTrue(broadcasts.last().getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("Tone A: "));
    }
}
