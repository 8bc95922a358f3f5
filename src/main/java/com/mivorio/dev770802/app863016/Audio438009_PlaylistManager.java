/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the branch by Intent action:
 * loading goes through loadPlaylist, saving through savePlaylist, and a successful load or expand
 * replaces the static currentPlaylist that other classes read through getCurrentPlaylist. Each
 * step records a PlaylistStatus with setStatus, which updates the volatile field and writes its
 * name to SharedPreferences. That stored value lets readStatus and the isLoading, isExpanding and
 * isSaving helpers query progress from any Context. Cancel requests are handled in onStartCommand
 * ahead of the queue and mark the active loader or expander, which the worker branches then check.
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

public class Audio438009_PlaylistManager extends IntentService
{
    // Key for SharedPreferences that stores the status of the last playlist manipulation
    private static final String PREF_KEY_STATUS = "STATUS";

    // Prefix for local actions (Intents)
    private static final String ACTION_PREFIX = "com.mivorio.dev770802.app863016.Audio438009.PlaylistManager.";

    // Actions for playlist manipulations (LOAD, EXPAND, SAVE, CANCEL)
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this app process
     * get them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // For Intent extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev770802.app863016.PlaylistManager.extra.";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Static so the last loaded or expanded playlist outlives each service instance, which
     * IntentService stops once its queue is empty; it can also be replaced through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * broadcastError reads this to fill EXTRA_STATUS, so setStatus must run before each
     * broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; they keep the most recent loader or expander, not only a running
     * one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared here, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio438009_PlaylistManager()
    {
        super("Audio438009_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class relies on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still working while status is SAVING is not marked cancelled, so shutdown
        // leaves a save alone, while a pending or running load or expand is stopped.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a request that is still running on the worker instead of waiting behind it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Zero or a negative value turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default maximum age = 1 day

                // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Loading cancelled?
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    // This check comes before the result check, so a cancel overrides even a
                    // successful load, though AudioService.onPlaylistLoaded has already been
                    // called by then.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On null, the status name tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local so the rest of this branch works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;

                // Each id defaults to 0 when absent and names a string array; the four arrays are
                // passed together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag needs a filename that is not empty, but a null filename passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Catches a cancel that arrived before the expander exists; a later cancel is seen
                // through expander.isCancelled below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                }
                else
                {
                    Resources r = getResources();
                    if (r != null)
                    {
                        // The expander keeps the old playlist's id and title and copies its
                        // artist, artwork, album and genre, so only the track list changes.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null)
                        {
                            String[] playlistTracksUrls = r.getStringArray(filesResId);
                            String[] playlistTracksTitles = r.getStringArray(titlesResId);
                            String[] playlistTracksDescriptions = r.getStringArray(descriptionsResId);
                            String[] playlistTracksTypes = r.getStringArray(trackTypesResId);

                            expander.artist = oldPlaylist.artist;
                            expander.artworkUrl = oldPlaylist.artworkUrl;
                            expander.album = oldPlaylist.album;
                            expander.genre = oldPlaylist.genre;
                            playlist = expander.addTracks(playlistTracksUrls, playlistTracksTitles, playlistTracksDescriptions, playlistTracksTypes).build();
                        }
                    }
                }

                // Checked before the result, so a cancel during expansion is reported even if
                // build returned a playlist.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                else
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the old playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Now save the updated playlist if requested
                        if (saveAfterExpanding)
                        {
                            // Runs on the same worker thread, so the SAVED or ERROR_SAVING
                            // broadcast always follows the EXPANDED one.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; with none loaded this ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Rejected before a loader is created, so the loader field keeps its previous value.
        if ((playlist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // A new loader wraps the playlist and becomes the shared loader field, so onDestroy sees
        // it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }
        catch (final IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;

        // Only assigned on the exception paths; the success and early-return paths call setStatus
        // themselves.
        PlaylistStatus status;

        // First, let's load the playlist
        loader = new Playlist.PlaylistLoader();

        try
        {
            // The clock is read before loading, so the age below is measured from the start of
            // this request.
            final long startMillis = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed())
            {
                // A failed read is an error; a cancel is reported by the caller.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // playlist is still null here, and a cancelled load leaves the status as LOADING
                // for the caller to replace.
                return playlist;
            }

            // With startMillis 1,000,000,000 and timestamp 913,600,000, loadMillis is 86,400,000,
            // exactly one day, and passes the one-day default; one millisecond older is STALE, and
            // a timestamp after startMillis gives a negative age that is also STALE while maxAge >
            // 0.
            final long loadMillis = startMillis - loader.timestamp;
            if ((maxAge > 0) && ((loadMillis < 0) || (loadMillis > maxAge)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Built only after the age check passes, so a stale file never reaches AudioService.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch (final FileNotFoundException ex)
        {
            // Caught before IOException because it is a subclass; a missing file becomes NOT_FOUND
            // rather than ERROR_LOADING and prints no stack trace.
            status = PlaylistStatus.NOT_FOUND;
        }
        catch (final IOException ex)
        {
            ex.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(status);

        return playlist;
    }

    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        // The preferences file is named ACTION_PREFIX without its trailing dot; readStatus must
        // use the same name to find the value.
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs == null)
            return;
        final SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;

        prefsEditor.putString(PREF_KEY_STATUS, status.name());
        // commit writes synchronously, so a readStatus call right after this returns the new
        // status.
        prefsEditor.commit();
    }

    private void broadcastError(final String filename, final String oldPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, while filename and playlist id are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (oldPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
        // Returns UNKNOWN when the key was never written, for example before the first request.
        if ((prefs != null) && prefs.contains(PREF_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading as well.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
            return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, since an expand can end with a save.
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
            return true;
        return false;
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio438009_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the stale check, so any saved playlist loads regardless of
        // its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
