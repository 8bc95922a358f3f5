/*
 * Keeps the audio cache map for the selected cache file and runs downloads, deletions, loads and
 * saves by starting separate services and listening for their local broadcasts. Callers use the
 * manager methods or start commands; each request sets an item state in the map and starts a
 * downloader, loader, saver or updater service. Four receivers, registered in onCreate, take the
 * replies, update item states and relay them as AudioCache broadcasts. A count of active downloads
 * keeps the service in the foreground while any download runs, and a static table of maps by file
 * name lets the saver and later selections reach a map by its file name.
 */
package com.mivorio.dev770802.app863016;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Besides naming the class, this is the name of the SharedPreferences file that holds the
	 * not-found marks written by markNotFound and read by requestLoad.
	 */
	private static final String TAG = AudioCacheService.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance of the service and by other code through
	 * getCacheMap; it stays null until the first put with a non-empty key, so lookups before that
	 * return null.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;

	/**
	 * Associates the specified cache map to the given key
	 * @param key
	 * @param map For null values removes the existing association
	 */
	public static void putCacheMap(String key, AudioCacheMap map) {
		// A null or empty key does nothing at all, not even create the table, so such calls are
		// silent no-ops.
		if ((key != null) && (key.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(key, map);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any put, or when no map is registered under the
	 * key; startSaver and switchCache register maps here by file name.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		AudioCacheMap map = null;
		if ((key != null) && (key.length() > 0)) {
			if (cacheMaps != null) {
				map = cacheMaps.get(key);
			}
		}
		return map;
	}

	/**
	 * The cache file whose map is in cacheMap; the empty string means no file is selected yet,
	 * which makes selectFile switch with a merge and makes saveIfModified do nothing.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the running save ends; the saver receiver loads it after any reply for
	 * the saving file, and loadFile clears it when it starts that name.
	 */
	private String queuedFileName = "";
	/**
	 * isModified compares these two; lastChangeTime moves on every status change and after a load,
	 * lastSaveTime only when a save is reported done. Both start at zero, so a new instance counts
	 * as unmodified.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set when a saver or loader is started and reset to the empty string when its reply arrives;
	 * replies naming any other file are ignored, and a second request for the same name is not
	 * started.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * Keys with a download in progress; null whenever empty, so every removal checks for null and
	 * resets it to null once the last key is gone.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Given to every map this service uses, so a delete done by the map is reported as a DELETED
	 * broadcast or, on failure, as an ERROR broadcast with a readable message.
	 */
	private AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fileName, String path, boolean result) {
			if (result) {
				broadcastDeleted(fileName, path);
			} else {
				broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Created with the instance, before onCreate; onCreate only replaces it when it is null or the
	 * shared EMPTY map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(fileDeleteListener);

	/**
	 * Stamping lastChangeTime here is what makes isModified true after any state change, so the
	 * next saveIfModified writes the map.
	 */
	private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	private StatusListener externalListener;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Downloads counted for foreground mode; each path that lowers it clamps it at zero, and
	 * reaching zero triggers a save if modified and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Handles replies from the downloader. A reply counts as handled when its AUDIO_CACHE_FILENAME
	 * extra equals the selected file; otherwise it is accepted only if the key is already tracked
	 * in cacheMap.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.AUDIO_CACHE_FILENAME");
			// For example, with currentFileName "a" a reply carrying "a" is handled even for a key
			// the map does not track, while one carrying "b" needs the key in the map.
			boolean handled = (cacheFileName != null) && (cacheFileName.equals(currentFileName));
			if ("com.mivorio.dev770802.app863016.FileDownloader.broadcast.DOWNLOADING".equals(action)) {		// Started downloading
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FROM_URI");
				// The key joins the pending set here as well as in startDownload, so downloads
				// started elsewhere for a tracked key are also counted as running; the set ignores
				// duplicates.
				if ((fileName != null) && (fileName.length() > 0) && (handled || cacheMap.contains(fileName))) {
					String path = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.TO_PATH");
					cacheMap.setStatus(fileName, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fileName);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", fileName);
					downloadingIntent.putExtra("com.mivorio.dev770802.app863016.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.mivorio.dev770802.app863016.FileDownloader.broadcast.DOWNLOADED".equals(action)) {		// Downloaded to the given path
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0)) {
					if (handled || cacheMap.contains(fileName)) {
						String path = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.TO_PATH");
						// The flag is set before the status, so anything reacting to the
						// DOWNLOADED status change already sees the item flagged.
						cacheMap.setFlag(fileName, true);
						cacheMap.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore
								}
							}
						}
						// Worked out before the key leaves the pending set, since isDownloading
						// returns false once it is removed and the count would then never drop.
						boolean decrementCount = (handled || isDownloading(fileName));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileName);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fileName, path);
						if (decrementCount) {
							activeDownloads--;
							// Clamping keeps the count from going negative when more finish
							// replies arrive than downloads were counted.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();
								stopForeground(true);
							}
						}
					}
					// A reply for another cache file is passed to AudioCacheUpdater with all
					// original extras plus the cache file name, key and path. When the key is also
					// tracked here, both this block and the one above run.
					if (!handled) {
						String path = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.TO_PATH");
						if ((cacheFileName != null) && !cacheFileName.isEmpty() &&
							(fileName != null) && !fileName.isEmpty() &&
							(path != null) && !path.isEmpty()) {
							Intent i = new Intent("com.mivorio.dev770802.app863016.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.mivorio.dev770802.app863016.extra.AUDIO_CACHE_FILENAME", cacheFileName);
							i.putExtra("com.mivorio.dev770802.app863016.extra.KEY", fileName);
							i.putExtra("com.mivorio.dev770802.app863016.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			}
			// Only refreshes the ongoing notification; item states and the pending set are not
			// changed by progress.
			if ("com.mivorio.dev770802.app863016.FileDownloader.broadcast.PROGRESS".equals(action)) {			// Download progress
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (handled || cacheMap.contains(fileName))) {
					long progressBytes = intent.getLongExtra("com.mivorio.dev770802.app863016.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev770802.app863016.extra.TOTAL_BYTES", 0);
					String pathString = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.TO_PATH");
					String fileNameString = "";
					// The notification shows the last path segment, trying '/' first and then
					// '\\'; for "/cache/x/song.mp3" the text becomes "song.mp3", and a path with
					// neither is shown whole.
					if (pathString != null) {
						fileNameString = pathString;
						int p = fileNameString.lastIndexOf('/');
						if (p < 0) {
							p = fileNameString.lastIndexOf('\\');
						}
						if (p >= 0) {
							fileNameString = fileNameString.substring(p + 1);
						}
					}
					// The shared builder keeps the text and progress set here, which is why
					// startDownload clears the text before each new download.
					Notification notification = getNotificationBuilder()
						.setContentText(fileNameString)
						.setProgress((int)totalBytes, (int)progressBytes, false)
						.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// Sets the CANCELLED state for any accepted key, but lowers the count only when the
			// key was handled or pending, so a cancel for a download not counted leaves it
			// unchanged.
			if ("com.mivorio.dev770802.app863016.FileDownloader.broadcast.CANCELLED".equals(action)) {		// Action or download canceled
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (handled || cacheMap.contains(fileName))) {
					cacheMap.setStatus(fileName, CacheItem.CacheState.CANCELLED);
					if (handled || isDownloading(fileName)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileName);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mivorio.dev770802.app863016.FileDownloader.broadcast.ERROR".equals(action)) {			// Error downloading file
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FROM_URI");
				if ((fileName != null) && (fileName.length() > 0) && (handled || cacheMap.contains(fileName))) {
					cacheMap.setStatus(fileName, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE");
					// A supplied message travels in the ERROR_MESSAGE extra, with the key in FILE;
					// otherwise the generic error without a message is sent.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.mivorio.dev770802.app863016.extra.FILE", fileName);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					// As in the cancelled path, only a handled or pending key gives back its
					// count; the ERROR state and broadcast happen either way.
					if (handled || isDownloading(fileName)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fileName);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Takes replies from AudioCacheUpdater, started by the downloader receiver for another cache
	 * file. A key still pending here gives back its count; otherwise only the broadcast is sent.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev770802.app863016.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.PATH");
					// The autoplay intent is sent before the DOWNLOADED broadcast and before the
					// count drops; a cancelled PendingIntent is skipped.
					if (intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mivorio.dev770802.app863016.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev770802.app863016.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isDownloading(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Takes replies from the saver. Each outcome for the file being saved clears savingFileName
	 * and then loads a queued file, so a load waiting on the save starts only after this reply.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev770802.app863016.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save isModified stays true and the next saveIfModified tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev770802.app863016.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.mivorio.dev770802.app863016.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load: those with MERGE_AND_DELETE, started by requestLoad for another
	 * cache file, and plain loads for the selected file, started through loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					if (intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.MERGE_AND_DELETE", false)) {
						// A merge load does not touch loadingFileName, because requestLoad starts
						// the loader directly without setting it.
						if (mergeAndDelete(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFileName)) {
						// switchCache registered the map for this name before starting the load,
						// so here it finds it and takes its else branch: listeners are attached
						// again, and a merge happens only if cacheMap has meanwhile become a
						// different map.
						switchCache(fileName, true);
						if (fileName.equals(queuedFileName)) {
							queuedFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
				// A missing file for a merge load is marked, so requestLoad does not ask for it
				// again; a missing selected file is reported as an error only if it is the file
				// being loaded.
				if (intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if ((fileName != null) && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
				// Errors during a merge load are dropped without a broadcast, and loadingFileName
				// is left as it is.
				if (! intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.MERGE_AND_DELETE", false)) {
					if ((fileName != null) && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Every AudioCache broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so it
	 * reaches only receivers registered in this process.
	 */
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChanged(String fileName, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as the enum constant's name, not as the enum value.
		intent.putExtra("com.mivorio.dev770802.app863016.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same action as broadcastErrorMessage but with an empty FILE and no ERROR_MESSAGE
	 * extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", key);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev770802.app863016.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Switches to, loads and initializes the cache for the given file name
	 * @param fileName Cache file name to load and select, cannot be empty or null
	 * @param merge If true and a cache was already loaded, merge the previous cache into the selected one
	 */
	private void switchCache(String fileName, boolean merge) {
		// If no map is registered for the name, a new one is registered and a load is started.
		// The LOADED broadcast then calls back here with merge set. A registered map gets its
		// listeners attached again, since onDestroy removes them from the map in use.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (map == null) {
			AudioCacheMap previous = cacheMap;
			cacheMap = new AudioCacheMap(fileDeleteListener);
			// With merge set, it starts with the entries of the map in use, so the merge after the
			// load, or a file that is not found, keeps them.
			if (merge && (previous != null)) {
				cacheMap.mergeFrom(previous);
			}
			cacheMap.statusListener = statusListener;
			AudioCacheService.putCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			map.deleteListener = fileDeleteListener;
			map.statusListener = statusListener;
			if (merge) {
				if ((cacheMap != null) && (map != cacheMap)) {		// Merge the previous cache into this one
					map.mergeFrom(cacheMap);
				}
			}
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * Strictly greater: a change in the same millisecond as the last save is treated as saved.
	 */
	private boolean isModified() {
		return (lastChangeTime > lastSaveTime);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * The channel id "audio_cache" must match the one given to the notification builder; on
	 * Android O and later it has to exist before startForeground posts the notification.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "audio_cache";
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(fileDeleteListener);
		}
		cacheMap.statusListener = statusListener;
		// Each receiver is created and registered only when its field is null, so a second
		// onCreate on the same instance would not register twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev770802.app863016.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev770802.app863016.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev770802.app863016.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev770802.app863016.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev770802.app863016.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev770802.app863016.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so the saver's reply for that save is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs while cacheMap is still set, since startSaver registers that map under the
		// current file name before it is nulled below.
		saveIfModified();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY means the system does not recreate the service with a null intent after it
	 * is killed. SAVE_CACHE and LOAD_CACHE fall back to the selected file when no name is given.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev770802.app863016.AudioCache.action.START")) {
			// Ignore
		} else if (action.equals("com.mivorio.dev770802.app863016.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
			if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set the save is skipped unless isModified is true; without it
			// the map is saved regardless.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.ONLY_IF_CHANGED", false);
			if (! onlyIfChanged || isModified()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.mivorio.dev770802.app863016.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev770802.app863016.AudioCache.action.SET_ITEM")) {
			// Ignore
		} else if (action.equals("com.mivorio.dev770802.app863016.AudioCache.action.DOWNLOAD")) {
			String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT");
			startDownload(fileName, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev770802.app863016.AudioCache.action.DELETE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev770802.app863016.extra.FROM_URI");
			deleteCached(fileName);
		}
		// START, SET_ITEM and unknown actions only keep the service started.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Stores true under "notfound_" plus the file name; apply writes in the background, and a null
	 * or empty name is ignored.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Merges the contents of the cache from the given filename into the current cache, deleting the given file
	 * @param filename Filename for a cache not currently in use, cannot be empty or null
	 * @return True if successful, false on error or no cache associated with the given filename
	 */
	private boolean mergeAndDelete(String filename) {
		boolean result = false;
		if ((filename != null) && (filename.length() > 0) && ! filename.equals(currentFileName)) {
			AudioCacheMap map = getCacheMap(filename);
			if (map != null) {
				if (map != null) {
					map.deleteListener = fileDeleteListener;
					map.statusListener = statusListener;
					if ((map != cacheMap) && (cacheMap != null)) {		// Merge the previous cache into this one
						map.mergeFrom(cacheMap);
					}
					cacheMap = map;
					putCacheMap(currentFileName, cacheMap);
				}
				// getFileStreamPath resolves the name inside the app's private files directory;
				// the result of the delete is ignored.
				File f = getFileStreamPath(filename);		// Delete the file containing the old cache
				String path = f.getAbsolutePath();
				if (f.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onResult(boolean result) {
							// Ignore
						}
					}).execute(path);
				}
				// Marking the file not found and dropping its table entry keeps later requestLoad
				// calls from loading it again.
				markNotFound(AudioCacheService.this, filename);
				if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
					cacheMaps.remove(filename);
				}
				result = true;
			}
		}
		return result;
	}

	final boolean isDownloading(String fileName) {
		return (pendingDownloads != null) && (fileName != null) && pendingDownloads.contains(fileName);
	}

	/**
	 * Writes to currentFileName; with no file selected startSaver ignores the empty name, so
	 * nothing is saved.
	 */
	private void saveIfModified() {
		if (isModified()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Built once and reused for every notification, sharing the "audio_cache" channel created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The map is registered under the file name before the saver starts, so a lookup by that name
	 * finds it. A request for the name already being saved is dropped, not queued.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if ((filename != null) && (filename.length() > 0) &&
				(cacheMap != null) && ! (filename.equals(savingFileName))) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, cacheMap);
			intent.putExtra("com.mivorio.dev770802.app863016.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * ArraySet ignores a key that is already present, so repeated adds for one key leave a single
	 * entry.
	 */
	private void addPendingDownload(String fileName) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fileName);
	}

	/**
	 * Asks the loader for another cache file to be merged into the current one. Skipped when the
	 * file was marked not found or is the selected file; the LOADED reply then runs
	 * mergeAndDelete.
	 */
	@Override
	public void requestLoad(String filename) {
		if (filename.length() > 0) {
			boolean notfound = false;
			int len = filename.length();
			if (len > 0) {
				SharedPreferences sharedPrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
				if (sharedPrefs != null) {
					notfound = sharedPrefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (! notfound && ! filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev770802.app863016.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev770802.app863016.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the key is already pending, already cached with its file present, or a
	 * download was started; false when there is no map, the key is empty, or caching is disabled.
	 */
	@Override
	public boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;
		if (isDownloading(fileName)) {
			result = true;
		} else {
			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			// Every call that gets past the pending check raises the count and enters foreground
			// mode before the checks below. The count falls again in the receivers' finished,
			// cancelled and error paths, and when no download is started.
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0)) {
				boolean done = false;
				// A key that is cached but whose file no longer exists, or any key with overwrite
				// set, falls through to a new download.
				if (! overwrite && cacheMap.isCached(fileName)) {
					String path = cacheMap.getCachePath(fileName);
					if (new File(path).exists()) {
						cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("com.mivorio.dev770802.app863016.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", fileName);
						intent.putExtra("com.mivorio.dev770802.app863016.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(intent);
						// Nothing is downloaded, so the count raised above is given back.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfModified();
							stopForeground(true);
						}
						done = true;
						result = true;
					}
				}
				if (! done) {		// No cached copy is available for the file
					if (CachePrefs.isCacheEnabled()) {
						done = true;
						cacheMap.setStatus(fileName, CacheItem.CacheState.QUEUED);
						// Prepare the path and start the download
						new File(cacheMap.getCacheDir()).mkdirs();
						// The path is stored in the map first and then read back for the intent,
						// so the map and the downloader use the same path.
						String path = cacheMap.makeFilePath(fileName);
						cacheMap.setCachePath(fileName, path);
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", fileName);
						intent.putExtra("com.mivorio.dev770802.app863016.extra.TO_PATH", cacheMap.getCachePath(fileName));
						intent.putExtra("com.mivorio.dev770802.app863016.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY", autoplay);
						// The downloader receiver compares this file name with currentFileName to
						// decide whether a reply is handled; a reply that arrives after a
						// different file was selected goes to the updater.
						intent.putExtra("com.mivorio.dev770802.app863016.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.mivorio.dev770802.app863016.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.mivorio.dev770802.app863016.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.mivorio.dev770802.app863016.extra.OVERWRITE", overwrite);
						ArrayList<String> list = new ArrayList<>();
						list.add("text/html");
						intent.putStringArrayListExtra("com.mivorio.dev770802.app863016.extra.UNACCEPTABLE_MIME_TYPES", list);
						startService(intent);
						// Marked pending right away, so a second call for the same key returns
						// true without counting a second download.
						addPendingDownload(fileName);
						result = true;
					}
				}
			}
			// Nothing was started (caching disabled or no key), so the count is given back too.
			if (! result && --activeDownloads <= 0) {
				activeDownloads = 0;
				stopForeground(true);
			}
		}
		return result;
	}

	/**
	 * A plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	@Override
	public boolean downloadFile(String fileName) {
		return startDownload(fileName, false, false, null);
	}

	/**
	 * Only queued or downloading items get a cancel request; the count drops later when the
	 * CANCELLED reply arrives.
	 */
	@Override
	public void cancelDownload(String fileName) {
		if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0)) {
			CacheItem.CacheState status = cacheMap.getState(fileName);
			if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
				Intent intent = new Intent("com.mivorio.dev770802.app863016.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev770802.app863016.extra.FROM_URI", fileName);
				intent.putExtra("com.mivorio.dev770802.app863016.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev770802.app863016.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true as soon as a cached entry is found, before the delete finishes; the outcome
	 * arrives later as a DELETED or ERROR broadcast.
	 */
	@Override
	public boolean deleteCached(String fileName) {
		boolean result = false;
		if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0) && CachePrefs.isCacheEnabled() &&
			cacheMap.isCached(fileName)) {
			result = true;
			String path = cacheMap.getCachePath(fileName);
			if ((path != null) && (path.length() > 0)) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public void onResult(boolean deleted) {
							if (deleted) {
								cacheMap.setFlag(fileName, false);
								cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
								broadcastDeleted(fileName, path);
							} else {
								broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				}  else {
					cacheMap.setFlag(fileName, false);
					cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
				}
			}
		}
		return result;
	}

	/**
	 * cacheMap is null only after onDestroy; then an empty item is returned.
	 */
	@Override
	public CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public boolean isTracked(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		} else {
			return false;
		}
	}

	@Override
	public boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		} else {
			return false;
		}
	}

	@Override
	public void setFlag(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, value);
		}
	}

	@Override
	public void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Three cases: the selected file again does nothing; with a file already selected, its map is
	 * registered and saved before switching without a merge; with none selected, the switch merges
	 * the entries gathered so far.
	 */
	@Override
	public void selectFile(String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {			// Re-selecting the current file
					return;
				}
				// The save is started before switchCache replaces cacheMap, and startSaver
				// registers the old map under its own name, so the new selection does not reach
				// the saved data.
				if ((currentFileName != null) && (currentFileName.length() > 0)) {
					putCacheMap(currentFileName, cacheMap);
					saveCache(currentFileName);
				} else {
					switchCache(fileName, true);
					return;
				}
			}
			switchCache(fileName, false);
		}
	}

	/**
	 * Always saves the map in use, whatever file name is given.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	@Override
	public void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public String getCachePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getCachePath(key);
		} else {
			return "";
		}
	}

	/**
	 * loadingFileName is set before the loader starts, so a repeat call for the same name while it
	 * loads is ignored; a matching queued name is cleared because the load has now begun.
	 */
	final void loadFile(String filename) {
		if ((filename != null) && (filename.length() > 0) && ! filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev770802.app863016.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}
}
