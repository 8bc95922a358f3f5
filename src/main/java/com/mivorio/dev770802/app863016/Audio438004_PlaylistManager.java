/*
 * Loads, expands and saves the shared current playlist on the IntentService worker thread, and
 * reports each outcome by local broadcast. Every step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so other components can poll progress through the static
 * getStatus helpers, and error broadcasts read the field back as their STATUS extra.
 * onStartCommand handles CANCEL on the main thread by flagging and cancelling the loader or
 * expander in flight, which onHandleIntent checks once its work returns. The static
 * currentPlaylist is replaced after a successful load or expand, and it is what SAVE and EXPAND
 * act on.
 */
package com.mivorio.dev770802.app863016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438004_PlaylistManager extends IntentService {
    /**
     * This is the common start of the action and broadcast strings below. It is not the start of
     * the extra keys, which lack the Audio438004 segment.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.";
    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when the
     * limit is above zero. An intent built without the extra gets one day instead, from
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.LOAD", null, context, Audio438004_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * It is static, so the playlist outlives each service instance, which IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * It is set on the main thread by onStartCommand and read on the worker thread, hence
     * volatile. Nothing in this class resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status;

    public Audio438004_PlaylistManager() {
        super("Audio438004_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null on cancel, read failure, staleness, a missing file or an IOException. It sets a
     * status for every case except a plain cancel, which onHandleIntent reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A failed read is an error; a cancel is reported by the caller.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    if (this.loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }
                // The clock is read before load(), so the load time is not counted. Example: a
                // maxAgeMillis of 86,400,000 with a timestamp two days old gives an age of
                // 172,800,000, which is STALE. A timestamp in the future gives a negative age and
                // is STALE too.
                long age =  currentTimeMillis - this.loader.timestamp;
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                loadedPlaylist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent publishes currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
     * plus an error broadcast, as does an IOException. Only success sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Only setStatus writes this key, always as an enum name(), so valueOf gets back one of
        // the constants. A context that has never had a status set reads UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows and pollers see it when they react.
                edit.commit();
            }
        }
    }

    /**
     * STATUS is taken from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a pending or running load unless a save is in progress
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isPending() && !this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL is acted on here because onStartCommand runs on the main thread while
        // onHandleIntent may be busy. The intent is still queued through super, and onHandleIntent
        // later matches no branch for it.
        if (!(intent == null || !"com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.LOAD".equals(action)) {
                playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A CANCEL that arrives after a
                    // successful load is still reported as CANCELLED_LOADING, and currentPlaylist
                    // is not replaced.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
            } else if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.EXPAND".equals(action)) {
                playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Missing ids default to 0. The four arrays are read by index together in
                    // addTracks, so the intent has to carry all four.
                    int filesResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the current playlist's id, title and
                                // metadata, appends the resource tracks, and builds a new playlist
                                // rather than changing the current one.
                                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.description = currentPlaylist.description;
                                    this.expander.album = currentPlaylist.album;
                                    this.expander.artist = currentPlaylist.artist;
                                    this.expander.artworkUrl = currentPlaylist.artworkUrl;
                                    playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist that was current before expanding. The
                        // static field switches to the expanded one just after.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio438004_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when there is no current playlist to expand, so the error carries
                // no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.mivorio.dev770802.app863016.Audio438004.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME"));
            }
            // CANCEL is handled in onStartCommand.
        }
    }
}
