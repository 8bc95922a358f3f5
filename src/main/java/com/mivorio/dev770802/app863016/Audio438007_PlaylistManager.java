/*
 * Background service that loads, expands and saves the process-wide current playlist in response
 * to LOAD, EXPAND and SAVE intents, and reports each outcome as a local broadcast. onHandleIntent
 * runs queued intents one at a time on the IntentService worker thread. onStartCommand handles
 * CANCEL at once on the main thread by flagging the volatile loader, expander and cancelled fields
 * that the worker checks. Every step goes through setStatus, which also writes the status to
 * shared preferences, so other components can query it through the static is-helpers without
 * binding to the service.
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

public class Audio438007_PlaylistManager extends IntentService
{

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it before
	 * broadcasting.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written by a CANCEL intent on the main thread and read by the worker thread; volatile makes
	 * the write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast send its name, so it must be set before they
	 * run. The constructor starts it at UNKNOWN, so it is not null on the first read.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Sends an ERROR broadcast with the current status name, adding filename and playlist id only
	 * when they are given.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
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
		return "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.";
	}

	/**
	 * Reads the name last saved by setStatus, possibly by another service instance, and returns
	 * UNKNOWN when nothing has been saved yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on cancel, failure, stale data, missing file or read error. A cancelled read
	 * leaves the status as it was; a failed one is ERROR_LOADING. A max age of zero or less skips
	 * the staleness check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Kept in a field so that onStartCommand or onDestroy can mark the read cancelled while
		// load is still running.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				long startMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age counts from before the read, so the time the read takes is not included.
					// Example: with a one-day maximum, a playlist stamped 25 hours before the
					// start is STALE, and so is one stamped an hour after it.
					long age = startMillis - loader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled read ends here with the status still LOADING; onHandleIntent then
				// sees the loader cancelled and reports CANCELLED_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING, and so does
		// any IOException from save; both paths send an ERROR broadcast with the filename.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save, and onDestroy leaves it
			// running because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so the stored status is in place before any broadcast that
		// follows. The preferences name must match the one getStatus reads.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save is left to finish; only a pending or running load, and a pending or running
		// expansion, are cancelled as the service goes away.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is stored before the filename check, so a missing filename moves the
				// status straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME");
				// The default is one day. createLoadIntent passes 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a CANCEL that arrived during the
				// read wins even when a playlist came back.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers can read it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
					return;
				} else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			}
			if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist that the last LOAD or setCurrentPlaylist left;
				// if there is none, it fails at once.
				Playlist original = currentPlaylist;
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = original.id;
				boolean saveAfterExpanding = false;
				// The caller must supply all four array resource ids, because they are passed
				// straight to getStringArray.
				int filesResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME");
				// Only an empty filename blocks saving here. A null one with the flag set still
				// reaches savePlaylist, which then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					saveAfterExpanding = true;
				}
				Playlist expanded = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expanded playlist keeps the original's id and title, and the
						// following lines copy its description, artist, genre and artwork.
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = original.description;
							expander.artist = original.artist;
							expander.genre = original.genre;
							expander.artworkUrl = original.artworkUrl;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A CANCEL during addTracks or build reaches the expander through onStartCommand
				// and is reported here in place of the result.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the original playlist; the field is switched to the
					// expanded one only afterwards.
					AudioService.onPlaylistExpanded(original);
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcast.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(broadcast);
					// The EXPANDED broadcast is already sent at this point, so a failing save
					// follows it with a separate ERROR broadcast.
					if (saveAfterExpanding)
					{
						savePlaylist(expanded, filename);
						return;
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; when that is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME"));
				return;
			}
			// Cancel requests are handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so the cancel takes effect
		// while the worker is still busy. The intent is still passed to super and later reaches
		// onHandleIntent, where no branch matches it.
		if (intent != null && "com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.LOAD", null, context, Audio438007_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio438007_PlaylistManager()
	{
		// The name passed to super is given to the worker thread that runs onHandleIntent.
		super("Audio438007_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
}
