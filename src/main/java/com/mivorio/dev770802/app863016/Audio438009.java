/*
 * Shows a list of audio tracks with a control bar (play and pause, previous and next, seek bar,
 * shuffle and repeat indicators) and drives playback by binding to AudioService and sending it
 * intents. The playlist is either built directly from resource arrays or, when the tracks are
 * expandable, loaded or expanded through Audio438009_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver handles. onStart binds the audio and cache services and registers local
 * receivers, and onStop reverses all of it, so service references and receivers are live only
 * between those two calls. Broadcasts from the audio service update the title, seek bar and
 * buttons, while CacheSyncTask reconciles each track's cache record with files on disk and with
 * the playing state. Row context menus set ringtones after permission checks, share, show track
 * info through managed dialogs and drive downloads.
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

public class Audio438009 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistRowListener,
        PlaylistAdapter.PlaylistRowMenuListener {

    private static boolean sessionFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * A value of -1 means no resource has been chosen yet; onCreate replaces it with
     * AppInfo.getDefaultId, and the share paths use it to name the app when no track text is
     * available.
     */
    int appNameRes = -1;

    /**
     * Set only when onToolbarSwatchReady receives a vibrant colour other than -1; it is then used
     * as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Together with the next field this records a ringtone request that is waiting on a
     * permission. The code is 1 for ringtone, 2 for notification sound and 3 for alarm, and -1
     * means nothing is pending; every outcome of the permission flow resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist row index passed from onContextItemSelected, which setRingtone later uses
     * as the track index; -1 means nothing is pending.
     */
    private int permissionTrackType = -1;
    /**
     * Last text passed to setTrackTitle. Several methods compare it with the no_track string to
     * decide whether a newer title may overwrite it, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * Created lazily by showToast on the first non-empty message and then reused, so each later
     * message is shown through the same Toast object.
     */
    private Toast toast = null;
    /**
     * Both tints are overwritten by applyToolbarTheme. The active tint colours the play, pause,
     * previous and next icons, the title, the time texts and indicators whose mode is on; the
     * inactive tint colours shuffle and repeat indicators whose mode is off.
     */
    private int activeTint = 0xDFFFFFFF,
            inactiveTint = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; bindRequested
     * stops onStart and playTrack from binding again while a connection is still on its way. The
     * remaining flags decide which context menu entries and the share action exist.
     */
    private boolean serviceBound = false,
            bindRequested = false,
            ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true,
            shareMenuEnabled = true;

    /**
     * Obtained in onCreate; onStart registers all three receivers through it and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until audioConnection connects and cleared again in onDestroy, so nearly every use is
     * guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's onServiceConnected and either its disconnect or the unbind in
     * onStop.
     */
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheManager pendingCacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A new task is started each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggled by the titleBlinker runnable on every run, alternating whether the current-time view
     * is shown.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; the track info callbacks use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate; -1 means the display could not be read.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played at
     * most once, from onServiceConnected or refreshPlaylistView, whichever finds both playlist and
     * service first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in onSaveInstanceState while the
     * dialog is showing and applied again by onPrepareDialog after the description is filled in.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of the track info dialog. setTrackInfo or
     * TrackInfoListener fill them, onPrepareDialog reads them for dialog 2, and they survive a
     * restart through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. A non-null value tells onPrepareDialog for dialog 3 to
     * start a lookup, and it is saved as a parcelable so a restored activity can restart that
     * lookup.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The lookup task currently running, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    MetadataTask infoTask;
    /**
     * isNewHtml compares urls against it so a live stream with this url is not queried for
     * metadata again. Declared volatile, so a write from another thread is seen by the main
     * thread; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // playlist stuff
    private boolean playlistExpandable;
    /**
     * Set on a fresh start so track 0 plays once the playlist and the service are both available;
     * cleared after that attempt whether or not anything played.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null when the menu has not been created yet or
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
     * can show the progress once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from showing the track info dialog until it is confirmed or cancelled; onPrepareDialog
     * skips filling the dialog when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. When the service already holds a matching playlist,
     * onServiceConnected replaces this field with the service's own instance so both work on the
     * same object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView,
            totalTimeView,
            trackTitleView;

    private ImageButton playButton,
            pauseButton;

    // region Private classes - CacheSyncTask, PlaylistManagerReceiver
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by cacheConnection right before execute, because doInBackground reads this
         * activity's playlist, audioService and cacheService from the background thread. The task
         * returns true when at least one cache record was changed.
         */
        Audio438009 activity;

        /**
         * Walks every playlist item and, for each url the cache service tracks, reconciles the
         * record with the disk: an available record whose file is gone loses its flag, and a
         * DOWNLOADED record becomes available again or falls back to NONE. With the audio service
         * bound it also queues downloads and stamps the play state of the current item.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled every existence check below is false, so available records
                // lose their flag and DOWNLOADED records are reset to NONE.
                boolean checkForFiles = CachePrefs.isCacheEnabled();
                boolean downloadQueuedTracks = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // current one so no row of this playlist matches it.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem state = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        // Checked once per item so the cancel from onStop ends the loop early;
                        // items already handled keep their changes.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.matches(state);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                // A record marked available whose file no longer exists loses the
                                // flag; when the file is still there nothing changes.
                                if (cached.available) {
                                    boolean exists = checkForFiles
                                            && activity.isCachedFileAvailable(cached.cachePath);
                                    if (!exists) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = checkForFiles
                                            && activity.isCachedFileAvailable(cached.cachePath);
                                    if (exists) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued tracks are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream. A record left at
                                // PLAYING or STREAMING for a track that is not the service's
                                // current one is set to STOPPED.
                                CacheItem.CacheState status = cached.state;
                                if (downloadQueuedTracks
                                        && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item of the playlist the service is playing gets
                            // STREAMING or PLAYING while it plays and PAUSED while paused; in any
                            // other service state the record is left alone and the loop moves on.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playStatus;
                                if (activity.audioService.isPlaying()) {
                                    playStatus = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    playStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; play states are not
                    // touched because there is nothing to compare them with.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cached = activity.cacheService.getItem(uri);
                                if (cached.available) {
                                    boolean exists = checkForFiles
                                            && activity.isCachedFileAvailable(cached.cachePath);
                                    if (!exists) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = checkForFiles
                                            && activity.isCachedFileAvailable(cached.cachePath);
                                    if (exists) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the main thread after doInBackground; the whole list is redrawn only when the
         * task was not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null
                        && (activity.recyclerView.getAdapter() != null)) {
                    activity.recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        } // onPostExecute

        @Override
        protected void onCancelled() {
        } // onCancelled
    } // CacheSyncTask

    /**
     * Receives the playlist manager's local broadcasts: a loaded or expanded playlist replaces the
     * one shown, a failed load starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // hand the loaded playlist to the service only if it has none or the same one
                final boolean sync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist)));
                // Modes are read from preferences, so the user's current shuffle and repeat choice
                // replaces whatever the loaded file stored.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the playlist through its static current playlist rather
                // than through the intent; when that is null nothing on screen changes.
                Playlist pl = Audio438009_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync flag was computed against the previous playlist field, before the
                    // reassignment above, so it tells whether the service held no playlist or the
                    // one this screen had been showing.
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the playlist back through the manager so the applied modes are stored
                    // with it.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateControls();
                    // If the service was already paused on this playlist, the time display starts
                    // blinking as it does after a pause broadcast.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // expand the playlist
                startPlaylistExpand();
            } else if ("com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded playlist, but nothing is saved here, since the
                // expand request asked the manager to save after expanding. The refresh progress
                // is hidden even when no playlist came back.
                final boolean sync = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio438009_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // noop
            } else if ("com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that is not one of them. Of the errors, only
                // ERROR_EXPANDING changes the screen, by hiding the refresh progress.
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        } // onReceive
    } // PlaylistManagerReceiver

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev770802.app863016.SetRingtoneService.ERROR".equals(action)) {
            }
        } // onReceive
    } // SetRingtoneReceiver
    // endregion

    private void syncPlaylistToService(Playlist newPlaylist) {
        // Hands newPlaylist to the bound service while keeping the track the service has selected.
        // If the service holds a different playlist that still matches newPlaylist, the selection
        // is carried over, first by index and otherwise by finding the service's current item in
        // newPlaylist by item, then by url. If the service's playlist does not match at all, the
        // method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            // get service playlist
            Playlist plService = audioService.getPlaylist();
            if (plService != null) {
                Playlist.reset();
                if (!plService.isEqualTo((Object) playlist)) {
                    // only update if service playlist is same as playlist
                    if (!plService.matches(newPlaylist)) {
                        return;
                    }
                    // get selected index from service
                    int n = plService.getCurrentIndex();
                    // check service track item same as playing item
                    if (n == -1
                            || !AudioItem.matches(plService.getItem(n), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // check for same selected item in playlist
                            n = newPlaylist.indexOf(item);
                            if (n == -1) {
                                n = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            n = -1;
                        }
                    }
                    // A result of -1 fails this check, so newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(n)) {
                        newPlaylist.setCurrentIndex(n);
                    }
                }
                // Copies the service's playback state into the new playlist before the service
                // receives it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    } // syncPlaylistToService

    // region Service stuff (AudioService, AudioCacheService)
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes. It refreshes the controls,
        // resumes blinking for a paused track of this playlist, reconciles which playlist object
        // the service and this activity share, and then performs any pending one-time auto-play.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceRef; the result is null-checked below
            // before any use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // if we already have a playlist loaded, hand it to the service
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that matches this one, the
                // activity adopts the service's instance and points the adapter at it so both
                // sides see the same object. If the service holds nothing or an empty list, it
                // receives this playlist; an unrelated non-empty playlist is left untouched.
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.matches(pl)) {
                        playlist = pl;
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack from the launching intent wins over the fresh-start
                // auto-play of track 0. Both are cleared so auto-play happens once, and neither
                // interrupts this playlist: they play only when the service is stopped, or paused
                // on another playlist. refreshPlaylistView does the same when the playlist arrives
                // after the service.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist is loaded, because getShuffleMode and getRepeatMode can
            // fall back on the service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy, and bindRequested is reset only in onStop.
            serviceBound = false;
        }
    }; // audioConnection

    /**
     * On each connection the cache service is given its file names and a new CacheSyncTask is
     * started; an AsyncTask instance can run only once, so a fresh one is created every time.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audio438009_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio438009.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            pendingCacheTask = null;
        }
    }; // cacheConnection

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every audio broadcast is ignored unless the service is on this activity's playlist,
            // so events of another playlist never touch this screen.
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.STATE");
                // Enum.valueOf throws if the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button is shown, blinking stops and the position starts from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the title is blanked, unless it already shows the no-track text,
                    // which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null
                                && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so each row shows the current state;
                // recyclerView is created in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; it moves the seek bar and is also
                // formatted as the current time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev770802.app863016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title shows the no-track text. While the service is stopped and the
                // title is not already the no-track text, the title is blanked instead.
                String title = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(
                        R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev770802.app863016.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev770802.app863016.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver
    // endregion

    // region Run stuff - titleBlinker, progressUpdater
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        // Each run flips the current-time view between visible and invisible; TitleBlinker decides
        // when it runs. stopTitleBlink forces the view visible again, so stopping never leaves the
        // time hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    }); // titleBlinker

    /**
     * Refreshes the seek bar and current time from the service, then posts itself again with a
     * 1000 ms delay only while the service reports playing, so the chain ends by itself on pause
     * or stop and updateControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the time text then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio438009.this.progressUpdater, 1000L);
                }
            }
        }
    }; // progressUpdater
    // endregion

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    } // formatTime

    private void setCurrentTime(String timeText) {
        // The view is looked up once and kept; if the layout has no such view the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    } // setCurrentTime

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    } // setTotalTime

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so later comparisons with the
        // no-track text still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitle

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast

    private void updatePlayPauseButtons(boolean state) {
        // The pause button shows only when the caller reports playing and the service is on this
        // playlist; otherwise the play button shows. Exactly one of the two is visible after each
        // call.
        boolean playing = (state && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons

    /**
     * Mode choices live in this named private preferences file, separate from the activity
     * preferences that refreshPlaylistView and savePlaybackState use for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev770802.app863016.AudioActivity", Context.MODE_PRIVATE);
    } // getPrefs

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name decides, with SEQUENTIAL when nothing is stored; valueOf throws for a
        // stored name that is not a ShuffleMode. The fallback below, to the playlist's mode, then
        // the service's, then SEQUENTIAL, is reached only when getPrefs returns null.
        Playlist.ShuffleMode mode = prefs != null
                ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode
                    : (audioService != null) ? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    } // getShuffleMode

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as getShuffleMode: the stored REPEAT_MODE name decides with OFF as default,
        // and the playlist, service and OFF fallbacks are used only without a preferences object.
        Playlist.RepeatMode mode = prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode
                    : (audioService != null) ? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }
        return mode;
    } // getRepeatMode

    private void applyToolbarTheme(int toolbarColor) {
        // A colour of -1 asks for the theme's primary text colour as the active tint; any other
        // value is used as it is. The inactive tint starts equal to the active one and is replaced
        // by the theme's secondary text colour when the toolbar theme attribute resolves.
        if (toolbarColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, theme));
            }
        } else {
            activeTint = toolbarColor;
        }
        // default to same shade
        inactiveTint = activeTint;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, theme), activeTint);
        }
        // play icon
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // track title
        TextView taskTitleTextView = (TextView) findViewById(R.id.track_title);
        if (taskTitleTextView != null) {
            taskTitleTextView.setTextColor(activeTint);
        }
        // current time
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeTint);
        }
        // previous icon
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // next icon
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // shuffle mode icon
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator recolour them according to the current modes.
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        // repeat mode icon
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        // total time
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeTint);
        }
    } // applyToolbarTheme

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M, writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    } // canWriteSettings

    private boolean hasTelephony() {
        // Reports true when no TelephonyManager is available; otherwise true unless the phone type
        // is PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    } // hasTelephony

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons, so each listener passed in must switch on the
        // button it is given.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    } // showConfirmDialog

    private void requestWriteSettings(int requestCode, int id) {
        // request WRITE_SETTINGS permission
        permissionRequestCode = requestCode;
        permissionTrackType = id;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev770802.app863016"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackType = -1;
                    }
                });
    } // requestWriteSettings

    private void requestWriteStorage(int requestCode, int id) {
        // request WRITE_EXTERNAL_STORAGE permission
        permissionRequestCode = requestCode;
        permissionTrackType = id;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio438009.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; the pending
            // request is cleared right after.
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(permissionTrackType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackType = -1;
        }
    } // requestWriteStorage

    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        // The mode is applied to both this activity's playlist and the service's. SHUFFLE reorders
        // this playlist, and reorders the service's only when it does not hold the same items as
        // this one or this activity has no playlist.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = (audioService != null) ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? !pl.hasSameItems(playlist) : true) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so getShuffleMode reads the new value right after this
        // call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    } // setShuffleMode

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other
        // mode restore the shuffle drawable with the inactive tint.
        ImageButton playlistIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playlistIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    playlistIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    playlistIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    playlistIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    playlistIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateShuffleIndicator

    private void setRepeatMode(Playlist.RepeatMode mode, String info) {
        // The service gets the mode through its setter while the local playlist field is set
        // directly; the choice is stored like the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    } // setRepeatMode

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS get the active
        // tint, OFF and other modes the inactive tint.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    } // updateRepeatIndicator

    private void updateModeIndicators() {
        // Both indicators follow the stored modes, so they match what getShuffleMode and
        // getRepeatMode report.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    } // updateModeIndicators

    private void setRingtone(int trackIndex, int type) {
        // Checks run in this order, each ending with a toast: external storage mounted, a playlist
        // loaded, a valid row with an item, not a live stream, and for ringtones a phone radio.
        // Only then is SetRingtoneService started with the item, the playlist folder and the
        // RingtoneManager type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    } // setRingtone

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used in this activity are named; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return (getString(R.string.ringtone));
            case RingtoneManager.TYPE_NOTIFICATION:
                return (getString(R.string.notification_sound));
            case RingtoneManager.TYPE_ALARM:
                return (getString(R.string.alarm_sound));
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    } // getRingtoneTypeName

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    } // getAnalyticsEventName

    private void playTrack(int trackIndex) {
        // The index is set on the playlist first, but the item is fetched from the adapter, so
        // nothing is started without an adapter, a matching item or a bound service. The service
        // gets this playlist and a play intent carrying the index. The title view is dropped so it
        // is looked up again; if the service is not bound yet, the play intent is also used to
        // bind, and the controls refresh from onServiceConnected instead.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    } // playTrack

    private void showRefreshProgress() {
        // Before the options menu exists only the request is remembered; onCreateOptionsMenu
        // replays it once the refresh item is found.
        boolean pending = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.action_refresh_progress);
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    } // showRefreshProgress

    private void hideRefreshProgress() {
        // Also forgets any remembered request, so a later menu creation does not bring the
        // progress back.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    } // hideRefreshProgress

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    } // resetProgress

    private void startTitleBlink() {
        // TitleBlinker controls the timing; the runnable only toggles the current-time view.
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    } // startTitleBlink

    private void stopTitleBlink() {
        // Skipped when the current-time view was never looked up; the blinker's runnable has
        // nothing to toggle in that case either.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // stopTitleBlink

    private void updateControls() {
        // The seek bar is looked up on every call because onStop drops the reference. With the
        // service on this playlist, the seek bar is enabled and synced with the duration, title,
        // position and total time, and progress updates are scheduled while playing. Otherwise
        // every control is reset to its no-track state and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's title is used only when there is no title yet or it shows the
                // no-track text, so an error message or a title blanked by the receiver stays on
                // screen.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total time.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only drags by the user count; they seek the
            // service only while it is still on this playlist, but the time text follows the drag
            // in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The play and pause buttons follow the service's playing state; the stopped-state
            // reset below is skipped by the return.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    } // updateControls

    private boolean isCachedFileAvailable(String fileName) {
        // False for a null or empty name or when the cache service is not bound; otherwise the
        // file at the path the cache service builds must exist. CacheSyncTask calls this from its
        // background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    } // isCachedFileAvailable

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // getActivityTypeForAnalytics

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438009_activity_title);
    } // getActivityTitleForAnalytics

    @Override
    public void onRowClick(int index) {
        // A negative row index is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } // override onRowSelected

    @Override
    public void onCreateRowMenu(ContextMenu menu, int index) {
        // Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
        // 6 track info) and its item id carries the row index; onContextItemSelected decodes both.
        // Nothing is added for an invalid row, the track info entry needs a non-null item, and the
        // ringtone entry also needs a phone radio.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // ringtones need a phone
                if (hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateRowContextMenu

    //region MivorioActivity overrides - isParentReachable, getParentClassNamesArray, isToolbarEnabled, setContentView, onCreate
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    } // isParentReachable

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    } // getHandleCustomWindowColor

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int statusBarColor) {
        // A vibrant colour of -1 means none was found and the controls keep their background; the
        // status bar colour goes to applyToolbarTheme, where -1 also means use the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(statusBarColor);
    } // onToolbarSwatchReady

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // override onDelayedAdLoad

    /**
     * Builds the screen and decides where the playlist comes from. After inflating the controls
     * and wiring clicks, it restores track-info and refresh state from savedInstanceState, reads
     * the auto-play extras from the launching intent, then either asks the manager to load, builds
     * the playlist from resources, or waits for the manager's broadcast while it is busy. Services
     * are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio438009_activity_title);

        // Inflate music controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as inflated id, the inflated root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up control handlers
        if (playButton == null) {
            // Play, pause, previous, next and the two mode indicators all report to onClick(View),
            // which dispatches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter is attached later, by refreshPlaylistView, once a playlist is available.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getDefaultId(this);
        }

        // Becomes true when the track info dialog was showing or a lookup was in progress before
        // the restart; it selects the zero maximum age for the playlist load below.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // restore track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title from before the restart is shown right away, before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // restore refresh action state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromBroadcastNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional; with no AutoPlayTrack the value stays -1, which disables
            // the explicit auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromBroadcastNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // a fresh start (not restored, not from the notification) auto-plays the first track
        autoPlayPending = (savedInstanceState == null)
                && !fromBroadcastNotification;

        if (!Audio438009_PlaylistManager.isLoading(this)) {
            // Taken only when the manager is not already loading; an expandable playlist is
            // requested from the manager, and any other is built here directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio438009_track_types,
                    R.array.Audio438009_track_files);
            if (playlistExpandable) {
                // The saved playlist file is read with a maximum age of one day. 0 is passed while
                // the track info dialog is showing or a lookup is in progress.
                needRefreshAction = true;
                // while the track info dialog is involved, accept any saved copy
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The playlist is built from the four resource arrays with its storage path,
                // AUTOMATIC source, the current modes and this class name, and shown at once. The
                // service is usually not bound yet, so any auto-play waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio438009/playlist_863016_770802_438009";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio438009_track_files,
                        R.array.Audio438009_track_titles,
                        R.array.Audio438009_track_descriptions,
                        R.array.Audio438009_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // manager is loading, wait for broadcast
            if (savedInstanceState == null) {
                // On a restored start the saved flags are kept; only a fresh start recomputes
                // whether the playlist is expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio438009_track_types,
                        R.array.Audio438009_track_files);
            }
            // if playlist is busy expanding, show progress
            if (Audio438009_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours are used until onToolbarSwatchReady supplies a toolbar colour.
        applyToolbarTheme(-1);
    } // onCreate

    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;
        // Metadata other than the shared empty instance adds the current song under the item
        // title, separated by a blank line, for example "Radio" and "Song" give "Radio", an empty
        // line, then "Song". The stream block lists online or offline by a non-zero status,
        // current and unique listeners, peak listeners, maximum listeners and bitrate, one per
        // line. Without metadata only the item title is kept and the stream section is left empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setTrackInfo

    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        // Lookup state is cleared at once, since the metadata callback may run off the main
        // thread; the dialog swap itself is posted to the handler, which removes the progress
        // dialog 3, fills the fields and shows dialog 2 with the scroll reset to the top.
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    } // showTrackInfo

    /**
     * Used for live streams: the loaded object is cast to StreamMetadata and passed on to
     * showTrackInfo.
     */
    class MetadataListener implements MetadataTask.Listener {
        AudioItem item;

        MetadataListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(Object metadata) {
            showTrackInfo(item, (StreamMetadata) metadata);
        } // onMetadataLoaded
    } // MetadataListener

    /**
     * Used for assets and files: the loaded tags arrive as an AudioItem, and a null result is
     * replaced by an empty item so every field reads from that.
     */
    class TrackInfoListener implements MetadataTask.Listener {
        AudioItem item;

        TrackInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onMetadataLoaded(Object tags) {
            AudioItem found = tags != null ? (AudioItem) tags : AudioItem.empty();
            onTrackInfoLoaded(found.title, found.album, found.artist, found.year);
        }

        public void onTrackInfoLoaded(final String title, final String album,
                                      final String artist, final String year) {
            // Clears the lookup state, then posts the swap from the progress dialog to the info
            // dialog. The found title wins only when non-empty; otherwise the playlist's title is
            // used, and the description always comes from the playlist item. The stream section is
            // emptied.
            infoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        } // onTrackInfoLoaded
    } // TrackInfoListener

    /**
     * Posted when an asset cannot be opened; it shows the info dialog with only the playlist's
     * title and description.
     */
    class TrackInfoFailure implements Runnable {
        AudioItem item;

        TrackInfoFailure(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            removeDialog(3);
            setTrackInfo(item, null);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
        }
    } // TrackInfoFailure

    /**
     * Posted when the progress dialog has no item to look up; it just removes that dialog.
     */
    class NoTrackRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
        }
    } // NoTrackRunnable

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog: its view is kept in trackInfoView so onPrepareDialog
        // can fill it and onSaveInstanceState can read its scroll position, and both OK and cancel
        // clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel aborts
        // the running lookup.
        switch (id) {
            case 2: {
                // track info dialog
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                // progress while the track info is read
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface infoDialog) {
                        // Cancelling only acts while a lookup is running; the task is interrupted,
                        // the pending item forgotten and the dialog removed so the next
                        // showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return (dialog);
            }
            default:
                return super.onCreateDialog(id);
        }
    } // onCreateDialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every showDialog, so dialog 2 is refilled from the current fields and dialog 3
        // starts a new lookup each time it appears.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // A restored dialog is left as it is until showingTrackInfo is set again.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                // title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleTextView.setText((trackInfoTitle != null
                            && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null
                        || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                // album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null
                        || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                // year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null
                        || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null
                        || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                // description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is applied in a posted runnable so it happens after the
                            // new description has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            } break;
            case 3: {
                // Chooses the lookup by the item: live streams query stream metadata unless their
                // url was last seen as bad html, assets are read through a file descriptor, and
                // other items are loaded from their url. Without an item the progress dialog is
                // just removed on the next handler turn.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // a stream whose page came back as bad html is not queried again
                        if (!isNewHtml(item.url)) {
                            // The empty metadata makes setTrackInfo show only the playlist's title
                            // and description.
                            showTrackInfo(item, StreamMetadata.empty());
                            break;
                        }
                        gettingTrackInfoItem = item;
                        MetadataListener listener = new MetadataListener(item);
                        MetadataTask metadataTask = new StreamMetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.url;
                                // The playlist is still null after a restore while it loads.
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prepended, so folder "music" and url
                                // "a.mp3" open "music/a.mp3"; a null or empty folder opens the url
                                // as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException err) {
                                // A failed open clears the lookup state and posts
                                // TrackInfoFailure, which shows the basic info instead.
                                err.printStackTrace();
                                infoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(item));
                                }
                            }
                        } else {
                            FileLoadTask loadTask = new FileLoadTask(listener);
                            infoTask = loadTask;
                            loadTask.execute(item.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new NoTrackRunnable());
                    }
                }
            } break;
        }
    } // onPrepareDialog

    // region On click stuff
    private boolean isNewHtml(String url) {
        // A null url counts as already seen, so a live item without a url is not queried.
        return url != null && (!url.equals(lastBadHtml));
    } // isNewHtml

    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" from the parts that are present, for example title
        // "Song", artist "X" and year "1999" give "Song (X, 1999)". The url is appended when the
        // item says it should be shared, a missing title falls back to the url, and the result is
        // wrapped in the listening_to text.
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album,
                    artist = item.artist,
                    year = item.year;
                boolean include_album = album != null && album.length() > 0,
                    include_artist = artist != null && artist.length() > 0,
                    include_year = year != null && year.length() > 0;
                if (include_album || include_artist || include_year) {
                    name += " (";
                    if (include_album) {
                        name += album;
                        if (include_artist) {
                            name += ", " + artist;
                        }
                        if (include_year) {
                            name += ", " + year;
                        }
                    } else if (include_artist) {
                        name += artist;
                        if (include_year) {
                            name += ", " + year;
                        }
                    } else if (include_year) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.shouldShareUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }
                title = name;
            } else { // use the uri if the title is missing
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    } // describeTrack

    @Override
    public void onClick(View v) {
        // A null view gives -1 and is ignored.
        int id = (v != null) ? v.getId() : -1;
        if (id == -1) {
            return;
        }
        if (id == R.id.play) { // play/resume
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; before the service is bound the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service is on this playlist the request goes to the service; otherwise
            // only the local selection moves and the list is redrawn, with a toast when no
            // playlist is loaded.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    } // onClick

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service is bound and its playlist matches this activity's, whatever
        // the playback state.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    } // isPlayingCurrentPlaylist

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an action with its icon, or removed when sharing from the
        // menu is off. The refresh item is kept only when a refresh action is needed, and a
        // progress request remembered earlier is shown once it exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // set up share menu item
        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // hook playlist stuff to menu
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // prepare shuffle menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                boolean normal = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                MenuItem mode = shuffleMenu.findItem(
                        normal ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        // prepare repeat menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem mode = repeatMenu.findItem(modeId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu

    private void loadPlaylist(long ttl) {
        // The ttl becomes the manager's maximum age in milliseconds for the saved file. The answer
        // comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start
        // an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.action.LOAD",
                null, this, Audio438009_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME",
                "Audio438009_playlist.json");
        loadIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(loadIntent);
    } // loadPlaylist

    private void startPlaylistExpand() {
        // The manager's current playlist is seeded with one built from the path, AUTOMATIC source,
        // current modes and class name, while the resource arrays travel in the intent. The
        // manager is asked to save after expanding, and the refresh progress shows until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        Intent expandIntent = new Intent(
                "com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio438009_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio438009/playlist_863016_770802_438009";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio438009_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio438009_track_files);
        expandIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio438009_track_titles);
        expandIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio438009_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio438009_track_types);
        expandIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME",
                "Audio438009_playlist.json");
        expandIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    } // startPlaylistExpand

    private void refreshPlaylistView() {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // scrolls to the position stored by savePlaybackState, defaulting to row 0. The one-time
        // auto-play below follows the same rule as onServiceConnected for a playlist that arrives
        // after the service.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio438009);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore previous position of list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSameService = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameService)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean isSameService = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSameService)) {
                playTrack(0);
            }
        }
        // Reached after either auto-play attempt, so the fresh-start auto-play is dropped once an
        // explicit track has been handled.
        autoPlayPending = false;
    } // refreshPlaylistView

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself reaches the manager through
        // its static current playlist, which is set before the service starts.
        Intent saveIntent = new Intent("com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.action.SAVE",
                null, this, Audio438009_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME",
                "Audio438009_playlist.json");
        Audio438009_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    } // savePlaylist

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave processed false, so they also reach the superclass, whose answer is
        // returned; every other handled item returns true.
        boolean processed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                String title = "";
                // With a track loaded the text comes from the service's now-playing title, unless
                // it is the no-track text, plus the url when the item says it should be shared.
                // Otherwise the playlist's current item is described, and with no text at all the
                // app name fills the listening_to text.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeTrack(playlist.getCurrentItem());
                }
                String shareText = title.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getName(this, appNameRes))
                        : title;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position and play state are stored before the playlist is expanded
                // again, so the restored list can scroll back to the same row.
                savePlaybackState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    } // onOptionsItemSelected

    @Override
    protected void onPause() {
        super.onPause();
        // Position and play state are stored on every pause, so refreshPlaylistView can scroll
        // back after a restart.
        savePlaybackState();
        retainingInstance = false;
    } // onPause

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible; with a
            // playlist its state name and current index are stored too. commit writes
            // synchronously.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            // save to shared preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    // save state if available
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    } // savePlaybackState

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    } // onRestoreInstanceState

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained, which onPause clears again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The pending lookup item, the bad-html url, the dialog fields and the refresh flags are
        // all stored under the keys onCreate reads back. The scroll offset is captured only while
        // the dialog is showing.
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    } // onSaveInstanceState

    @Override
    protected void onDestroy() {
        // stop any track info lookup
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy

    // region overrides from Activity - onRestart, onStart, onStop
    @Override
    protected void onRestart() {
        // Only expandable playlists react. If the manager last reported EXPANDED the playlist is
        // expanded again, and if it reported SAVED it is reloaded; other states leave the current
        // list.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio438009_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved playlist is reloaded with the same one-day age limit used in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    } // onRestart

    @Override
    protected void onStart() {
        // Each resource is acquired only when missing: the audio bind is skipped while bound or
        // already requested, the cache bind while bound, and each receiver is created only when
        // null, so a repeated onStart never registers twice. The controls are refreshed at the
        // end, before any connection has arrived.
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // Create the service Intent and Bind to it
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev770802.app863016.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneGroupIntentFilter = new IntentFilter(
                    "com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET");
            setRingtoneGroupIntentFilter.addAction("com.mivorio.dev770802.app863016.SetRingtoneService.ERROR");
            setRingtoneGroupIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneGroupIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }
        updateControls();
    } // onStart

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds both services, including an audio bind still in progress, and unregisters
        // all three receivers. The cached title view and seek bar are dropped so the next start
        // looks them up again.
        super.onStop();

        if (playlistExpandable) {
            if (!Audio438009_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    } // onStop
    // endregion

    //region AudioActivity-specific overrides (onBackPressed, onActivityResult, onRequestPermissionsResult, onUserLeaveHint)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If the settings grant now exists and a
        // ringtone request is pending, it continues with the storage permission; otherwise the
        // pending request is cleared.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && permissionTrackType != -1) {
                        requestWriteStorage(permissionRequestCode,
                                permissionTrackType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestWriteStorage; a grant sets the sound of the stored row for
        // the matching type. The pending request is cleared after any result, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackType = -1;
    } // onRequestPermissionResult

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint
    //endregion

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index and the group id the action, as set up in
        // onCreateRowMenu; an item id of -1 goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            // Setting a sound needs the system-settings grant first when it is missing; after that
            // the storage permission is checked.
            case 1: // set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(1,
                                index);
                    } else {
                        requestWriteSettings(1,
                                index);
                    }
                }
                break;
            case 2: // set notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(2,
                                index);
                    } else {
                        requestWriteSettings(2,
                                index);
                    }
                }
                break;
            case 3: // set alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStorage(3,
                                index);
                    } else {
                        requestWriteSettings(3,
                                index);
                    }
                }
                break;
            case 4: // share
                // The share text comes from describeTrack; a missing item or playlist shows a
                // toast and shares nothing.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = describeTrack(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // header- track info
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download and play
                // Only cacheable, non-live items are handled. A play intent for this row, carrying
                // the playlist id, the manager's action prefix, the title and a pending load
                // intent, is wrapped in an immutable PendingIntent. Each PendingIntent gets its
                // own IdGenerator request code so one does not replace another. The download then
                // starts through the bound cache service, or through a DOWNLOAD intent with
                // auto-play when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.source.isLive())) {
                        int code = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev770802.app863016.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio438009_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev770802.app863016.extra.TITLE", title);
                        }
                        Intent loadManagerIntent = Audio438009_PlaylistManager.createLoadIntent(this,
                                "Audio438009_playlist.json");
                        playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadManagerIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingPlay = PendingIntent.getService(this, code,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return (true);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download track
                // A cacheable, non-live item is downloaded through the bound cache service, or
                // through a DOWNLOAD intent without auto-play when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && (!audioItem.source.isLive())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; otherwise the request is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when the row is the service's current track in this
                // playlist; any other row leaves playback alone.
                if (audioService != null
                        && playlist != null
                        && (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17: // stop
                if (audioService != null
                        && playlist != null
                        && (playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))) {
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18: // reset progress
                // For the service's current track the playback seeks to 0 and the cached progress
                // is reset; for other rows only the cached progress is reset, which needs the
                // bound cache service. The list is redrawn only when something was reset.
                if (audioService != null
                        && playlist != null) {
                    boolean reset = false;
                    boolean same = (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index));
                    if (same) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev770802.app863016.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return (true);
    } // onContextItemSelected
}
