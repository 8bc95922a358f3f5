/*
 * Plays a playlist's tracks one at a time with a single MediaPlayer and keeps the screens informed
 * through local broadcasts. Commands arrive as start intents in onStartCommand. A PLAY for a
 * playlist that is not held sends that playlist's load PendingIntent and parks the request;
 * onPlaylistLoaded later posts the loaded playlist back on the main thread and plays it. play
 * builds a new player for the current track and prepares it asynchronously. onPrepared starts it
 * along with the position tick, onCompletion moves to the next track, and errors go to fail.
 * setState copies each state into the playlist and broadcasts it, so the field, the playlist and
 * the receivers agree.
 */
package com.mivorio.dev770802.app863016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer and tells the screens about it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared. Playing and Paused mean there is a prepared
     * player. Stopped holds at the start and after stop or fail.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String P = "com.mivorio.dev770802.app863016.";
    public static final String ACTION_START = P + "audio.action.START";
    public static final String ACTION_PLAY = P + "audio.action.PLAY";
    public static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    public static final String ACTION_STOP = P + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = P + "audio.action.NEXT";
    public static final String ACTION_SEEK = P + "audio.action.SEEK";
    public static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = P + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = P + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 438001;
    /**
     * While Playing, positionTick broadcasts the position once per this period.
     */
    private static final long POSITION_PERIOD_MILLIS = 1000;

    /** The running service, for the playlist managers' calls. */
    private static AudioService instance;
    /**
     * Posting to the main looper runs the static callbacks from playlist managers and the position
     * tick on the same thread as onStartCommand.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next prepared track starts, in milliseconds. */
    public int startOffset;

    private Playlist playlist;
    private boolean autoPlay;
    private MediaPlayer player;
    /** The track that the player holds. */
    private AudioItem playerItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** A PLAY for a playlist that is not loaded yet: its id and track. */
    private String pendingPlaylistId;
    /**
     * A value of -1 names no track, and play then keeps the playlist's current index.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * The tick reposts itself only while Playing, so any other state ends the chain. onPrepared
     * removes a pending tick before posting, so that start does not run two chains.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
                mainHandler.postDelayed(this, POSITION_PERIOD_MILLIS);
            }
        }
    };

    /** A manager loaded a playlist: the service adopts it when it has none or is waiting for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || loaded == null) {
                    return;
                }
                // A load the service is waiting for wins: the playlist is adopted and the parked
                // index is played, where -1 means the playlist's current track.
                if (loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                } else if (service.playlist == null) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /** A manager expanded the given playlist: the service lets go of that unexpanded copy unless it plays it. */
    public static void onPlaylistExpanded(final Playlist original) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The playlist is dropped only while Stopped, so a playing or paused one is kept.
                // Dropping it lets a later onPlaylistLoaded adopt the expanded playlist, because
                // that branch needs playlist to be null.
                if (service != null && service.playlist != null && service.playlist.isEqualTo(original)
                        && service.state == PlaybackState.Stopped) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Static callbacks reach the service through instance; onDestroy clears it only if it
        // still points here.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // On O and later the channel has to exist before startForeground posts to CHANNEL_ID.
        // IMPORTANCE_LOW makes the notification make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load path needs three things: an id, an id different from the held playlist's,
            // and a load intent. Otherwise the held playlist plays. Example: with "a" held, PLAY
            // for "b" with a load intent parks index and id until "b" arrives.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent is cancelled, the parked id is cleared so a later load of
                    // that playlist is not taken as this request.
                    pendingPlaylistId = null;
                }
            } else if (state == PlaybackState.Paused
                    && (index < 0 || playlist != null && playerItem.matches(playlist.getItem(index)))) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // The result of advance is not checked: play uses whatever index the playlist now
                // reports.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_SEEK.equals(action)) {
            seekTo(intent.getIntExtra(EXTRA_SEEK_POSITION, 0));
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it until a
        // new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // The pending tick is removed so it cannot broadcast after the service is gone.
        mainHandler.removeCallbacks(positionTick);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist; with auto-play on, its current track starts at once. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** @return the position in milliseconds, or -1 without a loaded track */
    public int getCurrentPosition() {
        // This is -1 while Preparing or Stopped, because the player is asked only once a track is
        // loaded.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** @return the length in milliseconds, or -1 without a loaded track or for a live stream */
    public int getDuration() {
        return isTrackLoaded() && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is prepared: playing or paused. */
    public boolean isTrackLoaded() {
        // Preparing is left out because a MediaPlayer cannot be asked for its position or sought
        // before it is prepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLive();
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // A valid index becomes current. An invalid index keeps the current index if that is
        // valid, else falls back to 0. Example: size 5, index -1, current 7 gives track 0.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        // playerItem is what a later PLAY compares against when deciding whether to resume.
        playerItem = item;
        // The previous player is released before a new one is made, so only one exists. onPrepared
        // also ignores callbacks from any player but the current one.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist's folder when one is set: folder "music"
                // with url "a.mp3" opens "music/a.mp3". The descriptor is closed once it has been
                // handed to the player.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (item.url.contains("://")) {
                player.setDataSource(this, Uri.parse(item.url));
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            fail(item.title + ": " + e.getMessage());
            return;
        }
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        // Receivers get the title first, then the track index, then Preparing. The service enters
        // the foreground before preparing begins.
        setState(PlaybackState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification(item.title));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The offset is used once and then reset, so only the next prepared track starts there;
        // later tracks start at 0.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
            startOffset = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
        mainHandler.removeCallbacks(positionTick);
        mainHandler.post(positionTick);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // If advance with COMPLETED says there is a next track, it plays; otherwise stop ends
        // playback and clears the now-playing text.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail((item != null ? item.title + ": " : "") + getString(R.string.error_playing_track, what));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        // Unlike stop, fail keeps the now-playing text and reports the message in BROADCAST_ERROR.
        stopForeground(true);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Passing false keeps the notification visible while letting the service leave the
            // foreground.
            stopForeground(false);
        }
    }

    private void resume() {
        // This runs only from the Paused branch, which pause sets only while a player exists.
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification(nowPlayingText));
        // The tick chain ended when the state left Playing, so it is started again here.
        mainHandler.post(positionTick);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopForeground(true);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so whoever holds the playlist sees the same
            // playback state.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The notification opens the screen that owns the playlist. */
    private Notification buildNotification(String text) {
        // SINGLE_TOP reuses the owning screen if it is on top, and the extra tells it that it was
        // opened from the notification. Request code 0 with FLAG_UPDATE_CURRENT keeps one
        // PendingIntent whose extras each call replaces.
        Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist.title.isEmpty() ? getString(R.string.app_name) : playlist.title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }
}
