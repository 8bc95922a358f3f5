/*
 * Runs an audio playlist screen. It builds a playlist or requests one, shows it in a RecyclerView,
 * and sends play, pause, stop, next and previous requests as intents to a bound AudioService.
 * Local broadcasts from the audio service and from Audio438007_PlaylistManager update the title,
 * seek bar, buttons and list. A bound AudioCacheService and the CacheSyncTask bring each track's
 * cache state in line with the files on disk. Bindings and receivers are set up in onStart and
 * released in onStop. Ringtone, notification and alarm requests pass a write-settings check, then
 * a storage permission request, and then start SetRingtoneService.
 */
package com.mivorio.dev770802.app863016;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio438007 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistRowListener, PlaylistAdapter.PlaylistRowMenuListener
{
    /**
     * One checker shared by every instance of the activity, created once in the static block.
     * isParentReachable asks it whether the parent screen can be reached, passing the activity and
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    static
    {
        parentChecker = new MivorioActivity.ParentChecker();
    }

    private static boolean enabled = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.
     */
    int appNameRes = -1;

    /// Action ids for permission requests
    static final int REQUEST_SET_RINGTONE = 1;

    /**
     * The values 1 to 3 serve three purposes. They are the storage permission request codes, they
     * are the action stored in pendingPermissionCode, and they are the cases that
     * requestPermissionAndSetRingtone and onRequestPermissionsResult switch on to pick a
     * RingtoneManager type.
     */
    static final int REQUEST_SET_NOTIFICATION = 2;

    static final int REQUEST_SET_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened through startActivityForResult.
     * onActivityResult checks for it before continuing a pending ringtone action.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids live in their own numbering, used by showDialog, onCreateDialog and
     * onPrepareDialog. So the value 2 here does not collide with REQUEST_SET_NOTIFICATION.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Id of the indeterminate progress dialog. While it is shown, onPrepareDialog starts the
     * background metadata fetch.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Ringtone action (1 to 3) waiting on a permission answer, or -1 when nothing is pending. Each
     * success, denial or cancel path puts it back to -1.
     */
    private int pendingPermissionCode = -1;

    /**
     * Playlist row that the pending ringtone action applies to, or -1. onRequestPermissionsResult
     * reads it because the system callback carries only the request code.
     */
    private int pendingPermissionTarget = -1;

    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * A single Toast reused by showToast. A new message changes the text of the same toast instead
     * of creating a second one.
     */
    private Toast toast = null;
    /**
     * Starting value until applyThemeColors replaces it with the toolbar theme's primary text
     * colour or a swatch colour. It tints the player controls and the active shuffle and repeat
     * indicators.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Tint for the inactive shuffle and repeat indicators. applyThemeColors derives it from the
     * theme's secondary text colour, or leaves it equal to primaryColor when no toolbar theme is
     * found.
     */
    private int accentTint = 0xDFFFFFFF;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing. The receivers compare
     * it with the no-track string to decide whether to blank or replace the title. It is saved and
     * restored as "StatusText".
     */
    private String statusText;

    /**
     * Inflated afresh each time onCreateDialog builds the track info dialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is posted back to the scroll view in
     * onPrepareDialog and set to 0 by showTrackInfo for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo and saved and restored with the instance
     * state, so a recreated dialog can be refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate uses it to ask for a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. A non-null value in the saved state counts as a pending
     * fetch in onCreate. showTrackInfo, a progress-dialog cancel, a failed asset open and
     * onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * URI of the last live stream whose metadata fetch returned null. isNewHtml compares against
     * it so the same stream is not fetched again. A later successful fetch clears it.
     */
    volatile String lastBadHtml;
    /**
     * Remembers that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when this is set, and the flag survives recreation.
     */
    private boolean refreshSpinning;

    /**
     * Decides whether the refresh menu item is kept. It is set only when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * auto-play once the service and the playlist are both ready, and is consumed by
     * onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. When set, it
     * takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Screen rotation read in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set once playerConnection reports the connection. onServiceDisconnected and onStop clear it.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called for the audio service, before the connection arrives.
     * onStart checks it with serviceBound so a second bind is not made, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBinding = false;

    /**
     * True between the cache service connecting and onStop unbinding it, or until
     * onServiceDisconnected.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private AudioCacheManager loadingPlaylistAdapter;

    /**
     * On connect, the service object comes from the ServiceBinder's serviceRef. The service is
     * told which file to use and asked to load, and then a fresh CacheSyncTask runs.
     * audioCacheService is assigned before the task starts so doInBackground finds it non-null.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio438007_cache.dat");
            // One task per connection. onStop cancels it before unbinding so the background loop
            // stops calling the cache service.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio438007.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            loadingPlaylistAdapter = null;
        }
    };

    /**
     * The four show flags decide which entries onCreateRowMenu adds. onContextItemSelected checks
     * them again before acting on a chosen entry.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    /**
     * When set, onCreateOptionsMenu pins the share item to the toolbar with its icon. Otherwise it
     * removes the share item.
     */
    private boolean showShareMenu = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private AudioService audioService;
    /**
     * Connects the activity to the audio service and brings the two into agreement about which
     * playlist is current and whether to start playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The playback controls are redrawn from the service's state before the playlists are
            // compared, so the seek bar and title catch up on any broadcasts missed while unbound.
            refreshPlaybackUi();
            if (audioService != null)
            {
                // A paused service on this playlist starts the blinking of the current time
                // display.
                if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }

                // Reconciliation needs a local playlist. With none, only the indicators below are
                // updated.
                if (playlist != null && audioService != null)
                {
                    // The audio service may be playing without the activity knowing about it,
                    // so see if the service is playing a different playlist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // When the service already holds a matching playlist, the activity
                        // switches to the service's instance and points the adapter at it. Both
                        // then read the same object. A non-empty playlist that does not match is
                        // left alone here.
                        if (playlist.matches(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        // Service has no playlist. Give it the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A track requested by the launch intent wins over the default auto-play of
                    // track 0. Both flags are consumed, and neither interrupts playback: they play
                    // only when the service is stopped, or paused on another playlist.
                    boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 3 while the service is stopped,
                    // playTrack(3) runs. If the service is playing another playlist, which is
                    // neither stopped nor paused, nothing plays, but both flags are still cleared
                    // so a later reconnect does not retry.
                    if (autoPlayTrack >= 0)
                    {
                        if (mayAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending)
                    {
                        if (mayAutoPlay)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are drawn from the stored preference modes, which may differ from the
            // service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Reacts to the audio service's local broadcasts. Every action is ignored unless the service's
     * playlist matches this screen's playlist, so another playlist's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist())
                return;

            if ("com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.STATE");

                // The state extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws for any other string, and a null extra throws as well.
                AudioService.PlaybackState intentState = AudioService.PlaybackState.valueOf(state);
                switch (intentState)
                {
                    // A new track is being prepared. The now-playing text is shown, the pause
                    // button appears, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows real text. Example: "Song A"
                        // becomes "" on stop, while a null title or the no-track text is left as
                        // it is.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;

                    // A full refresh reloads duration, position and title, and schedules
                    // progressUpdater again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pausing shows the play button and starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                }

                // The list is redrawn after every state change so the rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // The seek position is in milliseconds, the same unit as the seek bar's maximum, which
            // refreshPlaybackUi sets from getDuration. It is formatted for the time label.
            if ("com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev770802.app863016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                return;
            }

            // Empty text becomes the no-track string. Non-empty text that arrives while the
            // service is stopped and a real title is already shown is blanked instead. Example:
            // stopped and showing "Song A", incoming "Song B" results in "".
            if ("com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Accepted by the filter but handled by the state and text broadcasts instead.
            if ("com.mivorio.dev770802.app863016.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // Error messages take the title's place. A missing message leaves the title unchanged.
            if ("com.mivorio.dev770802.app863016.broadcast.ERROR".equals(action))
            {
                String errorMsg = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
                return;
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Both ringtone outcomes are recognised, and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Ringtone was successfully set.
                return;
            }

            if ("com.mivorio.dev770802.app863016.SetRingtoneService.ERROR".equals(action))
            {
                // Setting the ringtone failed.
                return;
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylistIfStale, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, because it must compare the service
                // against the old playlist. True when the service has no playlist or holds one
                // matching the old one.
                boolean serviceUsingThisPlaylist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                // The stored shuffle and repeat modes are read first and applied to the arriving
                // playlist, so a loaded playlist takes the user's current modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through a static accessor rather than
                // in the broadcast. A null result leaves the screen as it was.
                Playlist servicePlaylist = Audio438007_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the service is playing one of the items in the loaded playlist,
                    // carry over the selected item and player state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only a load triggers a save here. Expansion asked the manager to save on its
                    // own through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // A service that had no playlist, or had the old matching one, is pointed at
                    // the new object, and its start offset is reset.
                    if (serviceUsingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // After a load, the playback controls are redrawn and blinking resumes if the
                    // service is paused on this playlist.
                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
                return;
            }

            // With no usable saved playlist, the fallback is to expand from the resource arrays.
            // That request ends in PLAYLIST_EXPANDED or an ERROR broadcast.
            if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same adoption steps as PLAYLIST_LOADED, but without saving or redrawing the playback
            // controls. The spinner stops even when no playlist came back.
            if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceUsingThisPlaylist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist servicePlaylist = Audio438007_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null)
                {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If the service is playing one of the items in the loaded playlist,
                    // carry over the selected item and player state.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // Stopping here covers the case where the manager returned no playlist.
                stopRefreshSpinner();
                return;
            }

            if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            // The STATUS extra must name a PlaylistStatus constant. A missing extra is ignored.
            if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusString = intent.getStringExtra(
                    "com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS");
                if (playlistStatusString == null)
                    return;

                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(
                    playlistStatusString);
                // Only an expansion failure stops the spinner. Save and load errors have no
                // visible effect here.
                switch (playlistStatus)
                {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                }
                return;
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Hands newPlaylist to the service and carries over its selection and state. The path taken
     * depends on how the service's current playlist relates to newPlaylist, and this method is the
     * only place that transfer happens after a load or expansion.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        // A service without a playlist simply receives newPlaylist below, with nothing carried
        // over.
        Playlist oldServicePlaylist = audioService.getPlaylist();
        if (oldServicePlaylist != null)
        {
            Playlist.reset();
            // Compared with the playlist field, which both callers have just set to newPlaylist.
            // An equal playlist skips the index work and only has its state copied.
            if (!oldServicePlaylist.isEqualTo(playlist))
            {
                // A playlist that does not match the new one carries nothing over. The method
                // returns before setPlaylist, so the service keeps its own playlist.
                if (!oldServicePlaylist.matches(newPlaylist))
                    return;

                // Keep the service's selected index if it still refers to the playing item,
                // otherwise look the playing item up in the new playlist.
                int selectedIndex = oldServicePlaylist.getCurrentIndex();
                // Example: the service's old index is -1 and it is playing item X, which sits at
                // index 2 in newPlaylist, so indexOf gives 2. If indexOf(item) finds nothing, the
                // lookup retries by URL. A service with no current item leaves -1.
                if (selectedIndex == -1 ||
                    !AudioItem.matches(oldServicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
                {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null)
                    {
                        selectedIndex = newPlaylist.indexOf(serviceItem);
                        if (selectedIndex == -1)
                            selectedIndex = newPlaylist.indexOf(serviceItem.url);
                    } else
                        selectedIndex = -1;
                }
                // An index of -1, or any out-of-range index, leaves newPlaylist's own selection
                // untouched.
                if (newPlaylist.isValidIndex(selectedIndex))
                    newPlaylist.setCurrentIndex(selectedIndex);
            }
            // The player's state travels with the playlist, so the rows can show whether the track
            // is playing.
            newPlaylist.playbackState = audioService.getState();
        }
        // Reached when the service had no playlist, when its playlist was equal, or when it
        // matched. The start offset is reset each time.
        audioService.setPlaylist(newPlaylist);
        audioService.startOffset = 0;
    }

    /**
     * Builds a new dialog around trackInfoView on each call. OK and cancel both clear
     * showingTrackInfo, so later saves record the dialog as closed and onPrepareDialog stops
     * refilling it.
     */
    private Dialog createOrGetTrackInfoDialog()
    {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            })
            .create();
    }

    /**
     * Bound to the thread that constructs the activity, the main thread. Task callbacks post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * requestCode is also the permission request code, so onRequestPermissionsResult routes
     * on 1 to 3. The code and row are kept in fields because the result arrives later.
     */
    private void requestPermissionAndSetRingtone(int requestCode, int itemIndex)
    {
        pendingPermissionCode = requestCode;
        pendingPermissionTarget = itemIndex;

        // Ask for storage permission if it has not been granted yet.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(Audio438007.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio438007.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // A rationale is due after an earlier denial. The explanation is shown first, and
                // OK then asks for the permission using the stored code.
                String message = Audio438007.this.getString(
                    R.string.file_save_permission_request);

                // Show an explanation to the user; request the permission
                // once the user agrees.
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and Cancel share this listener. Any button other than OK drops
                            // the pending action.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio438007.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                    break;

                                default:
                                    // User canceled the dialog.
                                    pendingPermissionCode = -1;
                                    pendingPermissionTarget = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // User canceled the dialog.
                            pendingPermissionCode = -1;
                            pendingPermissionTarget = -1;
                        }
                    });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio438007.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // In every branch that asks for permission, the ringtone is set later in
            // onRequestPermissionsResult, which reads pendingPermissionTarget.
            return;
        } else
        {
            // With storage already granted, the action runs at once. Codes 1 to 3 map to the
            // RINGTONE, NOTIFICATION and ALARM types, and any other code does nothing.
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending fields are reset after the immediate action, because no permission
            // callback will reset them.
            pendingPermissionCode = -1;
            pendingPermissionTarget = -1;
            return;
        }
    }

    /**
     * Runs its checks in order and stops at the first failure with a toast: external storage must
     * be mounted, a playlist must exist, the row must be valid, the item must not be live, and for
     * a ringtone the device must have telephony. The file work itself is done by
     * SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        // Make sure we have access to external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(Audio438007.this, getString(
                R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(Audio438007.this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index leaves selectedItem null, which leads to the could-not-get-item
        // toast.
        AudioItem selectedItem = null;
        if (playlist.isValidIndex(itemIndex))
            selectedItem = playlist.getItem(itemIndex);
        if (selectedItem != null)
        {
            // Live streams have no fixed file, so none of the three sound types can be set from
            // them.
            if (selectedItem.source.isLive())
            {
                Toast.makeText(Audio438007.this,
                    getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
                return;
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(Audio438007.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
                return;
            }

            // Let the SetRingtoneService do the work so that it will continue to run
            // long enough to finish the job.
            Intent intent = new Intent(Audio438007.this,
                SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_ITEM",
                selectedItem);
            intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);
        } else
        {
            Toast.makeText(Audio438007.this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text even when the view is absent. The view is looked up lazily because onStop
     * and playTrack null titleView, forcing it to be found again.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    // Toggles the current time display while playback is paused.
    private TitleBlinker progressBlinker = new TitleBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick shows or hides the current time and flips blinkVisible. Because the flag
            // starts false, the first tick hides the label and the next shows it.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Phase of the blink. The runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Looked up again by refreshPlaybackUi on each call, and nulled in onStop. The receivers check
     * it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looks up the total-time label only when it is not cached yet, and skips quietly when the
     * layout has none.
     */
    private void setTotalTimeText(String textValue)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(textValue);
    }

    private void setCurrentTimeText(String textValue)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(textValue);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio438007_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores the saved state, reads the launch extras, and then either builds the playlist
     * directly from resources or asks the playlist manager for it. Everything to do with services
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438007_activity_title);

        // The controls are inflated into the stub. With NO_ID the inflated root keeps the id from
        // its own layout instead of taking the stub's.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // A null result from inflate hides the stub so it takes no space.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Play and pause are cached because updatePlayPauseButtons toggles them. The other four
        // buttons only need the shared onClick listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view must exist in audio_main. Fixed size is declared, and a vertical
        // LinearLayoutManager is attached.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once, so a value set before onCreate is kept.
        if (appNameRes == -1)
            appNameRes = AppInfo.getDefaultId(this);

        // True when the info dialog was showing or its fetch was still pending at save time. It
        // only affects the max age passed to loadPlaylistIfStale.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Every key read here must match a key written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is pushed straight back to the view so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Spinner and refresh flags come back with the state so onCreateOptionsMenu can
            // restore the refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }

        // AutoPlayTrack defaults to -1, meaning none. Without an intent, fromNotification is
        // false.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Example: opened from the launcher gives true. Recreated after rotation,
        // savedInstanceState is non-null, which gives false. Opened with fromNotification set
        // gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is idle, an expandable playlist is requested from it and a fixed one
        // is built right here. While it is busy, no new request is sent, because its pending
        // broadcast will deliver the result.
        if (!Audio438007_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio438007_track_types,
                R.array.Audio438007_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is one day. While the track info dialog is shown
                // or its fetch is pending, a max age of 0 is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so the list fills without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio438007/playlist_863016_770802_438007";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this,
                    R.array.Audio438007_track_files,
                    R.array.Audio438007_track_titles,
                    R.array.Audio438007_track_descriptions,
                    R.array.Audio438007_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            // A fresh start during a busy manager works out expandability again. A recreation
            // keeps the restored flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio438007_track_types,
                    R.array.Audio438007_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion still running from before gets its spinner back.
            if (Audio438007_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is stored only when a display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors read the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Example: "Audio".toLowerCase() gives "audio", and the result is "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist selection first, then asks the service to play that index. The item is
     * fetched from the adapter, so an index the adapter cannot supply, or a missing service,
     * leaves only the selection changed.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem selectedItem = null;
        // The adapter's copy is used so the request matches what the list shows.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            selectedItem = adapter.getItem(index);
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, Audio438007.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sends EXPAND to the playlist manager with the resource array ids, the target file name and a
     * request to save once done. It starts the refresh spinner, which the EXPANDED or ERROR
     * broadcast stops.
     */
    private void expandPlaylist()
    {
        // Tell playlist manager to expand the playlist. When done, PLAYLIST_EXPANDED will be broadcast.
        Intent intent = new Intent(
            "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio438007_PlaylistManager.class);
        // The playlist handed over carries the path, source, current modes and class name. The
        // manager fills it from the arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio438007/playlist_863016_770802_438007";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // Hand the playlist over through a static member instead of the intent.
        Playlist expandingPlaylist = expander.build();
        Audio438007_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

        // Pass the resource ids of the track arrays to the PlaylistManager.
        intent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio438007_track_files);
        intent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio438007_track_titles);
        intent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio438007_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio438007_track_types);

        // The manager saves the expanded playlist to this file, the same file that LOAD and SAVE
        // use.
        intent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME",
            "Audio438007_playlist.json");

        // The save is done by the manager itself, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Shows the current playlist, restores the saved scroll position, and, when the service is
     * already bound, performs any auto-play still waiting. Without a service, the flags stay set
     * for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with the activity as its listeners. Later calls only
        // swap the playlist, which keeps the adapter and its listeners.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio438007));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the saved list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // This is Activity.getPreferences(int), the per-activity file that savePlaybackState
        // writes. It is not the named file used for shuffle and repeat.
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                // Same rule as onServiceConnected: play only when the service is stopped, or
                // paused on another playlist. With neither flag set, the method returns at once.
                // Example: AutoPlayTrack 2 with the service stopped plays row 2 and clears both
                // flags.
                if (autoPlayTrack >= 0)
                {
                    boolean servicePlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlayingThisPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayPending)
                {
                    boolean servicePlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlayingThisPlaylist))
                        playTrack(0);
                } else
                    return;
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter and asks for a save to the
     * playlist file. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        // Save playlist.
        Intent intent = new Intent(
            "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.SAVE",
            null, this, Audio438007_PlaylistManager.class);
        intent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME",
            "Audio438007_playlist.json");

        // Hand the playlist over through a static member instead of the intent.
        Audio438007_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It differs from the
     * inherited getPreferences(int) only in taking no argument.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.mivorio.dev770802.app863016.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when the key is absent. A stored string
     * that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String shuffleModeText;
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            shuffleModeText = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(
                shuffleModeText);
        }
        // The playlist, service and SEQUENTIAL fallbacks are reached only when no preferences
        // object was returned.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Works like getShuffleMode, with OFF as the default and REPEAT_MODE as the key. Unknown
     * stored text makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        String repeatModeText;
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            repeatModeText = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(
                repeatModeText);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a second
     * onStart without an onStop in between adds nothing.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        // Both flags are checked so a bind still waiting for its connection is not repeated.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // Start the audio service in case it's not already running.
            Intent intent = new Intent("com.mivorio.dev770802.app863016.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service connection starts the CacheSyncTask on connect.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver field doubles as a registration flag. onStop unregisters the receiver and
        // nulls the field, which lets the next onStart register once again.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                "com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                "com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                "com.mivorio.dev770802.app863016.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                "com.mivorio.dev770802.app863016.broadcast.ERROR");
            // Intents sent without any category still match a filter that lists CATEGORY_DEFAULT.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                "com.mivorio.dev770802.app863016.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // With no service yet, this shows the idle state of a disabled seek bar, 0:00 and the
        // no-track title, until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * The pause button shows only when the flag is true and the service is on this playlist.
     * Otherwise the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the service holds a playlist matching this one. It does not check whether audio is
     * actually playing.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A missing TelephonyManager is treated as a device with telephony. Only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The order matters. The playlist is saved, then the cache task is cancelled before the cache
     * service is unbound, then the audio service is unbound, the receivers are removed, and the
     * cached views are dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, because that work
        // writes the file itself.
        if (playlistExpandable)
        {
            if (!Audio438007_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // cancel(true) also interrupts the background thread. The loop checks isCancelled on each
        // item.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        // Unbinding also covers a bind still waiting for its connection, so no connection arrives
        // after the receivers are gone.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next use.
        titleView = null;
        seekBar = null;

        // The spinner is stopped directly, because PLAYLIST_EXPANDED cannot arrive once the
        // receiver is unregistered.
        stopRefreshSpinner();
    }

    /**
     * A negative index, such as a row without an adapter position, is ignored.
     */
    @Override
    public void onRowClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id for the action and its item id for the row, so
     * onContextItemSelected can recover both. Example: long-pressing row 5 adds items with id 5 in
     * groups 6, 1, 2, 3 and 4.
     */
    @Override
    public void onCreateRowMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem selectedItem = playlist.getItem(position);

        // Track info entry.
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6,
                position,
                0,
                R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices with telephony, matching the check in
        // setRingtone.
        if (showRingtoneOption && hasTelephony())
        {
            menu.add(1,
                position,
                0,
                R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption)
        {
            menu.add(2,
                position,
                0,
                R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption)
        {
            menu.add(3,
                position,
                0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption)
        {
            menu.add(4,
                position,
                0,
                R.string.audio_context_menu_share);

        }
    }

    /**
     * Dispatches on the entry's group id. Handled groups return true even when a guard stops the
     * action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        // The item id carries the row position. An id of -1 means no row, so the item goes to the
        // superclass.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        AudioItem selectedItem = null;
        switch (item.getGroupId())
        {
            // Groups 1 to 3 ask for the write-settings permission first and resume in
            // onActivityResult. When settings can already be written, they go straight to the
            // storage permission step.
            case 1:
                if (showRingtoneOption)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(
                            REQUEST_SET_RINGTONE,
                            index);
                    } else
                    {
                        requestPermissionAndSetRingtone(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (showNotificationOption)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(
                            REQUEST_SET_NOTIFICATION,
                            index);
                    } else
                    {
                        requestPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                if (showAlarmOption)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(
                            REQUEST_SET_ALARM,
                            index);
                    } else
                    {
                        requestPermissionAndSetRingtone(REQUEST_SET_ALARM, index);
                    }
                }
                break;

            // Shares plain text built by buildNowPlayingText. When that is empty, the text falls
            // back to the "listening to" string with the app name.
            case 4:
                if (showShareOption)
                {
                    if (playlist != null)
                    {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            // buildNowPlayingText returns "" only when the item has neither a
                            // title nor a URL.
                            String note = buildNowPlayingText(selectedItem);
                            if (note.length() == 0)
                            {
                                note = getString(
                                    R.string.listening_to,
                                    AppInfo.getName(this,
                                        appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, note);
                        } else
                        {
                            Toast.makeText(Audio438007.this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Audio438007.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog. onPrepareDialog starts the actual
            // fetch.
            case 6:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download then play: a PLAY intent for the audio service is wrapped in a
            // PendingIntent that the cache service fires when the download finishes. Only
            // cacheable, non-live items qualify.
            case 11:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            // PendingIntents that differ only in their extras count as the same to
                            // the system, so the request code is what keeps them apart.
                            int notifyId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = selectedItem.title;

                            intent = new Intent(
                                "com.mivorio.dev770802.app863016.audio.action.PLAY",
                                null, Audio438007.this, AudioService.class);
                            intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX",
                                index);
                            intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                                intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_ID",
                                    playlist.id);
                            intent.putExtra(
                                "com.mivorio.dev770802.app863016.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio438007_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra(
                                    "com.mivorio.dev770802.app863016.extra.TITLE", trackTitle);

                            // Tell playlist manager to load the file if the pending intent fires.
                            Intent loadIntent = Audio438007_PlaylistManager.createLoadIntent(this,
                                "Audio438007_playlist.json");
                            intent.putExtra(
                                "com.mivorio.dev770802.app863016.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE means the receiver cannot change the wrapped intent's
                            // extras.
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                notifyId, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // intent carries the URL, auto-play on, and the PendingIntent.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(selectedItem.url, false,
                                        true, pendingIntent);
                                else
                                {
                                    intent = new Intent(
                                        "com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                        "com.mivorio.dev770802.app863016.extra.FROM_URI",
                                        selectedItem.url);
                                    intent.putExtra(
                                        "com.mivorio.dev770802.app863016.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                        "com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                Toast.makeText(Audio438007.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download only. The same cacheable and non-live check applies, and auto-play is off
            // when the intent path is used.
            case 12:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (selectedItem.isCacheable() && !selectedItem.source.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(selectedItem.url);
                            } else
                            {
                                intent = new Intent(
                                    "com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.mivorio.dev770802.app863016.extra.FROM_URI",
                                    selectedItem.url);
                                intent.putExtra(
                                    "com.mivorio.dev770802.app863016.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound service. There is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only when the row is the current track of the service's playlist. The
            // same guard applies to stop below.
            case 16:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, Audio438007.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, Audio438007.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the saved progress to 0. For the row playing now, the service also seeks to
            // 0. The list is redrawn because a position change alone does not refresh it.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean submitChange = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);

                        // Changing the track position does not refresh the list, so update it.
                        submitChange = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        submitChange = true;
                    }
                    if (submitChange)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, either through the bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null)
                {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(selectedItem.url);
                        } else
                        {
                            intent = new Intent(
                                "com.mivorio.dev770802.app863016.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.mivorio.dev770802.app863016.extra.FROM_URI",
                                selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached by every handled group, whether or not an action was taken.
        return true;
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(Audio438007.this);
        } else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the pending action and asks the user. OK opens the system write-settings screen for
     * this app, and its result comes back to onActivityResult as REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int action, int itemIndex)
    {
        pendingPermissionCode = action;
        pendingPermissionTarget = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev770802.app863016"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            // User canceled the dialog.
                            pendingPermissionCode = -1;
                            pendingPermissionTarget = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // User canceled the dialog.
                    pendingPermissionCode = -1;
                    pendingPermissionTarget = -1;
                }
            });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share the click listener, which tells them apart by the which argument. A
        // back press or an outside touch goes to cancelListener.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Runs on a background thread and compares each playlist item's cache record with the files on
     * disk and with what the service is playing. It returns a Boolean saying whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache connection before execute. The task reads and updates the activity's
         * playlist and services through it.
         */
        Audio438007 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a cache service, the task returns false and nothing is
            // redrawn.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                // With the audio service, the pass also updates the PLAYING, STREAMING, PAUSED and
                // STOPPED states. Without it, only the file checks run.
                if (activity.audioService != null)
                {
                    AudioItem serviceItem = null;

                    boolean servicePlayingThisPlaylist = activity.playlist.matches(
                        activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder from
                    // AudioItem.empty() stands in for its item. The later playing-state checks
                    // also require servicePlayingThisPlaylist.
                    if (servicePlayingThisPlaylist)
                        serviceItem = activity.audioService.getCurrentItem();
                    else
                        serviceItem = AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        // The loop exits early once onStop has cancelled the task.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean servicePlayingItem = item.matches(serviceItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A kept item loses its flag when caching is off, the cache path
                                // is empty, or the file no longer exists.
                                if (cacheItem.available)
                                {
                                    // The user asked to keep the file. If the file is gone
                                    // or caching is off, clear the flag.
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                        cacheItem.cachePath != null && cacheItem.cachePath.length() > 0)
                                    {
                                        File file = new File(
                                            activity.audioCacheService.getCachePath(cacheItem.cachePath));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Keep the file if it still exists, otherwise reset its status.
                                    boolean keepFile = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                        cacheItem.cachePath != null && cacheItem.cachePath.length() > 0)
                                    {
                                        File file = new File(
                                            activity.audioCacheService.getCachePath(cacheItem.cachePath));
                                        keepFile = file.exists();
                                    }
                                    if (keepFile)
                                        activity.audioCacheService.setFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                // Queued items are downloaded when auto-download is on. Items
                                // still marked PLAYING or STREAMING are marked STOPPED when the
                                // service is not playing them from this playlist.
                                CacheItem.CacheState status = cacheItem.state;

                                if (autoDownloadEnabled &&
                                    status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.audioCacheService.downloadFile(item.url);
                                } else if (
                                    (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!servicePlayingThisPlaylist || !servicePlayingItem))
                                {
                                    // The service is no longer playing this item.
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If service is playing this item, show status accordingly.
                            if (servicePlayingThisPlaylist && servicePlayingItem)
                            {
                                // Example: if the service is playing this item from the network it
                                // becomes STREAMING, if playing locally PLAYING, and if paused
                                // PAUSED. Any other service state leaves it as is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Find out file status from cache service.
                    int itemCount = activity.playlist.size();
                    // The same file checks as above, without the playback states, because no audio
                    // service is bound.
                    for (int i = 0; i < itemCount; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available)
                                {
                                    // The user asked to keep the file. If the file is gone
                                    // or caching is off, clear the flag.
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null &&
                                        cacheItem.cachePath != null && cacheItem.cachePath.length() > 0)
                                    {
                                        File file = new File(
                                            activity.audioCacheService.getCachePath(cacheItem.cachePath));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Keep the file if it still exists, otherwise reset its status.
                                    boolean keepFile = false;
                                    if (cacheEnabled &&
                                        activity.audioCacheService != null &&
                                        cacheItem.cachePath != null && cacheItem.cachePath.length() > 0)
                                    {
                                        File file = new File(
                                            activity.audioCacheService.getCachePath(cacheItem.cachePath));
                                        keepFile = file.exists();
                                    }
                                    if (keepFile)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // changed is boxed to a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The list is redrawn only when this pass changed something and the task was not
            // cancelled.
            Boolean result = (Boolean)o;
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private CacheSyncTask cacheTask;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The result comes from the shared parentChecker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of the screens treated as parents, taken from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Return a list of class names of its parents.
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }

    /**
     * Returning from the write-settings screen, the pending action moves on to the storage
     * permission step if settings can now be written. If not, it is dropped. The superclass
     * receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingPermissionTarget != -1)
                    requestPermissionAndSetRingtone(pendingPermissionCode, pendingPermissionTarget);
            } else
            {
                pendingPermissionCode = -1;
                pendingPermissionTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 set the matching sound for pendingTrackItem's row, pendingPermissionTarget, but
     * only on a grant. An empty grantResults, from an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTarget, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionCode = -1;
        pendingPermissionTarget = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks a configuration change. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The pending item is written only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog is open. Otherwise no value is written, and
        // onCreate reads its default of 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        
        configChanging = false;
    }

    /**
     * Stores the first fully visible row and the playlist's state and current index in the
     * per-activity preferences. refreshPlaylistAdapter reads "listIndex" back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // No fully visible row returns -1, which is stored as row 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1)
                firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null)
                    {
                        // playbackState must be non-null here, because its name() is stored.
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status is expanded again;
        // a SAVED one is requested with a one-day max age.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            // Any other status leaves the current playlist as it is.
            PlaylistStatus playlistStatus = Audio438007_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Checks the radio item that matches each stored mode before the menu shows. Example: a stored
     * ONE_TRACK checks repeat_mode_single, and SEQUENTIAL checks shuffle_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resid = 0;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    resid = R.id.shuffle_mode_off;
                else
                    resid = R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(resid);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resid = R.id.repeat_mode_off;
                // Starting from repeat_mode_off means OFF, and any mode without its own case,
                // checks the off item.
                switch (repeatMode)
                {
                    case OFF:
                        resid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resid);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Any item that leaves result false is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(Audio438007.this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle items return false after applying the mode, so the superclass also sees
            // the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            // Without a playlist, the repeat items change nothing and fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else
                    result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else
                    result = false;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved first so that refreshPlaylistAdapter can restore it
                // when the expanded playlist arrives.
                savePlaybackState();

                // Tell playlist manager to expand the playlist. When done, PLAYLIST_EXPANDED
                // will be broadcast.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            result = true;
            break;

            // Builds the share text from the track the service has loaded, or else from the
            // playlist's current item, and falls back to the app name. Example: a loaded track
            // titled "Song" whose item shares its URI gives the "listening to" text for "Song", a
            // space, and the URL.
            case R.id.share:
            {
                String note = "";
                // The service's now-playing text is used only when it is non-empty and not the
                // no-track string.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0 ||
                            title.equals(getString(R.string.no_track)))
                        note = "";
                    else
                    {
                        note = getString(
                                R.string.listening_to, title);
                    }

                    // Append the media URI when the item provides one.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri())
                    {
                        if (note.length() > 0)
                            note += " ";
                        note += currentItem.url;
                    }
                } else if (playlist != null)
                {
                    // Without a loaded service track, the text comes from the playlist selection.
                    // buildNowPlayingText already wraps it in the "listening to" string.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        note = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (note.length() == 0)
                {
                    note = getString(R.string.listening_to,
                        AppInfo.getName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, note);
                startActivity(intent);
            }
            result = true;
            break;

            // Sends the stop action when a service is bound, and reports the item as handled
            // either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, Audio438007.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        // result is false here, so the superclass answer decides.
        if (!result)
            return super.onOptionsItemSelected(item) || result;
        return result;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, adds the URL when
     * the item shares its URI, and wraps everything in the "listening to" string. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        String detailsEnding = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            result = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The brackets are added only when at least one detail exists. Example: only album "B"
            // gives "Song (B)".
            if (hasArtist || hasAlbum || hasYear)
            {
                result += " (";
                if (hasArtist)
                {
                    result += artist;
                    if (hasAlbum)
                    {
                        result += ", ";
                        result += album;
                        if (hasYear)
                        {
                            result += ", ";
                            result += year;
                        }
                    } else
                    {
                        if (hasYear)
                        {
                            result += ", ";
                            result += year;
                        }
                    }
                } else
                {
                    if (hasAlbum)
                    {
                        result += album;
                        if (hasYear)
                        {
                            result += ", ";
                            result += year;
                        }
                    } else
                    {
                        if (hasYear)
                            result += year;
                    }
                }
                result += ")";
            }

            // The URL is added only to titled items, with a space in front of it.
            if (item.shouldShareUri())
            {
                if (result.length() > 0)
                    detailsEnding += " ";
                detailsEnding += item.url;
            }
        } else if (item != null)
        {
            // An untitled item is described by its URL alone, without the URL suffix logic, and a
            // missing URL leaves "".
            if (item.url != null && item.url.length() > 0)
                result = item.url;
        }
        result += detailsEnding;
        // Nothing to describe gives "", so the callers fall back to the app label.
        return result.length() == 0 ? result : getString(R.string.listening_to, result);
    }

    /**
     * Sets primaryColor and accentTint and tints every player control. The main controls use
     * primaryColor, and the shuffle and repeat indicators use accentTint.
     */
    private void applyThemeColors(int primaryColor)
    {
        // -1 is reserved as the read-from-theme marker, so a colour whose int value is -1 is
        // handled the same way. With no toolbar theme attribute, the previous primaryColor stays.
        if (primaryColor == -1)
        {
            int baseThemeResId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (baseThemeResId != 0)
            {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, baseThemeResId));
            }
        } else
        {
            this.primaryColor = primaryColor;
        }

        // accentTint starts equal to primaryColor and is replaced by the theme's secondary text
        // colour, which is derived from primaryColor, when a toolbar theme exists.
        accentTint = this.primaryColor;
        int baseThemeResId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (baseThemeResId != 0)
        {
            accentTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, baseThemeResId), this.primaryColor);
        }

        // Controls missing from the layout are skipped one by one.
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null)
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
            buttonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null)
            buttonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. DAY_IN_MILLIS is 86,400,000 ms.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds)
    {
        Intent requestIntent = new Intent(
            "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.LOAD",
            null, this, Audio438007_PlaylistManager.class);
        requestIntent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME",
            "Audio438007_playlist.json");
        requestIntent.putExtra(
            "com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMilliseconds);
        startService(requestIntent);
    }

    /**
     * Without the menu item yet, the request is remembered in refreshSpinning and replayed by
     * onCreateOptionsMenu. With the item, a progress view replaces its icon.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    /**
     * Restores the item's icon by clearing its action view, and drops any remembered request.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Builds the managed dialogs. Each creation of the info dialog inflates a fresh view, which
     * onPrepareDialog then fills.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // trackInfoView is replaced before the dialog is built around it, so
                // onPrepareDialog and onSaveInstanceState read the new view.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                return createOrGetTrackInfoDialog();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task yet, the cancel only closes the dialog, and the fields are
                        // left as they are.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog. It runs each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(
                        R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the no-title string instead.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }

                    // Each section hides its heading, divider and text together when its value is
                    // null or empty, so no empty block is shown. The album, year, stats and
                    // description sections below follow the same pattern.
                    View headingView = trackInfoView.findViewById(
                        R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(
                        R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(
                        R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(
                        R.id.album_heading);
                    lineView = trackInfoView.findViewById(
                        R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(
                        R.id.year_heading);
                    lineView = trackInfoView.findViewById(
                        R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(
                        R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(
                        R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(
                        R.id.description_heading);
                    lineView = trackInfoView.findViewById(
                        R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the dialog is laid out.
                                // Scrolling before layout would have no content to scroll over.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams fetch stream metadata unless the same URL failed last time. Assets and
            // files are read by their own tasks. Every path ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null)
                {
                    final AudioItem itemToShow = pendingTrackItem;

                    // Track info is loaded in a background task.
                    if (itemToShow.source.isLive())
                    {
                        // Skip fetching stream info for a URI that failed last time.
                        boolean newHtml = isNewHtml(itemToShow.url);
                        // A stream whose last fetch failed goes straight to empty metadata instead
                        // of being fetched again.
                        if (newHtml)
                        {
                            pendingTrackItem = itemToShow;

                            MetadataTask.Listener observer =
                                new MetadataTask.Listener()
                                {
                                    @Override
                                    public void onMetadataLoaded(Object metadata)
                                    {
                                        boolean success = metadata != null;
                                        StreamMetadata result = (StreamMetadata) metadata;
                                        String uri = itemToShow.url;
                                        if (success)
                                            lastBadHtml = null;
                                        else
                                            lastBadHtml = uri;

                                        showTrackInfo(itemToShow,
                                            success ? result : StreamMetadata.empty());
                                    }
                                };

                            StreamMetadataTask task = new StreamMetadataTask(observer);
                            metadataTask = task;
                            task.execute(itemToShow.url);
                        } else
                            showTrackInfo(itemToShow, StreamMetadata.empty());
                    } else
                    {
                        pendingTrackItem = itemToShow;

                        // The tags from asset and file reads are not used. The dialog shows the
                        // item's own title and description with empty stream metadata.
                        MetadataTask.Listener observer =
                            new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(Object tags)
                            {
                                showTrackInfo(itemToShow, StreamMetadata.empty());
                            }
                        };

                        if (itemToShow.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(observer);
                            metadataTask = task;

                            try
                            {
                                // Example: folder "audio" and URL "a.mp3" open the asset
                                // "audio/a.mp3". An empty or null folder opens the URL as given.
                                String assetFilePath = itemToShow.url;
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    assetFilePath = audioFolder + '/' + assetFilePath;
                                AssetFileDescriptor fda = getAssets().openFd(
                                    assetFilePath);
                                task.execute(fda);
                            } catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(itemToShow,
                                                StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else
                        {
                            FileLoadTask task = new FileLoadTask(observer);
                            metadataTask = task;
                            task.execute(itemToShow.url);
                        }
                    }
                } else
                {
                    // With no pending item, the progress dialog is removed on the next loop pass
                    // instead of inside the prepare callback.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Example: URL "x" with lastBadHtml "x" gives false, while "y" gives true. A null URL gives
     * false.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the main thread swaps the progress dialog for the info
     * dialog. Stream metadata adds a song line and the stats, and the artist, album and year
     * fields are emptied.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Build the shoutcast stats.
                    String shoutcastStats = "";
                    // The empty metadata object is detected by identity, so only a real result
                    // builds the stats.
                    if (metadata != null && metadata != StreamMetadata.empty())
                    {
                        String lineEnding = System.getProperty("line.separator");

                        // A non-empty song title is placed under the item title after a blank
                        // line.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = trackItem.title + lineEnding + lineEnding +
                                metadata.getSongTitle();
                        else
                            trackInfoTitle = trackItem.title;

                        // A non-zero status counts as online. Listener counts and bitrate follow,
                        // one per line.
                        shoutcastStats = getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);

                        shoutcastStats += lineEnding
                            + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastStats += lineEnding
                            + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners);
                        shoutcastStats += lineEnding
                            + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners);
                        shoutcastStats += lineEnding
                            + getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate);
                    } else
                        trackInfoTitle = trackItem.title;
                    trackInfoShoutcast = shoutcastStats;

                    // These three are always emptied here, so their sections stay hidden for any
                    // item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service is not on
     * this playlist, everything resets to the idle state.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    // Already playing. May have missed some notifications.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been found yet, no status
                    // is stored, or the no-track text is showing.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(
                            R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    String totalDisplay = "0:00";
                    if (totalDuration != -1)
                        totalDisplay = TimeFormatter.format(totalDuration);
                    setTotalTimeText(totalDisplay);

                    // Only a playing service starts the once-per-second progress updates.
                    if (audioService.isPlaying())
                    {
                        // Start updating UI.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    // Not prepared yet.
                    seekBar.setProgress(0);
                }
                // Seeks only for user drags on this playlist. The time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            // Update the text field with progress in milliseconds.
                            setCurrentTimeText(
                                TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // The playing flag is narrowed again by updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                // The idle state is a disabled seek bar, 0:00 times, the no-track title, no
                // blinking, and a redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the position every 1000 ms and reposts itself only while the service reports
     * playing. A pause or a stop ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar, which clamps it to 0, and the
                    // label shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Continue updating UI.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Nothing happens until the current-time view has been found. Otherwise it stops the blinker
     * and leaves the label visible.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set by onCreateOptionsMenu only while refreshNeeded. The spinner methods treat null as no
     * menu yet.
     */
    private MenuItem refreshItem;

    /**
     * SHUFFLE tints the current icon with primaryColor. Any other mode restores the shuffle icon
     * with accentTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode value)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(
            R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;
        switch (value)
        {
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                shuffleButton.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
     * primaryColor. OFF shows the repeat icon tinted with accentTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode value)
    {
        ImageView repeatButton = (ImageView)findViewById(
            R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (value)
            {
                case ONE_TRACK:
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A swatch of -1 means none, and the controls keep their background. The primary colour is
     * passed on, where -1 again means reading it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(
                R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(primaryColor);
    }

    /**
     * The last swatch colour, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * True when the track arrays need the manager to expand them. It decides whether onStop saves
     * and whether onRestart reloads, and is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Inflates the toolbar menu, then pins or removes share and keeps or removes refresh according
     * to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
            R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(
                    R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // A spinner asked for before this menu existed is started now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass call takes the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Bindings and receivers were
     * already released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // The service itself keeps running. Only the activity's reference goes.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Routes the control buttons. Play, pause and stop need a bound service. Previous and next go
     * to the service when it is on this playlist, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        // Play sends the playlist's current index, or 0 when there is no playlist, together with
        // the player type.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // When the service is on another playlist, previous and next move the highlighted row and
        // redraw the list, and nothing plays.
        if (id == R.id.prev)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio438007.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next)
        {
            if (isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(intent);
            } else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(Audio438007.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(
                    R.string.audio_shuffle_is_on));
            } else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(
                    R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
        // step.
        if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    // Change to ONE_TRACK.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Change to ALL_TRACKS.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Change to OFF.
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, stores REPEAT_MODE,
     * and shows the message when there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Stored in the named file that getRepeatMode reads, so the mode survives restarts.
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0)
            showToast(displayMessage);
    }

    /**
     * Applies the mode to both playlists, redraws the indicator, stores PLAYLIST_MODE, and shows
     * the message when there is one. Choosing SHUFFLE reshuffles the local playlist each time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String displayMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist gets the same mode even when it belongs to another screen.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The local playlist was just shuffled, so a service playlist with the same items
                // is not shuffled a second time. With no local playlist, it counts as the same and
                // stays unshuffled.
                boolean servicePlaylistIsSame = playlist != null ?
                    servicePlaylist.hasSameItems(playlist) : true;
                if (!servicePlaylistIsSame)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());

                editor.commit();
            }
        }

        if (displayMessage != null && displayMessage.length() > 0)
            showToast(displayMessage);
    }
}
