package com.mivorio.dev770802.app863016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can stop the running job instead of waiting in the
 * queue; the volatile fields carry that across threads.
 */
public class Audio438007_PlaylistManager extends IntentService
{

	/**
	 * Static so the loaded or expanded playlist outlives each service instance within the process.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	/**
	 * Sends the current status, so set the status before calling. A null filename or id is left
	 * out of the extras.
	 */
	private void broadcastError(String s, String s1)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
		{
			intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", s);
		}
		if (s1 != null)
		{
			intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", s1);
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
	 * Returns UNKNOWN when nothing is stored. A stored name that is no longer an enum constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager", 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playliststatus;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on cancel, failure, stale data, missing file or read error. A cancelled read
	 * leaves the status as it was; a failed one is ERROR_LOADING. A max age of zero or less skips
	 * the staleness check.
	 */
	private Playlist loadPlaylist(String s, long l)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader storage = loader;
		Playlist playlist = null;
		if (storage != null)
		{
			PlaylistStatus playliststatus;
			try
			{
				long l1 = System.currentTimeMillis();
				loader.load(this, s);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Age is measured from just before the read. Example: max age 86,400,000 and a
					// timestamp 90,000,000 ms earlier gives STALE.
					long age = l1 - loader.timestamp;
					// A positive maximum age rejects playlists that are too old or dated in the future
					if (l > 0L && (age < 0L || age > l))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch (FileNotFoundException filenotfoundexception)
			{
				playliststatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				playliststatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(playliststatus);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String s)
	{
		if (playlist != null && s != null && !"".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				if (false)
				{
					throw new IOException();
				}
				loader.save(this, s);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", s);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager", 0);
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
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
		// A save in progress is not cancelled; a load or a started expansion is.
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
			String s = intent.getAction();
			if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.LOAD".equals(s))
			{
				setStatus(PlaylistStatus.LOADING);
				String s2 = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME");
				// The default 0x5265c00 is 86,400,000 ms, one day. createLoadIntent passes 0,
				// which turns the age check off.
				long l = intent.getLongExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if (s2 == null || "".equals(s2))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(s2, null);
					return;
				}
				Playlist playlist = loadPlaylist(s2, l);
				// Any cancellation overrides the load result, even when a playlist was read.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(s2, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent intent1 = new Intent();
						intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intent1.addCategory("android.intent.category.DEFAULT");
						// Stored before broadcasting so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						intent1.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", s2);
						intent1.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent1);
					}
					return;
				} else
				{
					Intent intent1 = new Intent();
					intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intent1.addCategory("android.intent.category.DEFAULT");
					// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					intent1.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.STATUS", status.name());
					intent1.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", s2);
					broadcastManager.sendBroadcast(intent1);
					return;
				}
			}
			if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.EXPAND".equals(s))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded; without one it ends with
				// ERROR_EXPANDING.
				Playlist original = currentPlaylist;
				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String s3 = original.id;
				boolean flag = false;
				int k = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILES_RES_ID", 0);
				int j = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TITLES_RES_ID", 0);
				int i = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int i1 = intent.getIntExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String s1 = intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME");
				// A missing filename passes this test; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(s1) && intent.getBooleanExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					flag = true;
				}
				Playlist playlist1 = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(original.id, original.title);
						if (expander != null)
						{
							// All four extras must name existing string array resources;
							// getStringArray throws for an id that does not exist.
							String as[] = resources.getStringArray(k);
							String as1[] = resources.getStringArray(j);
							String as2[] = resources.getStringArray(i);
							String as3[] = resources.getStringArray(i1);
							Playlist.PlaylistExpander builder = expander;
							builder.description = original.description;
							builder.artist = original.artist;
							builder.genre = original.genre;
							builder.artworkUrl = original.artworkUrl;
							playlist1 = builder.addTracks(as, as1, as2, as3).build();
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, s3);
					return;
				}
				if (playlist1 != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);
					if (playlist1 != null)
					{
						Intent intent2 = new Intent();
						intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory("android.intent.category.DEFAULT");
						// Replaced before broadcasting so receivers see the expanded playlist.
						currentPlaylist = playlist1;
						intent2.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
						broadcastManager.sendBroadcast(intent2);
					}
					if (flag)
					{
						savePlaylist(playlist1, s1);
						return;
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, s3);
				}
				return;
			}
			if ("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.SAVE".equals(s))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME"));
				return;
			}
			// Cancel requests are handled in onStartCommand
			"com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.CANCEL".equals(s);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		// The cancelled flag is never reset, so any later LOAD or EXPAND handled by this instance
		// ends as cancelled.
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
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, i, j);
	}

	/**
	 * Max age 0 loads the playlist however old its timestamp.
	 */
	static Intent createLoadIntent(Context context, String s)
	{
		Intent intent = new Intent("com.mivorio.dev770802.app863016.Audio438007.PlaylistManager.action.LOAD", null, context, Audio438007_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.FILENAME", s);
		intent.putExtra("com.mivorio.dev770802.app863016.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static 
	{
		currentPlaylist = null;
	}

	public Audio438007_PlaylistManager()
	{
		super("Audio438007_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
}
