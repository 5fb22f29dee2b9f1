/*
 * Tests AudioCacheService with FileDownloader against a local WebServer. The cache accepts a URL
 * and starts a FileDownloader intent; the test takes that intent from the started-service queue
 * and handles it itself. Idling the main looper then records both services' broadcasts.
 */
package com.NorveNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Downloads into the cache, cancelling, deleting, failures, cache-and-play and ringtones. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    /**
     * Broadcast action prefixes of the two services; received() strips them, so
     * com.NorveNia.FileDownloader.broadcast.PROGRESS reads as FileDownloader.PROGRESS.
     */
    private static final String DOWNLOADER = "com.NorveNia.FileDownloader.broadcast.";
    private static final String CACHE = "com.NorveNia.AudioCache.broadcast.";
    private static final byte[] TRACK = new byte[4000];
    private final Application app = RuntimeEnvironment.getApplication();
    private WebServer server;
    private AudioCacheService cache;
    private FileDownloader downloader;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        // Reset happens before either service is built, so their broadcasts reach the recorder
        // registered below through the same new manager.
        Broadcasts.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new WebServer().serve("/owl.wav", 200, "audio/x-wav", TRACK);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
        broadcasts = new Broadcasts(DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED",
                DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "ERROR");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The next intent the app started for the given service: the host hands it over. */
    private Intent started(Class<?> service) {
        // Drains the started-service queue and discards intents for other services on the way, so
        // a skipped intent cannot be fetched later. An empty queue fails the test.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no intent for " + service.getSimpleName());
    }

    private String download(String url) {
        assertTrue(cache.download(url));
        // The transfer runs synchronously on the test thread and has finished on return; idling
        // then delivers the queued broadcasts before the path is read.
        downloader.onHandleIntent(started(FileDownloader.class));
        ShadowLooper.idleMainLooper();
        return cache.getItemPath(url);
    }

    /** The actions received so far, each as "FileDownloader.PROGRESS" or "AudioCache.ERROR". */
    private java.util.List<String> received() {
        ShadowLooper.idleMainLooper();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent intent : broadcasts.received) {
            names.add(intent.getAction().replace("com.NorveNia.", "").replace(".broadcast", ""));
        }
        return names;
    }

    @Test
    public void downloadsATrackIntoTheCacheAndDeletesIt() throws Exception {
        String url = server.url("/owl.wav");
        String path = download(url);
        // The downloader's three broadcasts come first, and the cache's own DOWNLOADED comes last.
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED", "AudioCache.DOWNLOADED"), received());
        assertTrue(Arrays.equals(TRACK, Files.readAllBytes(new File(path).toPath())));
        assertTrue(cache.isItemCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);

        assertTrue(cache.deleteItem(url));
        // Deletion can finish after deleteItem returns, so the file is polled for up to 200 × 10
        // ms = 2 s, with a further 50 ms before the check.
        for (int i = 0; i < 200 && new File(path).exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        assertFalse(new File(path).exists());
        assertTrue(received().contains("AudioCache.DELETED"));
        assertFalse(cache.isItemCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
    }

    @Test
    public void aRefusedDownloadReportsAnError() {
        // An empty address is refused at once and leaves no download notification behind.
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
        server.serve("/missing.wav", 404, "text/plain", new byte[0]);
        server.serve("/login.html", 200, "text/html", "<html></html>".getBytes());
        for (String url : new String[] {server.url("/missing.wav"), server.url("/login.html")}) {
            // Each URL's list is cleared, and only its last two entries are compared. Any earlier
            // broadcasts of the attempt stay out of the check, while the downloader's ERROR must
            // still come before the cache's.
            broadcasts.received.clear();
            download(url);
            assertEquals(Arrays.asList("FileDownloader.ERROR", "AudioCache.ERROR"), received().subList(received().size() - 2, received().size()));
            Intent error = broadcasts.received.get(broadcasts.received.size() - 1);
            assertEquals(url, error.getStringExtra("com.NorveNia.extra.FILE"));
            assertNotNull(error.getStringExtra("com.NorveNia.extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        }
    }

    @Test
    public void cancellingStopsARunningDownload() throws Exception {
        String url = server.url("/slow.wav");
        server.serveSlowly("/slow.wav", "audio/x-wav", TRACK);
        assertTrue(cache.download(url));
        Intent request = started(FileDownloader.class);
        // onHandleIntent blocks until the transfer ends, so it runs on its own thread while the
        // test cancels from this one.
        Thread transfer = new Thread(() -> downloader.onHandleIntent(request));
        transfer.start();
        // Waits up to 200 × 10 ms = 2 s for the item to reach DOWNLOADING, idling the main looper
        // each round so work posted to the main thread runs.
        for (int i = 0; i < 200 && cache.getItem(url).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Cancelling starts another FileDownloader intent, delivered here through onStartCommand
        // with startId 2 while the first transfer is still running, as cancel requests are taken
        // on the main thread.
        cache.cancelDownload(url);
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // The join is bounded at 5 s so a transfer that does not stop cannot hang the test; the
        // assertions below then report it.
        transfer.join(5000);
        java.util.List<String> received = received();
        assertTrue(received.toString(), received.contains("FileDownloader.CANCELLED"));
        assertFalse(received.contains("FileDownloader.DOWNLOADED"));
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void cacheAndPlayPlaysTheCachedFile() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        String url = server.url("/owl.wav");
        // The only track is the served URL, so isStreaming being false below shows the player took
        // the cached file.
        player.setPlaylist(new Playlist.PlaylistBuilder("com.NorveNia.Audio110183", "Audio110183/playlist_1")
                .addTracks(new String[] {url}, new String[] {"Owl"}, new String[] {""}, new String[] {"1"}).build());
        Intent play = new Intent("com.NorveNia.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.NorveNia.extra.TRACK_INDEX", 0);
        for (int round = 0; round < 2; round++) {
            // First the track downloads, then it is already cached: both times it plays from the file.
            assertTrue(cache.startDownload(url, false, true, PendingIntent.getService(app, round, play, 0)));
            // Only the first round needs a download; in the second the item is already cached and
            // no FileDownloader intent is fetched.
            if (round == 0) {
                downloader.onHandleIntent(started(FileDownloader.class));
                ShadowLooper.idleMainLooper();
            }
            player.onStartCommand(started(AudioService.class), 0, round + 1);
            ShadowLooper.idleMainLooper();
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
        }
        // Once both requests are done, the cache has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void setsARingtoneAndRefusesALiveStream() {
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        Broadcasts results = new Broadcasts("com.NorveNia.SetRingtoneService.RINGTONE_SET",
                "com.NorveNia.SetRingtoneService.ERROR");
        Playlist playlist = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio110183_track_files,
                R.array.Audio110183_track_titles, R.array.Audio110183_track_descriptions, R.array.Audio110183_track_types)
                .build();
        // Track 0 must be set as the ringtone and track 2 refused with ERROR, in that order.
        for (int track : new int[] {0, 2}) {
            ringtones.onHandleIntent(new Intent(app, SetRingtoneService.class)
                    .putExtra("com.NorveNia.SetRingtoneService.AUDIO_ITEM", playlist.getItem(track))
                    .putExtra("com.NorveNia.SetRingtoneService.AUDIO_FOLDER", "Audio110183/playlist_1")
                    .putExtra("com.NorveNia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        }
        // Entries name each action by its last dot-separated segment, with no extra appended.
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results.extras(""));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
