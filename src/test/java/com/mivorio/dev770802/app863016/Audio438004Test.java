/*
 * Robolectric tests of the Audio438004 screen covering its opening state, playback driven through
 * the audio service, shuffle and repeat settings, sharing, and restored instance state. The
 * activity's service start requests are only recorded, so deliverToService passes the AudioService
 * ones to services.audio by hand before playback is checked. Each test builds a fresh Services and
 * activity in open.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio438004Test {
    private Services services;
    private ActivityController<Audio438004> controller;
    private Audio438004 activity;

    @Before
    public void open() throws Exception {
        // Services are started before the activity, so the activity's start requests find
        // services.audio in place.
        services = Services.start();
        controller = Robolectric.buildActivity(Audio438004.class, Services.launcher(Audio438004.class)).setup();
        activity = controller.get();
        // Idling the main looper runs work the activity posted during setup before any assertion
        // looks at its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains every start request recorded on the activity, passes only AudioService ones to
     * services.audio with start id 1, and drops the rest.
     */
    private void deliverToService() {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                services.audio.onStartCommand(intent, 0, 1);
            }
        }
        // Idling afterwards lets the service's updates reach the activity's views before the
        // caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithItsPlaylistAndControls() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The playlist shows three rows.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Audio 438004", activity.getTitle().toString());
        // setup() has taken the activity through resume, so the list is laid out and row holders
        // exist.
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Tone B", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
    }

    @Test
    public void tappedRowPlaysAndControlsFollowTheService() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The tap only records a start request; nothing plays until deliverToService hands it
        // over.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        deliverToService();
        assertEquals(AudioService.PlaybackState.Playing, services.audio.getState());
        assertEquals(1, services.audio.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // In m:ss form any duration from 1000 to 1999 ms shows as "0:01".
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // Opening the screen again leaves the playing track alone.
        Robolectric.buildActivity(Audio438004.class, Services.launcher(Audio438004.class)).setup();
        deliverToService();
        // Delivering the new screen's launch request must not move playback off row 1.
        assertEquals(1, services.audio.getPlaylist().getCurrentIndex());

        activity.findViewById(R.id.pause).performClick();
        deliverToService();
        assertEquals(AudioService.PlaybackState.Paused, services.audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Stop comes from the options menu; the pause button was used above for pausing.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        deliverToService();
        assertEquals(AudioService.PlaybackState.Stopped, services.audio.getState());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Once playback is stopped there is no current track to jump to, so only the toast
        // appears.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatChangeModeIconToastAndPreference() {
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The filter is kept before the tap so the test can show the tint changed afterwards.
        android.graphics.ColorFilter offTint = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is stored by enum name under PLAYLIST_MODE.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertNotEquals(offTint, shuffle.getColorFilter());

        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        // The menu choice replaces the icon's ONE_TRACK with ALL_TRACKS, both in the preferences
        // and in the service.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.audio.getRepeatMode());
    }

    private android.content.SharedPreferences prefs() {
        // The screen reads its preferences from a file named for AudioActivity, not for
        // Audio438004.
        return activity.getSharedPreferences("com.mivorio.dev770802.app863016.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void shareSendsTheListeningToText() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The share intent may arrive wrapped in a chooser or sent directly; both forms are
        // unwrapped to the ACTION_SEND intent.
        Intent share = sent.getAction().equals(Intent.ACTION_CHOOSER) ? sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Nothing plays yet, so the text names the first row, "Tone A".
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Tone A"));
    }

    @Test
    public void recreationKeepsTheTrackInfoState() {
        Bundle state = new Bundle();
        // The fields are set directly, so the test checks only saving and restoring, not how the
        // info dialog fills them.
        activity.trackInfoTitle = "Kept title";
        activity.showingTrackInfo = true;
        // State is saved before the old activity is torn down, as it would be on a configuration
        // change.
        controller.saveInstanceState(state).pause().stop().destroy();
        // The new activity is set up with the saved bundle, so the two fields must come back from
        // it.
        Audio438004 restored = Robolectric.buildActivity(Audio438004.class, Services.launcher(Audio438004.class))
                .setup(state).get();
        assertEquals("Kept title", restored.trackInfoTitle);
        assertTrue(restored.showingTrackInfo);
    }
}
