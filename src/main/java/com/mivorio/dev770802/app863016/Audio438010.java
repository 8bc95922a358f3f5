/*
 * Runs a screen that lists a fixed set of audio tracks, controls a bound playback service, and
 * keeps a cache service's per-track status in step with that service and with the files on disk.
 * onCreate either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load it, and that service replies with local broadcasts. onStart binds the audio and
 * cache services and registers the receivers, and onStop saves the playlist, unbinds both services
 * and unregisters the receivers. When the service connects, the activity's playlist and the
 * service's playlist are reconciled, and a track may start on its own once, driven by
 * autoPlayTrack and autoLoadPlaylist. Setting a ringtone passes through a write-settings step and
 * a storage-permission step, and the pendingPermission fields carry the type and track between
 * them. The trackInfo fields hold the info dialog's contents so the dialog can be rebuilt after a
 * configuration change.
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

import com.mivorio.dev770802.app863016.Playlist.RepeatMode;
import com.mivorio.dev770802.app863016.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the transport buttons through onClick, and receives row taps and row
 * context-menu creation from PlaylistAdapter. The adapter is built in refreshAdapter with this
 * activity passed as all three listeners.
 */
public class Audio438010 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistRowListener, PlaylistAdapter.PlaylistRowMenuListener {

	private static boolean initialFlag = true;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult. The
	 * storage-permission requests use the ringtone type, 1 to 3, as their request code, so the two
	 * kinds of request never collide.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Type of ringtone action that is waiting for a permission: 1 is ringtone, 2 is notification,
	 * 3 is alarm, and -1 means none. It is kept across the dialogs and system screens so the
	 * result callbacks know which action to finish. Every path that ends or abandons the request
	 * resets it to -1.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track the pending ringtone action applies to, or -1. It is set and
	 * cleared together with pendingPermissionType.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Resource id of the app name, filled from AppInfo.getDefaultId in onCreate. It is only used
	 * for the share text when nothing is playing.
	 */
	int appNameRes = -1;

	private PlaybackType streamMode = PlaybackType.STREAM;

	private Toast lastToast = null;
	private int toolbarColor;
	/**
	 * Tint for enabled controls. It stays at this default until applyThemeColors replaces it from
	 * the toolbar theme or the swatch text colour.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private boolean retainingInstance;
	private boolean playlistExpandable;

	/**
	 * True from the moment bindService is called until onStop. With serviceBound this stops
	 * onStart from binding twice, and onStop unbinds when either flag is set, so a bind that has
	 * not connected yet is also released.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// visibility state of the blinking time display
	private boolean titleVisible = false;

	/**
	 * The trackInfo fields and showingTrackInfo describe the track info dialog. They are written
	 * by showTrackInfo or by the tag callback, saved in onSaveInstanceState and restored in
	 * onCreate, so onPrepareDialog can fill the dialog again after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched while the progress dialog shows. It is saved as
	 * "GettingTrackInfo", and when it is restored onCreate treats the dialog as still open.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata task. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled, and it is nulled when results arrive.
	 */
	MetadataTask currentTask;
	/**
	 * URL of the last live stream whose metadata lookup came back bad. isNewHtml returns false for
	 * this URL, so reopening info on the same stream skips the network request and shows only the
	 * item's own details.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created while the activity is constructed on the main thread, so the runnables that metadata
	 * callbacks post to it run on the main thread, where the dialogs can be changed.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Set when a refresh spinner is asked for before the options menu exists, so refreshItem is
	 * still null. onCreateOptionsMenu shows the spinner once it finds the item, and the flag is
	 * saved across rotation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept. It is true only for an expandable playlist, and
	 * onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	/**
	 * Last text put on the track title. Several checks compare it with the no_track string to
	 * decide whether the title may be replaced. It is saved in the instance state.
	 */
	private String statusText;

	private int lastRotation = -1;

	private AudioService audioService;

