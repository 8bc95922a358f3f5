/*
 * Hosts an audio player screen that lists a playlist, drives a bound playback service and keeps a
 * bound cache service in step with that list. onCreate either builds the playlist at once from
 * resource arrays or asks the playlist manager service to load a stored JSON copy; when a load
 * fails, the list is expanded from those arrays instead. onStart binds both services and registers
 * three local broadcast receivers, which react to manager results and playback state changes;
 * onStop undoes all of this. Row context menus set a track as ringtone, notification or alarm
 * sound, share it, show its track info or control cache downloads. Shuffle and repeat modes are
 * stored in shared preferences and read again each time they are needed.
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
import android.content.res.Resources;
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

import com.mivorio.dev770802.app863016.Playlist.AdvanceReason;
import com.mivorio.dev770802.app863016.Playlist.RepeatMode;
import com.mivorio.dev770802.app863016.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio438004 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistRowListener, PlaylistAdapter.PlaylistRowMenuListener {
	/**
	 * One checker is shared by every instance of the activity; isParentReachable queries it with
	 * the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in playbackConnection.onServiceConnected and cleared in onDestroy;
     * almost every use tests it for null first, because bindService connects asynchronously.
     */
    private AudioService audioService;
    /**
     * Created in onCreate, so onStart, which binds with it, depends on onCreate having run first;
     * playTrack also binds with it when the service is not yet bound.
     */
    private ServiceConnection playbackConnection;
    /**
     * -1 means unset; onCreate replaces it with AppInfo.getDefaultId, and the share actions use
     * the resulting app name as fallback text when no track text can be built.
     */
    int appNameRes = -1;

    /**
     * Menu group of a set-as-sound request still waiting for a permission step, or -1 when none is
     * waiting. It is also passed as the permission request code, so onRequestPermissionsResult can
     * switch on it.
     */
    private int pendingType = -1;
    /**
     * Playlist row that belongs to pendingType; both are reset to -1 together whenever a request
     * finishes, is refused or is cancelled.
     */
    private int pendingPosition = -1;

    private LocalBroadcastManager localBroadcast;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Set only on a fresh launch that did not come from a notification; it is used at most once,
     * by refreshPlaylistView or by the service connection, to start track 0.
     */
    private boolean autoPlay;
    /**
     * True when the playlist comes through the manager service (load, expand, save) rather than
     * being built directly; it is kept in the saved state so a recreated activity keeps that path.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it takes priority over
     * autoPlay and is cleared after one attempt.
     */
    private int pendingAutoPlayTrack = -1;
    private View trackInfoView;
    /**
     * True while the track info dialog is shown; cleared by its OK button or cancel. A saved true
     * value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Started whenever the cache service connects and cancelled in onStop; the loop inside checks
     * isCancelled, so cancelling stops it between items.
     */
    private CacheUpdateTask cacheUpdateTask;
    private int toolbarColor;
    /**
     * True once the playback connection is up; together with serviceBinding it stops onStart from
     * binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and only reset in onStop, so it stays true after the
     * connection succeeds.
     */
    private boolean serviceBinding = false;
    /**
     * Guards both binding in onStart and unbinding in onStop of the cache service.
     */
    private boolean cacheBound;
    /**
     * Reference taken from the cache binder; while it is null the menu actions fall back to
     * starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private AudioCacheManager cacheClient;
    /**
     * Read from the podcast preferences again on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * These flags decide which entries onCreateRowMenu adds and whether onContextItemSelected acts
     * on them; shareInMenu also decides whether the toolbar share item is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Binds the cache service; on connection it must finish selectFile and requestLoad before
     * CacheUpdateTask is started, because the task immediately queries the service for tracked
     * items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.requestLoad("Audio438004_cache.dat");
            // owner has to be set before execute, because doInBackground reads the playlist and
            // both services through it.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.owner = Audio438004.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and cacheClient are cleared here; the cacheService reference
            // itself is left as it is.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Plays the tapped row through playTrack, which also makes it the playlist's current index. A
     * negative position is ignored.
     */
    @Override
    public void onRowClick(int rowPosition) {
        if (rowPosition < 0) {
            return;
        }
        playTrack(rowPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share line for one item: the title, then the non-empty parts of artist, album and
     * year in brackets, separated by commas, then the URL when the item asks for it. For example,
     * title "Song", empty artist, album "Live", year "2001" gives "Song (Live, 2001)". Without a
     * title the URL alone is used; a null item yields empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of the three parts is present; with
                // title alone the text stays just the title.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The assembled text is always passed through the listening_to format string, even when it
        // is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of set-as-sound. It records the request, then checks storage write permission:
     * if missing, it either explains why first (rationale dialog) or asks directly; if granted, it
     * applies the sound at once and clears the pending request. The menu group is the request
     * code, so the result comes back to onRequestPermissionsResult under the same constant.
     */
    private void requestSetSoundWithPermission(int requestType, int position) {
        pendingType = requestType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale dialog comes first when the system says an explanation is due; only
            // its OK button goes on to the actual permission request.
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog passes the same listener for both buttons, so "which" tells
                        // them apart; any choice but OK abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio438004.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed: ask straight away, using the menu group (1, 2 or 3) as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission already held: map the menu group to the RingtoneManager type and apply
            // it. Any other group applies nothing but still clears the pending request below.
            switch (requestType) {
                case MENU_GROUP_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored JSON playlist if it is no older than
     * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver; the second leads to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.LOAD", null, this, Audio438004_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", "Audio438004_playlist.json");
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the result of a track info lookup. It clears the running task and the pending item,
     * then, on the handler's thread, closes the progress dialog, fills the trackInfo fields and
     * opens DIALOG_TRACK_INFO, whose onPrepareDialog reads those fields. Artist, album and year
     * are blanked so values from an earlier file lookup do not appear for a stream.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        // The work is posted through the handler so the dialog calls run on the thread that
        // created the activity, even when this method is called from a task listener.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title = item.title;
                    String shoutcast = "";
                    // Stream details are added only for real metadata; with null or
                    // StreamMetadata.empty() the dialog shows just the title and description.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String stationName = metadata.getSongTitle();
                        if (stationName.length() > 0) {
                            title += newLine + newLine + stationName;
                        }
                        // A non-zero status is reported as online; the next lines list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // These fields are also written to the saved state, so the dialog can be
                    // filled again after recreation; the scroll position starts at the top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A stream whose lookup gave nothing is not asked again.
                    if (metadata == null && item.source.isLive()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * False for a null URL and for the stream whose last lookup returned nothing; onPrepareDialog
     * then shows empty metadata without starting a new lookup.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of set-as-sound on systems that need the write-settings grant. It records the
     * request and asks the user; OK opens the system write-settings screen for this package, and
     * onActivityResult continues with requestSetSoundWithPermission once canWriteSettings
     * succeeds.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel and any other button drop the pending request; only OK keeps it alive
                // across the settings screen.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev770802.app863016"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * The view is looked up on first use and then cached; without a time_current view in the
     * layout the call does nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, because other code compares it with the
     * no_track text and it is saved in the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Routes the transport controls. Play hands this playlist to the service and starts it at the
     * current index (0 without a playlist). Pause and stop go to the service. Prev and next go
     * through the service only while it plays this playlist; otherwise they just move this list's
     * cursor. Shuffle toggles between sequential and shuffle, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The offset is reset before every play request, so playback starts from the
                    // service's own position handling rather than from an offset left over from
                    // earlier.
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", (playlist != null ?
                            playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist, prev and next only move this list's
                // selection and redraw the rows; playback is not touched.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // to OFF, with a toast naming the new mode.
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Fills a row's context menu. Each entry's group is the action and its item id is the row
     * position, which is how onContextItemSelected gets the row back. An invalid row gets no
     * entries at all.
     */
    @Override
    public void onCreateRowMenu(ContextMenu menu, int rowPosition) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(rowPosition)) {
            AudioItem item = playlist.getItem(rowPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to a generic title.
                menu.add(MENU_GROUP_TRACK_INFO, rowPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; a device whose phone type is NONE does not
            // get it.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_GROUP_RINGTONE, rowPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, rowPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, rowPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, rowPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Carries out a context menu choice: the item id is the row, the group is the action. The
     * three sound actions first make sure system settings may be written (requestWriteSettings)
     * and then handle storage permission (requestSetSoundWithPermission). Handled groups return
     * true; unknown groups and an item id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowPosition = item.getItemId();
        if (rowPosition != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundWithPermission(MENU_GROUP_RINGTONE, rowPosition);
                        } else {
                            requestWriteSettings(MENU_GROUP_RINGTONE, rowPosition);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundWithPermission(MENU_GROUP_NOTIFICATION_SOUND, rowPosition);
                        } else {
                            requestWriteSettings(MENU_GROUP_NOTIFICATION_SOUND, rowPosition);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetSoundWithPermission(MENU_GROUP_ALARM_SOUND, rowPosition);
                        } else {
                            requestWriteSettings(MENU_GROUP_ALARM_SOUND, rowPosition);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(rowPosition);
                            if (audioItem != null) {
                                // Share text is the item's formatted line; if that came out empty,
                                // the app name in the listening_to format is used instead.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; the lookup itself is
                // started in onPrepareDialog of DIALOG_GETTING_TRACK_INFO, which reads
                // trackInfoItem.
                case MENU_GROUP_TRACK_INFO:
                {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(rowPosition);
                    }
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                }
                // Download-then-play for a cacheable, non-live item. A play intent for
                // AudioService (row index, playlist id, manager prefix, title, and a PendingIntent
                // that reloads the stored playlist) is wrapped in an immutable PendingIntent. The
                // cache service receives it with the download request and can fire it after the
                // download.
                case MENU_GROUP_CACHE_AND_PLAY:
                {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(rowPosition);
                    }
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator;
                        // PendingIntents that differ only in extras are treated as the same, so
                        // reusing a code would bring back the first intent's extras.
                        int requestId = IdGenerator.next();
                        Playlist playlistRef = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev770802.app863016.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", rowPosition);
                        intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
                        if (playlistRef != null) {
                            intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_MANAGER_PREFIX", Audio438004_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev770802.app863016.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio438004_PlaylistManager.createLoadIntent(this, "Audio438004_playlist.json");
                        intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // With the cache service bound the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent that carries the
                        // same URL and autoplay PendingIntent.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent playIntent = new Intent("com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
                                playIntent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", true);
                                playIntent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(playIntent);
                            }
                        } else {
                            // Without a PendingIntent no download is started; a toast reports it
                            // and the case ends here.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Same download path as above but without autoplay: a direct call when bound,
                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_DOWNLOAD_NOW:
                {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(rowPosition);
                    }
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; with no binding this choice does
                // nothing.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly when bound, otherwise through a DELETE intent
                // to the cache service.
                case MENU_GROUP_DELETE_CACHED_FILE:
                {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(rowPosition);
                    }
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev770802.app863016.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;
                }
                // Both choices go through playTrack, so here they behave the same.
                case MENU_GROUP_PLAY_FROM_BEGINNING:
                case MENU_GROUP_PLAY_THIS:
                    playTrack(rowPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; choosing them on any other row does nothing.
                case MENU_GROUP_PAUSE:
                {
                    boolean isPlayable = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        isPlayable = playlist.isCurrentIndex(rowPosition);
                    }
                    if (isPlayable) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_STOP:
                {
                    boolean isPlayable = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        isPlayable = playlist.isCurrentIndex(rowPosition);
                    }
                    if (isPlayable) {
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets a row's stored playback progress to 0. If that row is the service's
                // current track, the player also seeks to 0. Without a bound cache service only
                // that seek can happen; in both cases the rows are redrawn only when something
                // changed. Nothing happens while audioService is null.
                case MENU_GROUP_RESET_BOOKMARK:
                {
                    boolean isPlayable = false;
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())) {
                            isPlayable = playlist.isCurrentIndex(rowPosition);
                        }
                        if (isPlayable) {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(rowPosition), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(rowPosition), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the base class result instead of true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438004_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the screen in order: inflate the control bar, wire the buttons and list, restore
     * saved state, read the launch intent and decide auto-play, get the playlist, create the
     * playback connection, then volume stream, ad banner, rotation and colors. Binding only
     * happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438004_activity_title);
        // The control bar is inflated from music_controls into the music_controls stub; any button
        // missing from the layout is simply skipped below.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every transport button and both mode indicators send their clicks to onClick, which
        // dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // A vertical LinearLayoutManager; the adapter is attached later, in refreshPlaylistView,
        // once a playlist exists.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getDefaultId(this);
        }

        // Reset before restoring, so a fresh launch starts with no auto-play track, no info dialog
        // and a non-expandable playlist until proven otherwise.
        autoPlay = false;
        pendingAutoPlayTrack = -1;
        showingTrackInfo = false;
        playlistExpandable = false;
        boolean fromBackstack = false;
        boolean fromNotification = false;

        // Restores the values written by onSaveInstanceState under the same keys; the title view
        // is refreshed right away when a title was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a track info lookup was still running; this forces the
            // fresh playlist load below.
            if (trackInfoItem != null) {
                fromBackstack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Launch extras: an explicit track to auto-play and whether the launch came from the
            // notification.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play happens only on a first launch that is not from the notification; a rotation
        // (saved state present) or a notification tap leaves playback as it is.
        if (savedInstanceState == null && !fromNotification) {
            autoPlay = true;
        }

        // While the manager is idle, an expandable playlist is requested from its stored file (the
        // result arrives by broadcast), and any other playlist is built synchronously from the
        // resource arrays and shown at once. While the manager is busy, this activity waits for
        // its broadcast and only recomputes the refresh flags on a fresh launch.
        if (!Audio438004_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
            if (playlistExpandable) {
                needRefresh = true;
                // The stored playlist may be one day old. The age drops to 0 when the activity
                // returns with a track-info request or an open info dialog.
                long maxAgeMillis = fromBackstack || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Builds the playlist from the four resource arrays with the stored shuffle and
                // repeat modes, then refreshPlaylistView attaches it to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio438004/" + "playlist_863016_770802_438004";
                expander = expander.withResources(this, TRACK_FILES_RES_ID, TRACK_TITLES_RES_ID,
                        TRACK_DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RES_ID, TRACK_FILES_RES_ID);
                needRefresh = playlistExpandable;
            }
            // Expansion already running: show the refresh spinner, or defer it until the menu
            // exists.
            if (Audio438004_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // On connection the service reference is stored and the controls are refreshed. If the
        // service has no playlist it receives this one; if it holds a matching playlist, this
        // activity takes over the service's instance, so both share one current index and state.
        // Then any pending auto-play runs once.
        playbackConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updateControls();
                // Paused on this playlist: start blinking the elapsed time right away, as the
                // Paused broadcast may already have been sent.
                boolean isPaused = audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused;
                if (isPaused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Matching lists: from here on, the playlist field and the service point
                        // to the same object, and the adapter is switched to it.
                        if (playlist.matches(audioPlaylist)) {
                            playlist = audioPlaylist;
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    // An AutoPlayTrack from the launching intent takes priority over plain
                    // auto-play. Both are cleared so each fires at most once, and neither
                    // interrupts this playlist: they play only when the service is stopped, or
                    // paused on another playlist.
                    boolean mayAutoPlay = audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    if (pendingAutoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrack(pendingAutoPlayTrack);
                        }
                        pendingAutoPlayTrack = -1;
                        autoPlay = false;
                    } else if (autoPlay) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlay = false;
                    }
                }
                // Mode icons follow the stored preferences rather than the service.
                updateModeIcons();
            }

            // Only the bound flag is cleared; serviceBinding stays as it was, and the two are
            // reset together in onStop.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };

        // While this screen is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme; onToolbarSwatchReady
        // calls it again with a detail color.
        applyThemeColors(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Views are cached on first lookup; onStop nulls trackTitleView and seekBar so they are looked
     * up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Next visibility for the elapsed-time view during blinking; stopTitleBlink makes the view
     * visible again whatever this holds.
     */
    private boolean blinkOn = false;
    // Toggles the elapsed time view on and off while playback is paused
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Each run shows the view when blinkOn is set and hides it otherwise, then inverts the
            // flag, so successive runs alternate.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed time once a second. It schedules itself again only while the
     * service is playing, so pausing or stopping ends the chain; updateControls starts it again.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is written to the bar as is, and the elapsed time shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * showTrackInfo and the track info lookup use it for their dialog work.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Starting colors only; applyThemeColors replaces them from the theme in onCreate and with the
     * toolbar swatch in onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = primaryColor;
    private int lastRotation = -1;
    /**
     * Contents of the track info dialog, filled by showTrackInfo or the file lookup listener, read
     * by onPrepareDialog and saved across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose lookup is pending or running; non-null in the saved state marks an interrupted
     * lookup, and onPrepareDialog starts from it.
     */
    AudioItem trackInfoItem;
    /**
     * Lookup in progress; the progress dialog's cancel and onDestroy cancel it.
     */
    MetadataTask metadataTask;
    /**
     * URL of the last live stream whose lookup returned null, saved under "LastBad7Html";
     * isNewHtml skips lookups for it.
     */
    volatile String lastBadHtml;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is swapped for the spinner; null when the item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Request code matched in onActivityResult after the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs created and filled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Resource arrays the playlist is built from, passed either to the expander here or to the
     * manager service in expandPlaylist.
     */
    private static final int TRACK_FILES_RES_ID = R.array.Audio438004_track_files;
    private static final int TRACK_TITLES_RES_ID = R.array.Audio438004_track_titles;
    private static final int TRACK_DESCRIPTIONS_RES_ID = R.array.Audio438004_track_descriptions;
    private static final int TRACK_TYPES_RES_ID = R.array.Audio438004_track_types;
    /**
     * Context menu group ids; the first three also serve as permission request codes in
     * requestSetSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_NOW = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_FROM_BEGINNING = 14;
    private static final int MENU_GROUP_PLAY_THIS = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_BOOKMARK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Registered in onStart for the two results of SetRingtoneService, which setAsSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev770802.app863016.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;

    /**
     * Handles the manager service results. LOADED and EXPANDED adopt the manager's playlist, apply
     * the stored modes, sync the service and redraw; LOADED also saves the list again and
     * refreshes controls. NOT_LOADED falls back to expandPlaylist. EXPANDED and an expansion error
     * stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one shown until now, so only then is the service moved
                // onto the new list.
                boolean ask4update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static field rather than in the
                // intent.
                Playlist audioPlaylist = Audio438004_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keeps the service's current track, if the service was on a matching list,
                    // before the new list is shown.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // Saving after a load writes back the stored modes just applied.
                    savePlaylist();
                    if (ask4update) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateControls();
                    // Paused on this playlist after the reload: restart blinking so the pause
                    // stays visible.
                    boolean isPaused = audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused;
                    if (isPaused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored copy, for example one past its maximum age: build the list from
                // the resource arrays again.
                expandPlaylist();
            } else if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ask4update = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist audioPlaylist = Audio438004_PlaylistManager.getCurrentPlaylist();
                if (audioPlaylist != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    if (ask4update) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // Stopped even when no playlist came back, so the spinner does not keep running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is turned back into PlaylistStatus; only an expansion error
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Playback broadcasts update the controls only while the service plays this playlist;
     * everything else is ignored. STATE_CHANGED sets title, buttons, blinking and seek bar per
     * state and redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the service's text, show the pause button, stop blinking and
                    // start the bar at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped: reset the bar and buttons and blank the title, unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateControls reads the duration and position and restarts the
                    // progress ticker.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused: show the play button and blink the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev770802.app863016.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped; missing or empty text
                // becomes the no_track text.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev770802.app863016.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev770802.app863016.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service holds another list that
        // does not match the new one, it returns and leaves the service alone. Otherwise the
        // service's current item is found in the new list: the old index if that slot still holds
        // the playing item, else a search by item and then by URL. For example, "b.mp3" playing at
        // index 3 and moved to index 5 gives current index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.reset();
                // When the service's list equals the playlist field, no index search is done; only
                // the playback state is copied.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing.
                    if (oldIndex == -1 || !AudioItem.matches(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(oldItem.url);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // A match that is not found leaves -1, which is not a valid index, so the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The new list takes over the service's state, so the rows show the same playing
                // or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Central check used by the controls and receivers: true only when the service is bound and
     * its playlist matches the one shown.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Below API 23 write access needs no runtime grant; from 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist is published through the manager's static field before the SAVE intent is sent,
     * so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.SAVE", null, this, Audio438004_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", "Audio438004_playlist.json");
        Audio438004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager service. It publishes an empty template with path,
     * source, modes and class name, passes the four resource ids, and asks for the result to be
     * saved to the JSON file. The result returns as PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio438004_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio438004/" + "playlist_863016_770802_438004";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio438004_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILES_RES_ID", TRACK_FILES_RES_ID);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RES_ID);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RES_ID);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RES_ID);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", "Audio438004_playlist.json");
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Both buttons share one click listener, which tells them apart by "which"; back and outside
     * taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Attaches the adapter once and later only swaps its playlist. It scrolls back to the row
     * saved by saveListIndex (0 if none). If the service is bound, it then handles a pending
     * auto-play the same way as the service connection; if not, the flags stay for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio438004));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the named file used for the
        // modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                // An explicit track goes before the plain autoPlay flag; it is cleared whether or
                // not it started playback.
                if (pendingAutoPlayTrack >= 0) {
                    boolean matchesCurrent = playlist.matches(audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on a different
                    // playlist. A paused session of this same playlist stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                } else if (autoPlay) {
                    boolean matchesCurrent = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matchesCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending: return early, and autoPlay is already false.
                    return;
                }
                // Reached only after an auto-play attempt, so the flag is used once.
                autoPlay = false;
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist, shuffling it when turned on, and on the service's
     * playlist. The service's list is shuffled on its own only when it lacks this list's items or
     * there is no local list. The mode name is stored under PLAYLIST_MODE, where getShuffleMode
     * reads it, and an optional toast confirms it.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            boolean needShuffle = mode == ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameItems(playlist) : true);
            if (needShuffle) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode right after this call already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and this playlist, updates the icon and stores the
     * name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One named preferences file holds both modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev770802.app863016.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name decides the mode, with SEQUENTIAL when nothing is stored; playlist or
     * service values are used only if no preferences object is returned. A stored name that is not
     * a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF when nothing is stored.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Records the first fully visible row (0 when none is fully visible), plus the playback state
     * and current index of this playlist; refreshPlaylistView scrolls back to listIndex.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Binds the playback service (START action, player type 0) unless it is already bound or
     * binding, binds the cache service, registers the three local receivers once each, and
     * refreshes the controls. onStop undoes each step and resets the guards so the next onStart
     * repeats them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev770802.app863016.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and nulls
        // the field.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev770802.app863016.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return; the others were built in onCreate and
     * stay in memory.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // On return, status EXPANDED triggers a new expansion and status SAVED triggers a
            // load. The load uses a one-day maximum age.
            PlaylistStatus status = Audio438004_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list position is saved on every pause, so a later refreshPlaylistView scrolls back to
     * it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListIndex();
        retaining = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services, unregisters the receivers and drops cached views.
     * Since onStart re-binds and re-registers, the two must stay in step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio438004_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled before the cache service is unbound, so the task's loop can stop early instead
        // of running on.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // A completed binding, or one still waiting for its connection, is undone. Both flags are
        // reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live info
     * dialog view only while that dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Sequential mode restores the standard shuffle drawable with the muted color; shuffle only
     * recolors the current drawable with the primary color.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable, muted for OFF and in the primary color for ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the refresh item in place, its action view becomes the progress layout; otherwise
     * startProgressPending remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean postponeAnimationUntilActionIsReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
            postponeAnimationUntilActionIsReady = false;
        }
        startProgressPending = postponeAnimationUntilActionIsReady;
    }

    /**
     * Restores the normal refresh item and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks up the seek bar again and fills the controls from the service. While the service plays
     * this playlist: enable the bar, set its maximum to the duration, show title, position and
     * total, tick while playing and forward user drags. Otherwise show an idle state with "0:00",
     * no_track and no blinking, and redraw the rows.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or it
                    // is still no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int position = audioService.getCurrentPosition();
                    // A known position, e.g. 75000 ms, is passed to TimeFormatter for the label;
                    // -1 leaves bar and label at zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    // A ticker is scheduled only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call. Only changes made by the user matter: they seek the
                // service while it still plays this playlist, and the label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Blinking starts the TitleBlinker, which runs the runnable that flips the elapsed-time view.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * After stopping, the elapsed-time view is forced visible, since blinking may have left it
     * hidden; without that view the blinker is not stopped at all.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the index as current first, so the service receives the playlist already pointing at
     * it. Nothing is sent without an item at that adapter position or a bound service. Otherwise
     * the service is started with the play action and index, and it is bound with the same intent
     * if the connection had dropped.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes the next title update look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * One Toast object is reused, so quick changes of mode replace the shown text instead of
     * queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
     * every other case, including playback of another playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying;
        if (show) {
            boolean isCurrent = isPlayingCurrentPlaylist();
            if (!isCurrent) {
                show = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means no swatch color; the detail color is still passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int detail) {
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(detail);
    }

    /**
     * Cancels a running lookup and drops the item and service references before the base class
     * tears down the activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The argument shadows the field. With -1, the primary color comes from the toolbar theme's
     * primary text color, or stays as it was when no theme attribute exists; otherwise the
     * argument becomes the primary color. The muted color is the theme's secondary text color
     * derived from it, or the primary color itself. Transport buttons, title and times get the
     * primary color; the mode indicators get the muted one.
     */
    private void applyThemeColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int primaryStyleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (primaryStyleRes != 0) {
                secondaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, primaryStyleRes));
                this.primaryColor = secondaryColor;
            }
        } else {
            primaryColor = secondaryColor;
        }
        this.secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarThemeRes), primaryColor);
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Background pass that makes the cache records agree with the files on disk and with playback.
     * It returns whether anything changed, and onPostExecute then redraws the rows. It checks
     * isCancelled between items, so onStop's cancel ends it early.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; the task reaches the playlist and both services only through
         * this activity.
         */
        Audio438004 owner;

        @Override
        protected final void onCancelled () {

        }

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean modified = false;
            // With no playlist or no cache service there is nothing to check and the result is
            // false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                int count;
                boolean isActiveIndex;
                AudioItem activeItem;
                // With the service bound, each tracked item gets three checks: availability
                // against the cache switch and the file, auto-download of queued items, and the
                // PLAYING or STREAMING marker, which is moved to STOPPED when the item is not the
                // one being played. The active item is then marked PLAYING, STREAMING or PAUSED
                // from the service state.
                if (owner.audioService != null) {
                    isActiveIndex = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service holds another playlist, isActiveIndex is false and
                    // activeItem is AudioItem.empty(), so the active-item step below does not run.
                    activeItem = isActiveIndex ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isItemActive = item.matches(activeItem);
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // An available entry loses its flag when caching is off or its
                                // file is gone; a DOWNLOADED entry without the flag gets it back
                                // when the file exists, and falls to NONE otherwise.
                                if (cacheItem.available) {
                                    if (!cacheEnabled || !fileExists(owner, cacheItem.cachePath)) {
                                        owner.cacheService.setFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && fileExists(owner, cacheItem.cachePath)) {
                                        owner.cacheService.setFlag(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only with auto-download on, and only
                                // when cacheable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        owner.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isActiveIndex || !isItemActive)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // Only the track the service is playing from this list gets a status
                            // from the service.
                            if (isActiveIndex && isItemActive) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the availability checks run; no playback markers
                    // are changed.
                    count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.cacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && fileExists(owner, cacheItem.cachePath))) {
                                        owner.cacheService.setFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && fileExists(owner, cacheItem.cachePath)) {
                                        owner.cacheService.setFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean modified = (Boolean) result;
            // A cancelled task leaves the rows as they are.
            if (isCancelled()) {
                return;
            }
            if (modified && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty path or an unbound cache service; otherwise the path is resolved
     * by the cache service and checked on disk.
     */
    private static boolean fileExists(Audio438004 owner, String cachePath) {
        return owner.cacheService != null && cachePath != null && cachePath.length() > 0
                && new File(owner.cacheService.getCachePath(cachePath)).exists();
    }

    /**
     * The request code is the menu group that requestSetSoundWithPermission passed; the row comes
     * from pendingPosition. An empty result array, as after an interrupted request, counts as a
     * refusal. Pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Checks in order: external storage must be mounted, the row must exist, live streams are
     * refused, and a ringtone needs telephony. For example, a live stream chosen as alarm gives
     * the unable_to_set_live_stream toast with the alarm sound name. Only then are item, playlist
     * folder and type passed to SetRingtoneService.
     */
    private void setAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean phoneCapable = isPhoneCapable();
                        if (!phoneCapable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the menus are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringRes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Names of possible parent activities come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled; the grant is read again with canWriteSettings, not
     * from resultCode. With the grant, a still pending request moves on to the storage permission
     * step; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                if (requestCode == REQUEST_WRITE_SETTINGS) {
                    boolean status = canWriteSettings();
                    if (status) {
                        if (pendingType != -1 && pendingPosition != -1) {
                            requestSetSoundWithPermission(pendingType, pendingPosition);
                        }
                    } else {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ticks the shuffle and repeat submenu items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem m = subMenu.findItem(itemId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem m = subMenu.findItem(itemId);
                if (m != null) {
                    m.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is shown as an action when shareInMenu is set and removed otherwise; the
     * refresh item is kept only when needRefresh is set, and a deferred spinner starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items left unhandled here, including the shuffle items after their mode is set, go to the
     * base class. The repeat items fall through to it when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
            {
                String text = "";
                // Share text prefers the service's now-playing text plus the item URL when asked
                // for; failing that, the playlist's current item is formatted; failing that, the
                // app name is used.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach it; OK and cancel both clear showingTrackInfo. Cancelling the
     * progress dialog cancels the lookup and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the lookup for the progress
     * dialog. Live streams use StreamMetadataTask unless their URL failed before. Assets are
     * opened under the playlist folder and read by AssetInfoTask. Other items use FileLoadTask.
     * Each path ends in showTrackInfo or the file listener, which close the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Each section (artist, album, year, stream details, description) has a
                        // heading, a line and text, shown only when its value is non-empty; a
                        // missing title shows track_has_no_title.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content, when the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A stream whose last lookup returned nothing gets empty metadata without
                        // a network lookup, so the dialog shows just title and description.
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;
                            StreamMetadataTask task = new StreamMetadataTask(new MetadataTask.Listener() {
                                @Override
                                public void onMetadataLoaded(Object result) {
                                    showTrackInfo(item, (StreamMetadata) result);
                                }
                            });
                            metadataTask = task;
                            task.execute(item.url);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                    } else {
                        trackInfoItem = item;
                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(Object result) {
                                // A result that is not an AudioItem falls back to the playlist
                                // item's own title, artist, album and year.
                                AudioItem tags = result instanceof AudioItem ? (AudioItem) result : item;
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = tags.title;
                                trackInfoArtist = tags.artist;
                                trackInfoAlbum = tags.album;
                                trackInfoYear = tags.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String assetPath = item.url;
                                // Asset paths are relative to the playlist folder when one is set,
                                // e.g. folder "sounds" and URL "a.mp3" give "sounds/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the dialog shows without
                                // metadata; since the item is not live, lastBadHtml is left
                                // unchanged.
                                ex.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileLoadTask task = new FileLoadTask(listener);
                            metadataTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // No item to look up: the removal is posted to the handler, so it runs after
                    // the current showDialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Reloads the banner into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
