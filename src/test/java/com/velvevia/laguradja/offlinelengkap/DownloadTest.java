/*
 * Exercises the download path of the cache service against Host's loopback HTTP server. A bound
 * API call or a DOWNLOAD start intent fetches a URL into the audio directory. While it runs, the
 * service stays in the foreground with a progress notification, reports through local broadcasts,
 * and leaves the foreground when idle. The fetch runs off the test thread, so checks wait on
 * broadcasts or on item status through Host.await instead of sleeping.
 */
package com.velvevia.laguradja.offlinelengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Downloading a track into the cache through the bound service and its DOWNLOAD action, refused
 * and failed answers, and cancelling.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String DOWNLOADED = Host.CACHE + "broadcast.DOWNLOADED";
    private static final String ERROR = Host.CACHE + "broadcast.ERROR";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.record(Host.CACHE + "broadcast.DOWNLOADING", DOWNLOADED, ERROR,
                Host.CACHE + "broadcast.ALREADY_IN_CACHE");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private boolean foregroundStopped() {
        return shadowOf(host.cacheService).isForegroundStopped();
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        // 50000 seeded random bytes give reproducible content. serveHalfUntil sends 25000 of them
        // and then holds, so the notification can be checked mid-transfer.
        byte[] song = new byte[50000];
        new Random(1).nextBytes(song);
        CountDownLatch halfway = new CountDownLatch(1);
        String url = host.serveHalfUntil("/song.mp3", song, halfway);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);

        assertTrue(host.api.download(url, false, true, autoplay));
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress maximum reaching 50000 shows the service took the total from the response
        // length that the server sent.
        host.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS_MAX) == song.length);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(host.api.getFileName(url), String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The transfer is held by the latch, so the service must still be in the foreground.
        assertFalse(foregroundStopped());
        halfway.countDown();

        host.awaitBroadcast(DOWNLOADED, 1);
        // The cached file must match the served bytes exactly, including the half sent after the
        // latch was released.
        assertArrayEquals(song, Files.readAllBytes(new File(host.api.getFilePath(url)).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.cacheService.getCacheItem(url).status);
        assertTrue(host.api.isInCache(url));
        assertEquals(url, host.received(Host.CACHE + "broadcast.DOWNLOADING").get(0)
                .getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(foregroundStopped());

        // A track already in the cache is not fetched again, and takes no foreground slot.
        assertTrue(host.api.requestDownload(url));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.awaitBroadcast(Host.CACHE + "broadcast.ALREADY_IN_CACHE", 1);
        assertTrue(foregroundStopped());

        String second = host.serve("/second.mp3", "audio/mpeg", new byte[]{2});
        // A content type with a parameter is still accepted as audio. third goes through a raw
        // DOWNLOAD start intent instead of the API.
        String third = host.serve("/third.mp3", "audio/mpeg; charset=binary", new byte[]{3, 3});
        assertTrue(host.api.requestDownload(second));
        host.app.startService(new Intent(Host.CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(Host.EXTRA + "FROM_URI", third));
        // Three DOWNLOADED broadcasts in all: song, second and third.
        host.awaitBroadcast(DOWNLOADED, 3);
        assertArrayEquals(new byte[]{3, 3}, Files.readAllBytes(new File(host.api.getFilePath(third)).toPath()));
        assertTrue(host.api.isInCache(second) && host.api.isInCache(third));
        assertTrue(foregroundStopped());
    }

    @Test
    public void refusedAndFailedAnswersEndInError() throws Exception {
        // An HTML answer under an .mp3 path is refused for its content type. missing has no
        // handler, so the server answers 404.
        String page = host.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        String missing = host.url("/missing.mp3");
        assertTrue(host.api.requestDownload(page));
        assertTrue(host.api.requestDownload(missing));

        host.await(() -> host.cacheService.getCacheItem(page).status == CacheItem.CacheStatus.ERROR
                && host.cacheService.getCacheItem(missing).status == CacheItem.CacheStatus.ERROR);
        for (String url : new String[]{page, missing}) {
            assertFalse(host.api.isInCache(url));
            assertFalse(new File(host.api.getFilePath(url)).exists());
        }
        List<Intent> errors = host.received(ERROR);
        // Errors arrive in request order, page first, each naming its URL and the cause in its
        // message.
        assertEquals(2, errors.size());
        assertEquals(page, errors.get(0).getStringExtra(Host.EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(missing, errors.get(1).getStringExtra(Host.EXTRA + "FILE"));
        assertTrue(errors.get(1).getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(foregroundStopped());
    }

    @Test
    public void cancelsADownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // 20000 bytes, of which 10000 are sent before the server waits on the latch.
        String url = host.serveHalfUntil("/slow.mp3", new byte[20000], cancelled);

        assertTrue(host.api.download(url, false, false, null));
        String path = host.api.getFilePath(url);
        // Any service start made by the cancel is delivered before the latch is released, so the
        // cancel reaches the service while the transfer is still held.
        host.cacheService.cancelDownload(url);
        host.runStartedServices();
        cancelled.countDown();

        host.await(() -> host.cacheService.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED);
        // The partial file is removed, and no DOWNLOADED is ever sent.
        assertFalse(new File(path).exists());
        assertFalse(host.api.isInCache(url));
        assertTrue(host.received(DOWNLOADED).isEmpty());
        assertTrue(foregroundStopped());
    }
}
