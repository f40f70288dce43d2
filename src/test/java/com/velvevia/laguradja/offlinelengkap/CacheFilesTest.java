/*
 * Drives the cache service through Host and checks that its state is written to and read back from
 * named files in the app's private storage. Each test switches the service to a file and changes
 * items through the bound API or through start commands. It then waits for the recorded SAVED,
 * LOADED or FILE_NOT_FOUND broadcasts and reads the file back into a separate AudioCacheMap. The
 * service does its work off the test thread, so every check after an action first goes through
 * awaitBroadcast or await, which deliver started services and idle the main looper.
 */
package com.velvevia.laguradja.offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saving and loading cache files, switching between them, and merging one into another.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * Keys that are only marked pinned or given a status, never fetched, so no server is needed
     * for them.
     */
    private static final String KEY = "http://localhost/song.mp3";
    private static final String OTHER = "http://localhost/other.mp3";
    private static final String SAVED = Host.CACHE + "broadcast.SAVED";
    private static final String LOADED = Host.CACHE + "broadcast.LOADED";
    /**
     * The not-found broadcast carries the loader's own prefix rather than the cache prefix, so it
     * is spelled out in full.
     */
    private static final String NOT_FOUND = "com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Receivers must be registered before any action, because broadcasts sent earlier are not
        // captured. The saver's SAVED is listed because the save on destroy is awaited under that
        // name.
        host.record(SAVED, LOADED, NOT_FOUND, Host.CACHE + "broadcast.DOWNLOADED",
                "com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.SAVED");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private File file(String name) {
        return host.app.getFileStreamPath(name);
    }

    /**
     * Reads the file into a map that is not the service's own, so assertions see what is on disk
     * rather than what is in memory.
     */
    private AudioCacheMap read(String name) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.read(file(name));
        return map;
    }

    /**
     * ONLY_IF_CHANGED set to true lets the service skip the write when nothing changed since its
     * last save; false writes regardless.
     */
    private static Intent action(String action, boolean onlyIfChanged) {
        return new Intent(Host.CACHE + "action." + action)
                .putExtra(Host.EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
    }

    @Test
    public void savesAndLoadsACacheFile() throws Exception {
        // What was collected before the first file was chosen is kept for that file.
        host.api.setItemPinned(KEY, true);
        // No file exists yet, so the switch ends in NOT_FOUND, and the key pinned beforehand is
        // kept.
        host.api.switchTo("a.cache");
        host.awaitBroadcast(NOT_FOUND, 1);
        assertTrue(host.api.isInCache(KEY));
        host.api.setItemStatus(KEY, CacheItem.CacheStatus.DOWNLOADED);

        host.cacheService.onStartCommand(action("SAVE_CACHE", false), 0, 1);
        // A change made while the save runs, in a later millisecond, is still unsaved after it.
        Thread.sleep(2);
        host.api.setItemStatus(OTHER, CacheItem.CacheStatus.QUEUED);
        host.awaitBroadcast(SAVED, 1);
        assertEquals("a.cache", host.received(SAVED).get(0).getStringExtra(Host.EXTRA + "FILENAME"));
        assertTrue(read("a.cache").isCached(KEY));
        // OTHER changed after the first save began, so this conditional save still starts a
        // service to write. The started-service queue being non-empty shows that it did.
        host.cacheService.onStartCommand(action("SAVE_CACHE", true), 0, 2);
        assertNotNull(shadowOf(host.app).peekNextStartedService());
        host.awaitBroadcast(SAVED, 2);

        // Nothing changed since: nothing is written.
        host.cacheService.onStartCommand(action("SAVE_CACHE", true), 0, 3);
        // An empty started-service queue shows that no write was started.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Destroying the service saves what changed since (in a later millisecond than the save).
        Thread.sleep(2);
        host.api.setItemStatus(OTHER, CacheItem.CacheStatus.READY);
        host.api.setItemPinned(OTHER, true);
        host.cacheService.onDestroy();
        host.awaitBroadcast("com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.SAVED", 3);
        assertTrue(read("a.cache").isCached(OTHER));

        // A new service, in a new process, loads the file when it switches to it.
        AudioCacheService.registerCache("a.cache", null);
        // A fresh instance that is neither bound nor registered in Host's running map. Its
        // broadcasts still reach the same LocalBroadcastManager, so LOADED is counted from 1.
        AudioCacheService next = Host.newCacheService();
        next.switchTo("a.cache");
        host.awaitBroadcast(LOADED, 1);
        assertTrue(next.isInCache(KEY) && next.isInCache(OTHER));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, next.getCacheItem(KEY).status);

        // So does LOAD_CACHE, for the current file.
        AudioCacheMap changed = new AudioCacheMap(10, null);
        changed.setCached("http://localhost/third.mp3", true);
        changed.write(file("a.cache"));
        AudioCacheService.registerCache("a.cache", null);
        next.onStartCommand(action("LOAD_CACHE", false), 0, 1);
        host.awaitBroadcast(LOADED, 2);
        assertTrue(next.isInCache("http://localhost/third.mp3"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        // Serves three bytes so the download finishes quickly once it has started.
        String url = host.serve("/song.mp3", "audio/mpeg", new byte[]{1, 2, 3});
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        host.api.switchTo("a.cache");
        host.api.setItemPinned(KEY, true);
        assertTrue(host.api.download(url, false, true, autoplay));
        String fileName = host.api.getFileName(url);

        // The switch happens while the download is still running. The finished item must go to
        // a.cache, where it was requested, and not to b.cache.
        host.api.switchTo("b.cache");
        assertFalse(host.api.isAvailable(url));
        host.awaitBroadcast(Host.CACHE + "broadcast.DOWNLOADED", 1);
        host.awaitBroadcast(SAVED, 1);
        assertEquals("a.cache", host.received(SAVED).get(0).getStringExtra(Host.EXTRA + "FILENAME"));

        AudioCacheMap a = read("a.cache");
        assertTrue(a.isCached(KEY) && a.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.getStatus(url));
        assertEquals(fileName, a.getFileName(url));
        // The audio file itself stays in the service's audio directory even though the current
        // cache no longer lists it.
        assertTrue(new File(host.cacheService.getAudioCacheDir(), fileName).exists());
        assertFalse(host.api.isInCache(url));
        // The autoplay PendingIntent fires as an ordinary broadcast, which the application shadow
        // records.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());

        // One that fails after a switch frees its slot too, and can be asked for again.
        String missing = host.url("/missing.mp3");
        // Started on b.cache against a path that is not served, so it fails with 404 after the
        // switch back to a.cache.
        assertTrue(host.api.download(missing, false, false, null));
        host.api.switchTo("a.cache");
        host.await(() -> shadowOf(host.cacheService).isForegroundStopped());
        // Once the failure has freed its slot, asking again is accepted and starts the service
        // anew.
        assertTrue(host.api.requestDownload(missing));
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        // a.cache is written directly to disk, while the service starts on b.cache, which does not
        // exist yet.
        AudioCacheMap a = new AudioCacheMap(10, null);
        a.setCached(KEY, true);
        a.write(file("a.cache"));
        host.api.switchTo("b.cache");
        host.awaitBroadcast(NOT_FOUND, 1);
        host.api.setItemPinned(OTHER, true);

        // The merge adds a.cache's items to the current cache, announces LOADED, updates the
        // registered b.cache map and deletes a.cache in the background.
        host.cacheService.mergeAndDelete("a.cache");
        host.awaitBroadcast(LOADED, 1);
        assertTrue(host.api.isInCache(KEY) && host.api.isInCache(OTHER));
        assertTrue(AudioCacheService.findCache("b.cache").isCached(KEY));
        host.await(() -> !file("a.cache").exists());
        // Merging a file that is already gone starts no service.
        host.cacheService.mergeAndDelete("a.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A file that never existed is only flagged.
        host.cacheService.mergeAndDelete("c.cache");
        host.awaitBroadcast(NOT_FOUND, 2);
        host.cacheService.mergeAndDelete("c.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(host.api.isInCache(KEY) && host.api.isInCache(OTHER));
        // Neither missing-file merge loaded anything, so the single LOADED is the one from the
        // first merge.
        assertEquals(1, host.received(LOADED).size());
    }
}
