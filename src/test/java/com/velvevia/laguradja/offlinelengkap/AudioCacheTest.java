/*
 * Exercises the audio cache under Robolectric in three ways: entries set and queried through the
 * bound cache API with their status broadcasts, deletion of a cached file by call and by the
 * DELETE action, and eviction of the eldest entry once an AudioCacheMap passes its capacity. Each
 * test gets a fresh Host that records the cache's STATUS_CHANGE, DELETED and ERROR broadcasts, and
 * the Host is closed afterwards. Keys are URLs, and the cache named a.cache is selected with
 * switchTo before use.
 */
package com.velvevia.laguradja.offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cache entries through the bound API, deleting a cached track, and the capacity rule.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String KEY = "http://localhost/song.mp3";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.record(Host.CACHE + "broadcast.STATUS_CHANGE", Host.CACHE + "broadcast.DELETED",
                Host.CACHE + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Gives the key a cached entry with a file of the given bytes, or none when null.
     */
    private String cache(String key, byte[] content) throws IOException {
        AudioCacheMap map = AudioCacheService.findCache("a.cache");
        // Sets a file name and pins the entry; the path the API then resolves is where the bytes
        // are written.
        map.setFileName(key, map.createFileName(key));
        host.api.setItemPinned(key, true);
        String path = host.api.getFilePath(key);
        if (content != null) {
            // The cache folder may not exist yet, so it is created before the file is written.
            new File(path).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(content);
            }
        }
        return path;
    }

    @Test
    public void setsAndQueriesItemsThroughTheBoundApi() {
        host.api.switchTo("a.cache");
        assertFalse(host.api.isAvailable(KEY));
        host.api.setItemStatus(KEY, CacheItem.CacheStatus.QUEUED);
        host.api.setItemSize(KEY, 4000);
        host.api.setItemProgress(KEY, 1000, CacheItem.CacheStatus.DOWNLOADING);
        host.api.setItemPinned(KEY, true);

        // These hold only because the calls above created the entry; before them the key was
        // unavailable.
        assertTrue(host.api.isAvailable(KEY));
        assertTrue(host.api.isInCache(KEY));
        CacheItem item = host.cacheService.getCacheItem(KEY);
        assertEquals(4000, item.size);
        assertEquals(1000, item.progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        // With no file name set, the path is empty rather than a path in the cache folder.
        assertEquals("", host.api.getFilePath(KEY));
        AudioCacheService.findCache("a.cache").setFileName(KEY, "song.mp3");
        assertEquals("song.mp3", host.api.getFileName(KEY));
        assertEquals(new File(host.cacheService.getAudioCacheDir(), "song.mp3").getPath(),
                host.api.getFilePath(KEY));
        String other = "http://localhost/other.mp3";
        assertFalse(host.api.isAvailable(other) || host.api.isInCache(other));
        // An unknown key still yields an item from getCacheItem, with status READY.
        assertEquals(CacheItem.CacheStatus.READY, host.cacheService.getCacheItem(other).status);

        // Exactly two broadcasts are expected, for QUEUED and DOWNLOADING, since the size and pin
        // changes send no status broadcast.
        host.await(() -> host.received(Host.CACHE + "broadcast.STATUS_CHANGE").size() == 2);
        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.received(Host.CACHE + "broadcast.STATUS_CHANGE")) {
            assertEquals(KEY, intent.getStringExtra(Host.EXTRA + "FILE"));
            statuses.add(intent.getStringExtra(Host.EXTRA + "STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses);
    }

    @Test
    public void deletesACachedTrack() throws IOException {
        host.api.switchTo("a.cache");
        String path = cache(KEY, new byte[]{1, 2, 3});
        String createdName = AudioCacheService.findCache("a.cache").createFileName(KEY);
        // A fresh createFileName call gives a name different from the one stored for the key.
        assertFalse(createdName.equals(host.api.getFileName(KEY)));

        assertTrue(host.api.deleteCache(KEY));
        host.awaitBroadcast(Host.CACHE + "broadcast.DELETED", 1);
        Intent deleted = host.received(Host.CACHE + "broadcast.DELETED").get(0);
        assertEquals(KEY, deleted.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(Host.EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.api.isInCache(KEY));
        // Deleting an entry that is no longer cached returns false.
        assertFalse(host.api.deleteCache(KEY));

        // A cached entry whose file is gone is only unmarked.
        cache(KEY, null);
        assertTrue(host.api.deleteCache(KEY));
        assertFalse(host.api.isInCache(KEY));

        // The DELETE action does the same as the call.
        String other = "http://localhost/other.mp3";
        String otherPath = cache(other, new byte[]{4});
        // The service handles the intent on its own schedule, so the test waits for the second
        // DELETED broadcast.
        host.app.startService(new Intent(Host.CACHE + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(Host.EXTRA + "FROM_URI", other));
        host.awaitBroadcast(Host.CACHE + "broadcast.DELETED", 2);
        assertFalse(new File(otherPath).exists());
        assertFalse(host.api.isInCache(other));
        assertEquals(2, host.received(Host.CACHE + "broadcast.DELETED").size());
    }

    @Test
    public void dropsTheEldestEntryAndItsFilePastTheCapacity() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2. The listener records each evicted key, with a suffix when that key's file
        // deletion failed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        String[] keys = {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3"};
        File[] files = new File[3];
        for (int i = 0; i < 2; i++) {
            map.setFileName(keys[i], map.createFileName(keys[i]));
            files[i] = new File(map.getFilePath(keys[i]));
            files[i].getParentFile().mkdirs();
            assertTrue(files[i].createNewFile());
        }
        // This third key passes the capacity, so the eldest entry, keys[0], should be evicted and
        // its file deleted.
        map.setItemStatus(keys[2], CacheItem.CacheStatus.QUEUED);

        // Waits because the listener may run after setItemStatus returns.
        host.await(() -> !deleted.isEmpty());
        assertEquals(List.of(keys[0]), deleted);
        assertFalse(map.contains(keys[0]));
        assertFalse(files[0].exists());
        assertTrue(map.contains(keys[1]) && map.contains(keys[2]));
        assertTrue(files[1].exists());
    }
}