	private Playlist playlist;
	private AudioCacheManager cacheMonitor;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
	 * onServiceConnected or refreshAdapter, whichever has both a playlist and a service first, and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from the notification. It asks for track 0 to
	 * start once, and is cleared after the first attempt.
	 */
	private boolean autoLoadPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cache sync task started when the cache service connects. It is cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Connection to AudioService, bound from onStart with the START action or from playTrack.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service, and audioService may still be null
			// after this line. Every later use in this callback checks it first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Refreshes the controls before the playlists are reconciled. The call only enables
			// the seek bar when the service's playlist already matches this one.
			updateControls();

			// A service paused on this screen's playlist starts the time display blinking, the
			// same as a Paused state broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// When the service already holds a non-empty list that matches ours, the activity
				// takes the service's instance, so both share one object with its current index
				// and state. A non-empty list that does not match is left alone. Only a null or
				// empty service list is replaced with ours.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						playlist = serviceList;
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
				}
				// A track index from the launching intent wins over autoLoadPlaylist. Both are
				// cleared so a later reconnect does not start playback again. Neither interrupts
				// playback: they play only when the service is stopped, or paused on another list.
				boolean mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoLoadPlaylist = false;
				} else if (autoLoadPlaylist) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoLoadPlaylist = false;
				}
			}
			// The icons follow the saved preferences, not the modes of whichever playlist object
			// was kept above.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here. audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Despite its name, this connects to AudioCacheService. When it connects, the service is
	 * pointed at its data files and a CacheSyncTask is started.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio438010_cache.dat");
			// The task reaches the playlist, both services and isCachedFile through this explicit
			// activity reference. The assignment must come before execute, because doInBackground
			// reads the reference at once.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio438010.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only cacheMonitor and cacheBound are cleared. audioCacheService keeps its reference,
			// and the context-menu actions keep calling it directly while it is non-null.
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/**
	 * Each run shows or hides the current-time view from titleVisible and then flips the flag.
	 * Starting from false, the first run hides the view and the next one shows it, which makes the
	 * blink. stopTimeBlink forces the view back to visible.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, reposting itself with a 1000 ms delay. The
	 * chain ends on the first run that finds the service not playing. A position of -1 shows
	 * "0:00", and the value still goes to the seek bar, which clamps progress into its range.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curPosition = audioService.getCurrentPosition();
					if (curPosition != -1) {
						seekBar.setProgress(curPosition);
						setCurrentTimeText(TimeFormatter.format(curPosition));
					} else {
						seekBar.setProgress(curPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreateRowMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (showRingtoneMenu && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (showNotificationMenu)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (showAlarmMenu)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (showShareMenu)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	private boolean isPlayingCurrentPlaylist() {
		// The main check for whether this screen's controls speak for the service. Receivers,
		// buttons and the seek bar all change playback only when it is true.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds share text from the tags. The title comes first, followed by the present ones of
	 * artist, album and year in brackets, comma separated. For example, "Song", "A" and "1999"
	 * give "Song (A, 1999)". Without a title the URL is used instead, with no tags. Even when
	 * nothing is available, the result is listening_to formatted with an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}
				// Items that allow their URI to be shared get the URL added after a space.
				if (item.shouldShareUri())
					title = ((title.length() > 0) ? title + " " : title) + item.url;
				nowPlayingText = title;
			} else {
				String hasUrl = item.url;
				if (hasUrl != null && hasUrl.length() > 0)
					nowPlayingText = item.url;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the pending type and track, then takes one of three paths. If storage permission is
	 * already granted, it acts now and clears the pending fields. If a rationale is due, it shows
	 * a dialog whose OK button sends the request. Otherwise it requests the permission directly.
	 * Either request uses the type as its request code, so onRequestPermissionsResult can map 1 to
	 * 3 back to the RingtoneManager types.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								// pendingPermissionType is read when OK is pressed, so it is the
								// type recorded when this method was entered.
								ActivityCompat.requestPermissions(Audio438010.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// A type outside 1 to 3 falls through every case, so nothing is set, but the pending
			// fields are still cleared.
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
	 * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 while the track info
	 * dialog is being restored and 24 * 3600 * 1000 = 86,400,000 ms otherwise, and onRestart
	 * always passes the larger value.
	 */
	private void loadPlaylist(long maxAge) {
		Intent pm = new Intent("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.action.LOAD", null, this, Audio438010_PlaylistManager.class);
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", "Audio438010_playlist.json");
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(pm);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced. It is true when a service is present and
				// either has no playlist or its playlist matches the old one, and in that case the
				// service is handed the new list below.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeat = getSavedRepeatMode();
				ShuffleMode shuffle = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio438010_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list takes the saved repeat and shuffle modes, goes to the
					// service through syncServicePlaylist, and is shown and saved again. Only this
					// LOADED branch saves, because the expand request already asks the manager to
					// save after expanding.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist to load, so the list is built from the resource arrays, which
				// leads to PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeat = getSavedRepeatMode();
				ShuffleMode shuffle = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio438010_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				// The refresh spinner started by expandPlaylist stops here on success, or in the
				// ERROR_EXPANDING case on failure.
				hideRefreshItem();
			} else if ("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws if the status string names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through the static setLoadedPlaylist, and the SAVE intent
	 * carries only the file name. The order matters, because the static must be set before
	 * startService for the save to see this list.
	 */
	private void savePlaylist() {
		Intent pm = new Intent("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.action.SAVE", null, this, Audio438010_PlaylistManager.class);
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", "Audio438010_playlist.json");
		Audio438010_PlaylistManager.setLoadedPlaylist(playlist);
		startService(pm);
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.reset();
				// When the service's list equals the activity's current playlist field, nothing is
				// remapped and newPlaylist keeps its own index. When it does not, newPlaylist must
				// match the service's list, or the method returns without handing anything to the
				// service.
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it points at the item the service
					// reports as current. Otherwise the current item is looked up in newPlaylist,
					// first by item and then by URL, and -1 means there is no usable position.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.matches(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOf(current.url);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Copies the service's state, such as Playing or Paused, so the rows can show it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about any other playlist are ignored, so another screen's playback never
			// moves these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED".equals(action)) {
				String newStateValue = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(newStateValue)) {
					// A new track is being prepared, so the title takes the service's text and the
					// position resets to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before being
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// The title is cleared unless it already shows no_track, so a stopped
						// player keeps no stale track name.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;

					default:
						break;
				}
				// Refreshes every row so row-level play or pause markers follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int curPosition = intent.getIntExtra("com.mivorio.dev770802.app863016.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPosition);
					setCurrentTimeText(TimeFormatter.format(curPosition));
				}
			} else if ("com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped blanks the title instead, unless the title already reads no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev770802.app863016.broadcast.ERROR".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE");
				if (nowPlayingText != null) {
					setTrackTitle(nowPlayingText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev770802.app863016.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private boolean isNewHtml(String html) {
		// Null is never new. Otherwise a URL counts as new unless it is the last one that gave a
		// bad response.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Can be called from the metadata task's callback, so the dialog work is posted to the main
	 * thread. The task and pending item are cleared first, so a later cancel of the progress
	 * dialog finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_PROGRESS);
					String shoutcast = "";
					// A null result or the StreamMetadata.empty() instance, compared by reference,
					// shows only the item title. Real metadata adds the stream's song title after
					// a blank line, plus a block with online status, current and unique listeners,
					// peak and maximum listeners, and bitrate. Any non-zero status counts as
					// online.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
						shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Stream info carries no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_PROGRESS = 3;

	@Override
	public void onRowClick(int position) {
		// Negative positions, such as -1 for a row with no adapter position, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor even when the service is missing. Playback starts only when the
	 * adapter has an item at the index and the service is available. The play intent is sent
	 * before any bind. If the activity is not bound, binding starts and the return skips
	 * updateControls, which onServiceConnected will call instead.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping titleView makes the next updateControls take the service's now-playing
			// text, because its title check passes while titleView is null.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	/**
	 * Publishes a playlist from PlaylistExpander that carries only the path, source, saved modes
	 * and class name, then asks the manager to fill it from the four resource arrays and save it
	 * afterwards. The application context keeps the intent from tying the service to this
	 * activity. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent pm = new Intent("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio438010_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio438010/playlist_863016_770802_438010";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.className = getClass().getName();
		Audio438010_PlaylistManager.setLoadedPlaylist(builder.build());
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438010_track_files);
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438010_track_titles);
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438010_track_descriptions);
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438010_track_types);
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", "Audio438010_playlist.json");
		pm.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pm);
		showRefreshItem();
	}

	private SharedPreferences getPrefs() {
		// Named preferences shared by any code that opens this name. The scroll and track position
		// use getPreferences instead, which is private to this activity class.
		return getSharedPreferences("com.mivorio.dev770802.app863016.AudioActivity", MODE_PRIVATE);
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences sp = getPrefs();
		// A stored name that matches no RepeatMode constant makes valueOf throw. The fallback
		// order, playlist then service then OFF, applies only when no preferences object is
		// available.
		RepeatMode mode = (sp != null) ? RepeatMode.valueOf(sp.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences sp = getPrefs();
		// "PLAYLIST_MODE" holds the shuffle mode, with SEQUENTIAL as the default. The fallback
		// order matches getSavedRepeatMode.
		ShuffleMode mode = (sp != null) ? ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The adapter is created once, then only swapped to the current playlist. The list scrolls
	 * back to the row saved by savePlaylistPosition. Finally it makes the same single auto-play
	 * attempt as onServiceConnected, and when either the playlist or the service is missing, both
	 * flags stay set for that callback.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438010));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				// Precedence makes this isStopped() || (isPaused() && !sameList). A service that is
				// playing, or paused on this same list, is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no track index and no auto-load request, the method returns before
				// autoLoadPlaylist is touched.
				if (!autoLoadPlaylist) {
					return;
				}
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			// Reached after either attempt, so the auto-load request is used up even if nothing
			// was started.
			autoLoadPlaylist = false;
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// SHUFFLE changes only the tint and keeps whatever drawable is already there. The
			// other modes reset to the shuffle drawable with the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK is the only mode with a different drawable, the repeat-one icon. OFF and
			// ALL_TRACKS differ only in tint.
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's state and current index. commit writes the file before returning, so
	 * refreshAdapter can read the value straight after a pause.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int curpos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (curpos == -1) {
				curpos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", curpos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings() {
		// Write-settings needs no grant below API 23, so this returns true there.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony. Only a reported PHONE_TYPE_NONE hides
		// the ringtone entry and blocks setting a ringtone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sends the user to the system write-settings screen for this package. onActivityResult
	 * resumes the flow with the saved pending values if the grant was given.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev770802.app863016"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps only the three RingtoneManager types to a label and throws for any other value. Every
	 * caller in this class passes one of those three.
	 */
	private String getRingtoneTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Checks in order: the external storage state must be "mounted", the index must give an item,
	 * live streams are refused, and a ringtone is refused on a device without telephony. Each
	 * failure shows a toast that names the type. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int type) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.source.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio438010_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The check goes through a static ParentChecker shared by every instance of this activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Set when the base class should also see the item. Shuffle items always pass through,
		// while repeat items pass through only when there is no playlist.
		boolean needSuper = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the rebuild, so refreshAdapter can return to
				// it when the expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				needSuper = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				needSuper = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					needSuper = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					needSuper = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					needSuper = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.share:
				// Prefers the service's now-playing text when a track is loaded and the text is
				// not no_track, and adds the current item's URL when sharing it is allowed.
				// Without a loaded track, it builds the text from the playlist's current item. An
				// empty result falls back to the app name.
				String nowPlaying = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.shouldShareUri()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += current.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			default:
				needSuper = true;
				break;
		}
		return needSuper ? super.onOptionsItemSelected(menuItem) : true;
	}

	/**
	 * Only the metadata task and the service reference are released here. Unbinding and receiver
	 * removal happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio438010_activity_title);

		// Inflates the music controls into the stub. With NO_ID as the inflated id, the inflated
		// layout keeps its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view and layout manager must exist before the playlist branch below,
		// because refreshAdapter uses both.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
			appNameRes = AppInfo.getDefaultId(this);

		boolean wasShowingTrackInfo = false;

		// Restores the dialog fields and flags. A saved pending metadata item means the progress
		// dialog was open, so it counts as showing track info, which also sets the load age to 0
		// below.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				wasShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored status goes back on the title at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Saved state means a rotation or re-creation, and a notification launch goes back to
		// existing playback. Neither should start track 0.
		autoLoadPlaylist = savedInstanceState == null && !fromNotification;

		// When the manager is not already loading, an expandable playlist is loaded through it,
		// while a fixed playlist is built from the resource arrays at once and shown. When it is
		// busy, its broadcast will deliver the list. Only a fresh start recomputes the flags, and
		// the spinner shows if an expand is running.
		if (!Audio438010_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio438010_track_types, R.array.Audio438010_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0L : 24 * 3600 * 1000);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio438010/playlist_863016_770802_438010";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio438010_track_files, R.array.Audio438010_track_titles,
						R.array.Audio438010_track_descriptions, R.array.Audio438010_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.className = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio438010_track_types, R.array.Audio438010_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio438010_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means no swatch colour yet, so the toolbar theme's colours are used until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog shows.
		// Otherwise the last stored value is saved as it is.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a grant continues to the storage-permission
		// step with the recorded type and track. A refusal drops the pending request.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type chosen in setRingtoneWithPermission. Only an
		// actual grant acts, and the pending fields are cleared on every outcome, including a
		// denial or an unknown code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service first. The index is the
					// playlist's current index, which may be -1, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next go to the service. Otherwise
				// only the local cursor moves and the rows are redrawn, so the next Play starts
				// from that track.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles shuffle based on the saved mode, not the playlist's field.
				ShuffleMode mode = getSavedShuffleMode();
				if (mode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getSavedRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set when the menu was built. -1 means the item is not a
		// row entry, so it goes to the base class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				// The matching show flag is checked again. Write-settings comes first when needed,
				// and then setRingtoneWithPermission handles storage.
				if (showRingtoneMenu) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (showNotificationMenu) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (showAlarmMenu) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (showShareMenu) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appNameRes));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Play-after-caching applies only to cacheable, non-live items. It wraps a PLAY
				// intent for this row in an immutable PendingIntent, and the cache service fires
				// it once the download allows. Fresh IdGenerator request codes keep the
				// PendingIntents for the play and the nested playlist load apart.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						int requestId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev770802.app863016.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev770802.app863016.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_MANAGER_PREFIX", Audio438010_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev770802.app863016.extra.TITLE", title);
						}
						Intent loadIntent = Audio438010_PlaylistManager.createLoadIntent(this, "Audio438010_playlist.json");
						playIntent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendingPlay == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the download call directly. Otherwise the
						// same request is sent as a DOWNLOAD intent with the AUTOPLAY extras.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, pendingPlay);
						} else {
							Intent playThenDownload = new Intent("com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							playThenDownload.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
							playThenDownload.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", true);
							playThenDownload.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT", pendingPlay);
							startService(playThenDownload);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.url);
						else {
							Intent downloadObserver = new Intent("com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadObserver.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
							downloadObserver.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", false);
							startService(downloadObserver);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service. Unlike download and delete, there is no
				// intent fallback.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the row is the current track of the list the
				// service is playing. Other rows do nothing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean handled = false;
					// On the playing row, this rewinds the service and resets the cached progress.
					// On any other row, it resets only the cached progress, which needs the cache
					// service. Rows are redrawn only when something was reset.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.url);
						} else {
							Intent deleteFile = new Intent("com.mivorio.dev770802.app863016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteFile.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", audioItem.url);
							startService(deleteFile);
						}
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// The item is stored before the progress dialog shows, because
						// onPrepareDialog reads pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_PROGRESS);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Pins Share as an always-visible action, or removes it. The refresh item is kept only for
	 * expandable playlists, and its reference is stored so showRefreshItem can attach the spinner,
	 * including one requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem item;
		if (showShareAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		// Cleared here and set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// Managed dialog: the view is inflated once and kept in trackInfoView, which
			// onPrepareDialog fills and onSaveInstanceState reads. OK or cancel clears
			// showingTrackInfo so a rotation does not reopen it.
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_TRACK_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling only acts while a task is running. It cancels the task, drops the
				// pending item and removes the dialog so the next request builds it again.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_PROGRESS);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Reuses one Toast, so quick taps on the mode buttons replace its text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (lastToast == null) {
				lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (lastToast != null) {
				lastToast.setText(message);
				lastToast.show();
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView, lineView;
		switch (id) {
			// Skips the fill unless the dialog is meant to show and its view exists. Each of the
			// five sections shows its heading, line and text only when the value is non-empty, and
			// is hidden entirely otherwise.
			case DIALOG_TRACK_INFO: {
				if (!showingTrackInfo || trackInfoView == null)
					return;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is restored in a post, after the new text has been laid out,
						// using the offset saved before rotation or 0 for a new dialog.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
			// Preparing the progress dialog starts the fetch for pendingTrackInfoItem. Live
			// streams get stream metadata unless their URL gave a bad response last time. Other
			// items get their tags read from an asset or from the file URL.
			case DIALOG_TRACK_PROGRESS: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						final String url = item.url;
						if (isNewHtml(url)) {
							pendingTrackInfoItem = item;
							MetadataTask.Listener callback = new MetadataTask.Listener() {
								@Override
								public void onMetadataLoaded(Object metadata) {
									if (metadata != null) {
										showTrackInfo(item, (StreamMetadata) metadata);
									} else {
										onBadResponse(null);
									}
								}

								// Records the stream URL as bad, so the next request for it skips
								// the network, then shows the info without stream data.
								public void onBadResponse(String html) {
									lastBadHtml = url;
									showTrackInfo(item, StreamMetadata.empty());
								}
							};
							StreamMetadataTask task = new StreamMetadataTask(callback);
							currentTask = task;
							task.execute(url);
						} else {
							showTrackInfo(item, StreamMetadata.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public void onMetadataLoaded(Object tags) {
								// A null result is treated as an item with no tags. An empty tag
								// title falls back to the playlist item's title.
								AudioItem found = tags != null ? (AudioItem) tags : AudioItem.empty();
								onTagsRead(found.title, found.artist, found.album, found.year);
							}

							public void onTagsRead(final String title, final String artist, final String album, final String year) {
								currentTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_PROGRESS);
											trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try {
								String path = item.url;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "music" and URL "a.mp3" open "music/a.mp3".
								String albumPath = playlist.folder;
								if (albumPath != null && !"".equals(albumPath)) {
									path = albumPath + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingTrackInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_TRACK_PROGRESS);
										}
									});
								}
							}
						} else {
							FileLoadTask task = new FileLoadTask(callback);
							currentTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// With no item to fetch, the dialog is removed in a post, after this
					// preparation call returns.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_PROGRESS);
							}
						});
					}
				}
			}
			break;
		}
	}

	private void showRefreshItem() {
		// Without a menu item yet, only the request is remembered. onCreateOptionsMenu applies it
		// when the item exists.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.action_refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: EXPANDED builds the list again,
		// SAVED loads the file with a one-day age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio438010_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000);
			}
		}
	}

	private void startTimeBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopTimeBlink() {
		// Stopping needs the time view. The view is left visible, so a stop never leaves the time
		// hidden mid-blink.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this screen's list. Otherwise Play shows, and exactly one
		// of the two is visible.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int textColor) {
		// -1 means no swatch colour, so the controls keep their background and only the text
		// colour is applied.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	private void applyThemeColors(int textColor) {
		// Active colour comes from the given text colour, or from the toolbar theme's primary text
		// colour when it is -1. Inactive is the theme's secondary text colour, or the active
		// colour when there is no toolbar theme. Shuffle and repeat get the inactive tint here
		// until their update methods tint them by mode.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Playback type is read again on each start, so a change made in preferences elsewhere
		// takes effect.
		streamMode = PodcastPreferences.getPlaybackType(this);
		// Binds with the START action and player type 0, unless a bind is already live or pending.
		// The cache service is bound on every start where it is not bound, because onStop always
		// releases it.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev770802.app863016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev770802.app863016.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), playlistServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so there is never a double registration. LocalBroadcastManager delivers
		// only within this process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev770802.app863016.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev770802.app863016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev770802.app863016.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev770802.app863016.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev770802.app863016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev770802.app863016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev770802.app863016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateControls();
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop clears the reference. When this
		// screen's list is playing, the control is enabled, scaled to the duration, positioned and
		// polled. Otherwise everything resets to 0:00 and no_track.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the label only when no view is cached, no
					// status exists, or the status is no_track. This keeps an error message or
					// restored text from being overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every call. A user drag seeks the service only while
				// this list is playing, but always updates the time label.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void setTrackTitle(String value) {
		// statusText is stored even when the view is missing, so the text survives rotation
		// through the saved state.
		statusText = value;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(value);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved when the activity stops, unless the manager is already
		// saving.
		if (playlistExpandable) {
			if (!Audio438010_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(playlistServiceConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The view references are dropped so the next updateControls and setTrackTitle look them
		// up again. hideRefreshItem also clears a pending spinner request.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * False without a cache service or with a null or empty path. Otherwise it checks that the
	 * file exists at the path the cache service resolves.
	 */
	private boolean isCachedFile(String cachePath) {
		return audioCacheService != null && cachePath != null && cachePath.length() > 0
				&& new File(audioCacheService.getCachePath(cachePath)).exists();
	}

	/**
	 * Runs off the main thread and brings each tracked row's cache status in line with disk and
	 * playback. Every row loop checks isCancelled, so onStop stops it between rows. It returns
	 * whether anything changed, and onPostExecute redraws the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio438010 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {
			boolean cacheChanged = (Boolean) result;
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Object doInBackground(Object[] from) {
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService == null) {
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(url);
								// An item marked available whose file is gone, or with caching
								// disabled, is marked unavailable. A DOWNLOADED item not marked
								// available is marked available if its file exists, and reset to
								// NONE otherwise.
								if (cacheInfo.available) {
									if (!(cacheEnabled && activity.isCachedFile(cacheInfo.cachePath))) {
										activity.audioCacheService.setFlag(url, false);
										cacheChanged = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(cacheInfo.cachePath)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// When the service is not on this playlist, youPlaying2 is the empty item, and
					// both youPlaying checks below stay false for every row.
					boolean youPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem youPlaying2 = youPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean youPlaying3 = item.matches(youPlaying2);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheInfo = activity.audioCacheService.getItem(url);
								if (cacheInfo.available) {
									if (!(cacheEnabled && activity.isCachedFile(cacheInfo.cachePath))) {
										activity.audioCacheService.setFlag(url, false);
										cacheChanged = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFile(cacheInfo.cachePath)) {
										activity.audioCacheService.setFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.CacheState state = cacheInfo.state;
								// QUEUED items are downloaded when auto-download is on and the
								// item is cacheable and not live. A row still marked PLAYING or
								// STREAMING that is not the service's current item on this list
								// becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(youPlaying && youPlaying3)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The service's current item on this list takes STREAMING or PLAYING
							// from the service while it plays, or PAUSED while it is paused. Any
							// other state leaves the row as it is.
							if (youPlaying && youPlaying3) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return cacheChanged;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and saves it with commit.
	 * The menu passes null, so no toast shows, while the repeat button passes a message.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void setShuffleMode(ShuffleMode mode, String toastText) {
		Playlist data2;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reshuffles the activity's playlist. SEQUENTIAL only changes the
			// mode field.
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		data2 = audioService != null ? audioService.getPlaylist() : null;
		if (data2 != null) {
			data2.shuffleMode = mode;
			// The service's list is reshuffled separately unless hasSameItems reports that it
			// holds the same items as the activity's playlist, which was shuffled just above.
			// Without a local playlist, it is always reshuffled.
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !data2.hasSameItems(playlist) : true)) {
				data2.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Before each display, the checked radio entries in the shuffle and repeat submenus are
		// taken from the saved preferences. Any repeat mode other than ALL_TRACKS or ONE_TRACK
		// checks Off.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getSavedShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
