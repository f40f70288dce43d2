/*
 * Runs each load request on the IntentService worker thread, one at a time. The file is read into
 * a fresh map of the service's default capacity. Only after the whole file has been read is the
 * map registered with AudioCacheService under the same name. The reply echoes the request's merge
 * flag, so the receiver can decide what to do with the loaded map.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it under
 * that name. Broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE = "com.velvevia.laguradja.offlinelengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Stays ERROR for a null or empty name and for an IOException while reading; only a full
        // read changes it to LOADED.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    map.read(file);
                    // Not reached when read throws, so a file that fails partway is never
                    // registered.
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
        // The flag is passed through as received, with false when the request lacked it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
