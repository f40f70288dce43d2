/*
 * Holds one entry's key, file name, size, progress and status; a new entry is not cached, has zero
 * size and progress, and starts READY.
 */
package com.velvevia.laguradja.offlinelengkap;

/**
 * One entry of an {@link AudioCacheMap}: a track's key (its URL) and the state of its cached file.
 */
public class CacheItem {
    public enum CacheStatus {
        /**
         * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR share their names with FileDownloader's
         * broadcasts.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    final String key;
    String fileName = "";
    boolean cached;
    int size;
    int progress;
    CacheStatus status = CacheStatus.READY;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * An entry for no key, answered for keys that a cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
