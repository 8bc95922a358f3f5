/*
 * Robolectric tests of the download cache and its downloader against a local TestServer. They
 * cover downloading once, finding the cached copy, deleting it and refusing an HTML answer. They
 * also cover the downloader's parameter and HTTP errors, folder targets, cancelling, and saving
 * and loading cache maps. The cache and the downloader talk through started services and
 * broadcasts that are not delivered automatically. So tests either run the started services or
 * take the next started intent and call the downloader themselves, sometimes on a worker thread so
 * a cancel can arrive mid-download.
 */
package com.mivorio.dev770802.app863016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Actions and extras are this prefix plus a short name.
     */
    private static final String P = "com.mivorio.dev770802.app863016.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private AudioCacheService cache;
    private Broadcasts broadcasts;
    private TestServer server;

    @Before
    public void start() throws Exception {
        services = Services.start();
        cache = services.cache;
        // Records the cache's broadcasts for the four listed actions, in arrival order.
        broadcasts = new Broadcasts(P + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED");
        // /track.mp3 serves 3000 bytes of audio and /page.mp3 an HTML page; the cancellation tests
        // use /slow.mp3.
        server = new TestServer().serve("/track.mp3", "audio/mpeg", new byte[3000], 1000, 0)
                .serve("/page.mp3", "text/html", "<html>not audio</html>")
                .serve("/slow.mp3", "audio/mpeg", new byte[20000], 1000, 100);
    }

    @After
    public void stop() {
        // The server is closed after each test, so tests do not share it.
        server.close();
    }

    /**
     * AUTOPLAY is true only when a PendingIntent is given, and that intent travels with the
     * request.
     */
    private void download(String url, PendingIntent autoplay) throws Exception {
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", autoplay != null).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // Running the started services lets the downloader finish before the caller checks the
        // results.
        services.runStartedServices();
    }

    @Test
    public void downloadsOnceThenFindsItInTheCacheAndDeletesIt() throws Exception {
        String url = server.url("/track.mp3");
        // The autoplay target is a broadcast with action "autoplay", so the test can find it among
        // the app's broadcasts after the download.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        download(url, autoplay);
        assertEquals("DOWNLOADED", broadcasts.actions().get(0));
        File file = new File(cache.getCachePath(url));
        assertEquals(3000, file.length());
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        // Completing a download with autoplay set sends the PendingIntent's broadcast.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URL answers ALREADY_IN_CACHE instead of downloading again.
        download(url, null);
        assertEquals("ALREADY_IN_CACHE", broadcasts.actions().get(1));

        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
        // Deletion finishes asynchronously, so the test waits for the third broadcast before
        // checking the file.
        Services.waitFor(() -> broadcasts.received.size() == 3);
        assertEquals("DELETED", broadcasts.actions().get(2));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aRequestThatStartsNoDownloadLeavesTheForeground() throws Exception {
        // The private static switch is turned off through reflection and turned back on in
        // finally, because static state outlives the test.
        java.lang.reflect.Field enabled = CachePrefs.class.getDeclaredField("cacheEnabled");
        enabled.setAccessible(true);
        enabled.set(null, false);
        try {
            // With caching off, downloadFile starts nothing and returns false.
            assertFalse(cache.downloadFile(server.url("/track.mp3")));
        } finally {
            enabled.set(null, true);
        }
        // Even a request that starts no download must end the service's foreground state.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theFirstSelectedFileKeepsWhatWasTrackedBefore() throws Exception {
        String url = server.url("/track.mp3");
        download(url, null);
        // Selecting a first cache file after a download must keep the URL that was already
        // tracked.
        cache.selectFile("first_cache.dat");
        services.runStartedServices();
        assertTrue(cache.isCached(url));
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String url = server.url("/page.mp3");
        download(url, null);
        // An HTML content type is reported as ERROR and leaves no file under the cache path.
        assertEquals("ERROR", broadcasts.actions().get(0));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void theDownloaderReportsBadParametersAndHttpFailures() {
        Broadcasts errors = new Broadcasts(P + "FileDownloader.broadcast.", "ERROR");
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        // Without TO_PATH the downloader reports invalid parameters.
        downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", server.url("/track.mp3")));
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.last().getStringExtra(P + "extra.ERROR_MESSAGE"));

        File target = new File(app.getCacheDir(), "missing.mp3");
        // An unknown path answers 404; the error message names the status and no target file is
        // created.
        downloader.onHandleIntent(new Intent().putExtra(P + "extra.FROM_URI", server.url("/missing.mp3"))
                .putExtra(P + "extra.TO_PATH", target.getPath()));
        assertTrue(errors.last().getStringExtra(P + "extra.ERROR_MESSAGE").contains("HTTP 404"));
        assertFalse(target.exists());
    }

    @Test
    public void aFolderTargetTakesItsFileNameFromTheUrl() {
        // When TO_PATH is a folder, the file inside it is named after the URL's last path segment.
        File folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(new Intent()
                .putExtra(P + "extra.FROM_URI", server.url("/track.mp3")).putExtra(P + "extra.TO_PATH", folder.getPath()));
        assertEquals(3000, new File(folder, "track.mp3").length());
    }

    @Test
    public void cancelStopsADownloadAndLeavesNoFile() throws Exception {
        String url = server.url("/slow.mp3");
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        // The cache's request to the downloader is taken from the recorded start requests and run
        // on its own thread, so the test thread stays free to cancel.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Cancelling only after the state reads DOWNLOADING makes sure the cancel lands
        // mid-transfer.
        Services.waitFor(() -> cache.getItem(url).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(url);
        // cancelDownload also only records a start request, so it is handed to the running
        // downloader by hand.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The join is capped at five seconds so a download that ignored the cancel cannot hang the
        // test.
        worker.join(5000);
        Services.waitFor(() -> false);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(new File(cache.getCachePath(url)).exists());
    }

    @Test
    public void aScreensSyncKeepsItsCachedFilesFlagged() throws Exception {
        // Two 10-byte files are written and recorded as downloaded, but only tone_a is flagged.
        AudioCacheMap map = new AudioCacheMap(null);
        for (String key : new String[]{"tone_a.wav", "tone_b.wav"}) {
            File file = new File(map.makeFilePath(key));
            file.getParentFile().mkdirs();
            java.nio.file.Files.write(file.toPath(), new byte[10]);
            map.setCachePath(key, file.getPath());
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        }
        map.setFlag("tone_a.wav", true);
        // Registering the map under "audio_cache.dat" gives the opening screen this map; finally
        // removes it so later tests do not see it.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        try {
            Robolectric.buildActivity(Audio438004.class, Services.launcher(Audio438004.class)).setup();
            // The wait ends when tone_b has either become available or been reset to NONE; the
            // assertions below then require both files to be available.
            Services.waitFor(() -> map.getItem("tone_b.wav").available || map.getState("tone_b.wav") == CacheItem.CacheState.NONE);
            assertTrue(map.getItem("tone_a.wav").available);
            assertTrue(map.getItem("tone_b.wav").available);
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aCancelEndsOnlyTheRunningDownload() throws Exception {
        // Records the downloader's own end broadcasts, to check the order in which the two
        // downloads finish.
        Broadcasts ends = new Broadcasts(P + "FileDownloader.broadcast.", "CANCELLED", "DOWNLOADED");
        String slow = server.url("/slow.mp3");
        String track = server.url("/track.mp3");
        cache.downloadFile(slow);
        cache.downloadFile(track);
        // Both requests run one after the other on one worker thread, in the order they were
        // queued.
        Intent first = shadowOf(app).getNextStartedService();
        Intent second = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, first).create().get();
        Thread worker = new Thread(() -> {
            downloader.onHandleIntent(first);
            downloader.onHandleIntent(second);
        });
        worker.start();
        Services.waitFor(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);

        cache.cancelDownload(slow);
        // The cancel request gets start id 3, after the two downloads.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        worker.join(5000);
        // Only the slow download is cancelled; the next one still completes.
        assertEquals(java.util.Arrays.asList("CANCELLED", "DOWNLOADED"), ends.actions());
        assertTrue(cache.isCached(track));
    }

    @Test
    public void aSavedCacheLoadsIntoANewService() throws Exception {
        String url = server.url("/track.mp3");
        download(url, null);
        // The cache map is written to saved_cache.dat in the app's files folder.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"), 0, 1);
        services.runStartedServices();
        assertTrue(app.getFileStreamPath("saved_cache.dat").exists());

        // The map held under this name is cleared, so the new service must read the URL from the
        // saved file.
        AudioCacheService.putCacheMap("saved_cache.dat", null);
        services.cache = Robolectric.buildService(AudioCacheService.class).create().get();
        services.cache.selectFile("saved_cache.dat");
        services.runStartedServices();
        assertTrue(services.cache.isCached(url));
        // The loaded entry points at the same cached file as the original service's entry.
        assertEquals(cache.getCachePath(url), services.cache.getCachePath(url));
    }
}
