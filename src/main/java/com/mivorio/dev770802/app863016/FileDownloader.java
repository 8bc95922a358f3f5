package com.mivorio.dev770802.app863016;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads files from Web URLs.<p/>
 * Sending the ACTION_CANCEL intent to this service will cause the currently
 * executing download to be cancelled, if the specified URL matches the one
 * currently being downloaded.<p/>
 * Broadcasts the following intents:<br/>
 * <pre>
 *     BROADCAST_DOWNLOADING: Emitted when the download of the file is started.
 *     BROADCAST_DOWNLOADED: Emitted if the download has completed successfully.
 *     BROADCAST_PROGRESS: Emitted to report progress while downloading the file.
 *     BROADCAST_CANCELLED: Emitted if the download was cancelled.
 *     BROADCAST_ERROR: Emitted if an error occurs during the download.  The
 *         message indicates the details of the error.
 * </pre>
 */
public class FileDownloader extends IntentService {

    /**
     * An {@link android.content.Intent} used to cancel an existing file download from a URL.<br/>
     * Input parameters are:<br/>
     * <pre>
     *     FileDownloader.EXTRA_FROM_URI: Optional.  If this parameter is specified, the currently
     *         executing download will only be cancelled if it is downloading this URL.
     *     FileDownloader.EXTRA_TIMESTAMP: Optional.  Some actions received by the service are
     *         not handled synchronously, meaning that a CANCEL intent may be processed at the
     *         same time a new download intent is placed into the service's queue.  This value
     *         is the timestamp of the intent, and allows the service to determine which intent
     *         is more recent.  If this parameter is not specified, no timestamp consistency
     *         checks will be done.
     * </pre>
     */
    public final static String ACTION_CANCEL = "com.mivorio.dev770802.app863016.FileDownloader.action.CANCEL";

    /**
     * A {@link String} value representing a web URL of the file to be downloaded.
     */
    public final static String EXTRA_FROM_URI = "com.mivorio.dev770802.app863016.extra.FROM_URI";

    /**
     * A {@link String} value representing the full path of the file where the
     * downloaded file will be saved.
     */
    public final static String EXTRA_TO_PATH = "com.mivorio.dev770802.app863016.extra.TO_PATH";

    /**
     * An optional {@link String} value to be sent to the web server as the
     * "Accept" HTTP header.
     */
    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev770802.app863016.extra.ACCEPT_HEADER";

    /**
     * An optional {@link java.util.ArrayList} of {@link String} MIME types that
     * are not acceptable for the downloaded file.
     */
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev770802.app863016.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * A {@link Boolean} value set to true if an existing to-file should be
     * overwritten, or false if an existing to-file should be left untouched and
     * the download should be skipped.  Defaults to true.
     */
    public final static String EXTRA_OVERWRITE = "com.mivorio.dev770802.app863016.extra.OVERWRITE";

    /**
     * A timestamp value used to keep the ACTION_CANCEL service received from
     * immediately cancelling a download it was not intended to cancel.
     */
    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev770802.app863016.extra.TIMESTAMP";

    /**
     * An {@link Intent#CATEGORY_DEFAULT} broadcast with more details about the
     * error encountered while trying to download the file.
     */
    public final static String BROADCAST_ERROR = "com.mivorio.dev770802.app863016.FileDownloader.broadcast.ERROR";

    /**
     * An {@link Intent#CATEGORY_DEFAULT} broadcast emitted when the service
     * starts downloading a file.
     */
    public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev770802.app863016.FileDownloader.broadcast.DOWNLOADING";

    /**
     * An {@link Intent#CATEGORY_DEFAULT} broadcast emitted when the service has
     * successfully completed downloading a file.
     */
    public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev770802.app863016.FileDownloader.broadcast.DOWNLOADED";

    /**
     * An {@link Intent#CATEGORY_DEFAULT} broadcast emitted when the service
     * needs to indicate the progress of downloading a file from a URL.  The
     * progress is indicated by these extras:<br/>
     * <pre>
     *     FileDownloader.EXTRA_PROGRESS_BYTES: The number of bytes of the file
     *         at the from URI that have been downloaded.
     *     FileDownloader.EXTRA_TOTAL_BYTES: The total number of bytes in the
     *         file at the from URI.
     * </pre>
     */
    public final static String BROADCAST_PROGRESS = "com.mivorio.dev770802.app863016.FileDownloader.broadcast.PROGRESS";

    /**
     * An {@link Intent#CATEGORY_DEFAULT} broadcast emitted when a download is
     * cancelled.
     */
    public final static String BROADCAST_CANCELLED = "com.mivorio.dev770802.app863016.FileDownloader.broadcast.CANCELLED";

    /**
     * Contains a long value representing the number of bytes that have
     * currently been downloaded.
     */
    public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev770802.app863016.extra.PROGRESS_BYTES";

    /**
     * Contains a long value representing the total number of bytes
     * in a file being downloaded from a URL.
     */
    public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev770802.app863016.extra.TOTAL_BYTES";

    /**
     * A {@link String} value containing details about the error encountered.
     */
    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev770802.app863016.extra.ERROR_MESSAGE";

    /**
     * These fields are written by onStartCommand on the main thread and read by the worker thread
     * that runs onHandleIntent, so they are volatile.
     */
    private volatile boolean cancelled;

