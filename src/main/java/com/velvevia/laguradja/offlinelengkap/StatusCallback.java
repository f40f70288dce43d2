/*
 * Declares the listener that receives a cache entry's key and its new status.
 */
package com.velvevia.laguradja.offlinelengkap;

/**
 * Told of every status set on an entry of an {@link AudioCacheMap}.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
