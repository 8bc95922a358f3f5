/*
 * Tests SetRingtoneService. The service copies an audio asset into the MediaStore and makes it the
 * device's default sound of a given type, then reports RINGTONE_SET with the URI, or ERROR, as a
 * local broadcast. The helper calls onHandleIntent directly with the item, the asset folder and
 * the ringtone type. The last test instead goes through the Audio438004 screen's row context menu
 * and runs whatever the menu started. The setup marks external storage as mounted before each
 * test.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The same prefix serves both the extras and the broadcast actions.
     */
    private static final String P = "com.mivorio.dev770802.app863016.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Broadcasts broadcasts;

    @Before
    public void storage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Services.start();
        broadcasts = new Broadcasts(P, "RINGTONE_SET", "ERROR");
    }

    private void setSound(String url, int type) {
        // The item's url is the asset file name inside the Audio438004 asset folder passed below.
        AudioItem item = new AudioItem(url, "Tone A", AudioItem.Source.ASSET);
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(new Intent()
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "Audio438004").putExtra(P + "RINGTONE_TYPE", type));
    }

    @Test
    public void setsAnAssetAsTheAlarmSound() {
        setSound("tone_a.wav", RingtoneManager.TYPE_ALARM);
        assertEquals("RINGTONE_SET", broadcasts.actions().get(0));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The URI in the broadcast must be the one the system now returns as the default alarm.
        assertEquals(broadcasts.last().getStringExtra(P + "URI"), alarm.toString());
        // Checks the first insert into the content resolver: its display name, the Alarms relative
        // path and the IS_ALARM flag.
        ContentValues added = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("tone_a.wav", added.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_ALARMS, added.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(added.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void aMissingAssetIsAnError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        // A missing asset produces ERROR as the first broadcast instead of RINGTONE_SET.
        assertEquals("ERROR", broadcasts.actions().get(0));
    }

    @Test
    public void theRowMenuSetsTheNotificationSoundAndRefusesALiveStream() throws Exception {
        // The permission is granted before the screen is created.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Services.start resets the LocalBroadcastManager again, so the recorder from the setup no
        // longer receives anything. A new recorder is therefore registered after the screen is
        // created.
        Services services = Services.start();
        Audio438004 activity = Robolectric.buildActivity(Audio438004.class, Services.launcher(Audio438004.class)).setup().get();
        broadcasts = new Broadcasts(P, "RINGTONE_SET", "ERROR");
        // Row 0, group 2 is expected to set the notification sound. The menu only starts the
        // service; runStartedServices then delivers that intent.
        activity.onContextItemSelected(Services.rowMenuItem(activity, 0, 2));
        services.runStartedServices();
        assertEquals("RINGTONE_SET", broadcasts.actions().get(0));
        assertEquals(broadcasts.last().getStringExtra(P + "URI"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());

        // Row 2, group 3 asks to set an alarm sound from a live stream. The screen refuses it with
        // a toast instead of starting the service.
        activity.onContextItemSelected(Services.rowMenuItem(activity, 2, 3));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }
}
