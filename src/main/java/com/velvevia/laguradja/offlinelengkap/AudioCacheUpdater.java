/*
 * Prefers the map AudioCacheService has registered under the name, so an open cache is changed in
 * memory and then saved whole. Otherwise it reads the file into a fresh map of default capacity,
 * changes it and writes it back. The three map calls set the file name, the cached flag and the
 * status, in that order, and the write follows them. Foreground status comes from onCreate, with
 * AudioCacheSaver's notification.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: KEY is
 * marked as downloaded to PATH in AUDIO_CACHE_FILENAME, which is then saved. Broadcasts SAVED with
 * every extra it was given, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "com.velvevia.laguradja.offlinelengkap.extra.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent reply = new Intent(BROADCAST_PREFIX + "ERROR");
        // PATH must be present, but only its last segment is kept: '/x/audio/abc.mp3' is stored as
        // 'abc.mp3', so getFilePath finds it only in the map's own folder.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    // A missing file starts from an empty map, so the first update creates a file
                    // holding one entry.
                    if (file.exists()) {
                        map.read(file);
                    }
                }
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                // On a registered map this also reaches its StatusCallback, if one is set.
                map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.write(file);
                // putExtras copies every extra of the request, so AUDIO_CACHE_FILENAME and PATH
                // come back with the reply.
                reply = new Intent(BROADCAST_PREFIX + "SAVED").putExtras(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Set after the copy, so even the ERROR reply carries KEY, which can be null.
        reply.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
