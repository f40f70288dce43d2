/*
 * Declares what a bound client can ask of the cache service, each call naming an entry by its
 * track key: queue or run downloads, delete, set size, progress, status or pin, switch cache
 * files, and look up a track's file.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.PendingIntent;

/**
 * The cache operations that a client gets from {@link AudioCacheService} once it has bound it.
 */
public interface AudioCacheApi {
    boolean requestDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String key);

    void setItemSize(String key, int size);

    void setItemProgress(String key, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemPinned(String key, boolean pinned);

    void switchTo(String key);

    boolean isAvailable(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    String getFileName(String key);
}