    private volatile String downloadUri;

    private volatile long timestamp;

    LocalBroadcastManager broadcastManager;

    volatile ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread as soon as the intent arrives. A cancel therefore reaches the
     * download in progress instead of waiting in the queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null
                    && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                // 0 also means "no timestamp", so a real timestamp of 0 turns the ordering check
                // off. Example: a cancel stamped 100 against a download stamped 200 leaves the
                // download running.
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean cancel = true;
                // If the intent specifies a timestamp, and we have a timestamp,
                // and the current download intent is more recent than the
                // cancel intent, don't cancel the current download, since it
                // was submitted after the cancel intent was submitted.  Due to
                // the fact that Intents are processed asynchronously, it's
                // possible that this situation may exist.
                if (cancelTimestamp != 0
                        && timestamp != 0
                        && cancelTimestamp < timestamp) {
                    cancel = false;
                }
                // A cancel with no URL stops whatever is running and ignores the timestamp. An
                // empty URL never cancels. A given URL must equal the current download and must
                // also pass the timestamp test above.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(downloadUri) && cancel)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        // Only the reporter's flag stops the transfer itself, and it is checked at
                        // each progress callback. The reporter is null until the first download
                        // reaches the transfer step.
                        progressReporter.cancelled = true;
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; its queued copy is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel ends only the download it reached; the queued downloads run as asked.
        cancelled = false;
        downloadUri = intent
                .getStringExtra(EXTRA_FROM_URI);
        timestamp = intent
                .getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent
                .getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent
                .getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptable = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent
                .getBooleanExtra(EXTRA_OVERWRITE, true);

        // The parameters are invalid if either of these conditions are met:
        //     1) The URL is null, or
        //     2) The destination path is null
        if (downloadUri == null
                || toPath == null) {
            // EXTRA_FROM_URI in this error broadcast may be null.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedTo = downloadFile(downloadUri, toPath, acceptHeader, unacceptable, overwrite, intent);

        // The cancelled flag takes priority: a download stopped by a cancel reports CANCELLED,
        // never DOWNLOADED. A null result without a cancel means ERROR was already broadcast.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
        } else if (downloadedTo != null) {
            String fromUri = downloadUri;
            String toPathDownloaded = downloadedTo.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The caller's extras are copied first so receivers can match the request.
                // FROM_URI and TO_PATH are set afterwards so they win, and TO_PATH holds the
                // resolved file rather than a directory.
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, toPathDownloaded);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Process a file download request.
     *
     * @param fromUri           The URI from which to download a file.
     * @param toPath            The path to which to download the file. If it is a directory,
     *                          a file name guessed from the URI is appended to it.
     * @param acceptHeader      The value of the "Accept" header to send to the server.
     * @param unacceptableMimeTypes A list of MIME types that are not acceptable for the
     *                              downloaded file.
     * @param overwrite         true to download the file whether or not it exists, or false
     *                          to keep a file that already exists
     * @param originalIntent    The Intent that caused this download to be invoked.  Any
     *                          extras in this Intent will be copied to each Intent sent as part
     *                          of this downloading request.
     * @return the downloaded (or already existing) file, or null on error
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        WifiManager.WifiLock lock = null;

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                // This is a directory.  So append the suggested filename to it to make a full filename.
                toFile = new File(toFile, filename);
            } else {
                // This is thrown before the try below and is not an IOException. It leaves
                // onHandleIntent without any ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is returned untouched, with no Wi-Fi lock and no DOWNLOADING or
        // progress broadcasts. The caller still sends DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active for the length of the transfer.
        lock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                // The lock is not reference counted, so a single release frees it. The isHeld
                // check in finally covers the case where acquire threw.
                lock.setReferenceCounted(false);
                // acquire() may throw on some devices; the download goes on without the lock.
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Tell listeners that the download is starting.
            String downloadingPath = toFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                downloadingIntent.putExtras(originalIntent.getExtras());
            }
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, downloadingPath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // The reporter is stored in the field before the transfer starts, so onStartCommand
            // and onDestroy can flag it mid-download.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            // A cancel that came before the reporter existed stops this transfer too.
            progressReporter.cancelled = cancelled;
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes EXTRA_ERROR_MESSAGE and may be null.
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }

    /**
     * Reports download progress and tells the downloader whether to stop.
     */
    private final class ProgressReporter implements Downloader.DownloadCallback {

        private long totalBytes;

        private String fromUri;

        private Intent originalIntent;

        volatile boolean cancelled;

        ProgressReporter(String uri, Intent inIntent) {
            fromUri = uri;
            originalIntent = inIntent;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Once cancelled, progress broadcasts stop and true is returned so the downloader
            // stops. totalBytes stays 0 until setTotalBytes is called.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size but never below 2 MiB. Example: 100 MiB gives 5
            // MiB, while 10 MiB gives 512 KiB, which is raised to 2 MiB. A total still at 0 also
            // gives 2 MiB. Above about 40 GiB the double-to-int cast saturates at
            // Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

    }

    /**
     * Send a broadcast indicating the error associated with the given from URL.
     */
    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Send a broadcast indicating that the given URL was cancelled.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flagging both here stops an in-flight download at its next progress callback when the
        // service is torn down.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }
}
