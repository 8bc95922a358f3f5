/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome to the rest of the app through local broadcasts. A started
 * intent passes through onStartCommand, where a cancel takes effect at once, then onHandleIntent,
 * which picks a handler by action; each handler records a status and sends a broadcast. The static
 * loadedPlaylist carries results between requests: a load or an expand stores into it, and an
 * expand or a save reads from it, so those need a prior load or setLoadedPlaylist. Status is kept
 * both in a field and in shared preferences, so the static query methods can read it from any
 * context.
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

/**
 * Handles asynchronous actions for loading and saving playlists
 */
public class Audio438010_PlaylistManager extends IntentService 
{
	/**
	 * Calling a static method in a field initializer works here because getActionPrefix returns a
	 * literal and reads no other static field.
	 */
	protected static final String ACTION_PREFIX = getActionPrefix();
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	protected static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_PREFIX = "com.mivorio.dev770802.app863016.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.mivorio.dev770802.app863016.Audio438010.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// loadedPlaylist holds playlist between services
	private static Playlist loadedPlaylist;
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * It applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;	// 1 day
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by the handlers,
	 * hence volatile; it is never reset while this instance lives.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The in-memory copy that broadcasts report; setStatus keeps it in step with the
	 * shared-preferences copy read by getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio438010_PlaylistManager() 
	{
		super("Audio438010_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio438010_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero or less makes loadPlaylist skip the staleness check, so this intent
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// load regardless of age
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, since every handler path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Don't cancel the loader while saving is in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			// IntentService queues intents and handles them one at a time, so a cancel waiting in
			// that queue would only run after the current job; checking it here flags the running
			// loader or expander at once.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when its turn comes.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is written before the work starts so isBusyLoading and isBusySaving
				// reflect it while the handler runs.
				setStatus(PlaylistStatus.LOADING);
				handleLoadIntent(intent);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				handleExpandIntent(intent);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	private void handleLoadIntent(Intent loadIntent)
	{
		final String filename = loadIntent.getStringExtra(EXTRA_FILENAME);
		// A missing extra means a one-day limit; createLoadIntent always sends 0, which turns the
		// limit off.
		final long maxAgeMillis = loadIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		if (filename != null && !"".equals(filename)) {
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a cancel reports CANCELLED_LOADING
			// even if a playlist came back.
			if ( cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			}
			else {
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist set (NOT_FOUND, STALE or ERROR_LOADING) so
				// receivers can tell why nothing loaded.
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
		}
		else {
			// A null or empty filename never reaches the loader and is reported as a load error.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	public static String getActionPrefix() 
	{
		return "com.mivorio.dev770802.app863016.Audio438010.PlaylistManager.";
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		Playlist playlist = null;
		// Stored in the field rather than a local so onStartCommand and onDestroy can cancel it
		// mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// A failed read is an error; a cancel is reported by the caller.
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Age of the stored playlist at the time the load began. Example: default limit
				// 86,400,000 ms and a timestamp two hours before start gives 7,200,000, which is
				// within the limit, so FRESH; a timestamp after startTime gives a negative delta
				// and counts as STALE unless the limit is off.
				final long deltaTime = startTime - playlistLoader.timestamp;
				if (maxAgeMillis <= 0 || (deltaTime >= 0 && deltaTime <= maxAgeMillis)) {
					playlist = playlistLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass, which
				// keeps NOT_FOUND apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Every failure, whether a null playlist, a null or empty filename, or an IOException,
		// falls through to the ERROR_SAVING broadcast below; only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so onDestroy sees a saving loader and, since status is SAVING,
			// leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) { return; }
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				// tag as default category so it'll match intent filters
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expanding counts as busy for both loading and saving because an expand may end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	static boolean isBusySaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the persisted copy, so it works from any component without a service instance; the
	 * stored string must be a PlaylistStatus name, which setStatus guarantees.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		// tag as default category so it'll match intent filters
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status name, which tells a cancel apart from an error for the same
		// action.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			// tag as default category so it'll match intent filters
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast so a receiver calling getLoadedPlaylist sees the new
			// playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Sets the cached loaded playlist
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * Expands playlist of files
	 */
	private void handleExpandIntent(Intent intent)
	{
		final Playlist sourcePlaylist = loadedPlaylist;
		if (sourcePlaylist != null) {
			final String playlistId = sourcePlaylist.id;
			final Playlist playlist;
			// A missing resource id extra defaults to 0, which is passed to getStringArray as is.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the extra set and a filename other than empty; a null filename passes
			// this test, and savePlaylist then reports it as a save error.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// A cancel received before expanding starts stops here, before any resources are read.
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);		
				return;
			}
			else if (sourcePlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// Kept in the field so a cancel can reach it; the new playlist keeps the
					// source's id and title, and the fields below copy its shared metadata.
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (playlistExpander != null) {
						final String[] files = res.getStringArray(filesResId); 
						final String[] titles = res.getStringArray(titlesResId); 
						final String[] descriptions = res.getStringArray(descriptionsResId); 
						final String[] trackTypes = res.getStringArray(trackTypesResId); 
						playlistExpander.baseUrl = sourcePlaylist.baseUrl;
						playlistExpander.artist = sourcePlaylist.artist;
						playlistExpander.album = sourcePlaylist.album;
						playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
						playlist = playlistExpander
						.addTracks(files, titles, descriptions, trackTypes)
						.build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
			}
			else {
				playlist = null;
			}
			// Cancellation wins over a built result, matching the order used for loads.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);		
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the source playlist, while the broadcast below
				// publishes the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					// tag as default category so it'll match intent filters
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);				
					// The expanded playlist replaces the source as the shared copy, so later saves
					// and expands use it.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// Runs on this same worker thread, so status goes EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING before the next queued intent is handled.
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else {
			// With nothing loaded there is no id to report, so the error broadcast carries neither
			// filename nor id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}
}
