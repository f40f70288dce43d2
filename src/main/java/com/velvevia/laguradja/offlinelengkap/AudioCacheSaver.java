/*
 * Runs each save request on the IntentService worker thread, one at a time. The service holds
 * foreground status from onCreate onward, with a notification that AudioCacheUpdater shows too.
 * The map is fetched by name from AudioCacheService when the request runs, so the file gets the
 * entries held at that moment, not those held when the save was asked for.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, and
 * broadcasts SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Also the name extra that AudioCacheLoader reads and puts on its reply.
     */
    static final String EXTRA_FILENAME = "com.velvevia.laguradja.offlinelengkap.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a cache service started with startForegroundService shows while it
     * writes, on the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before any intent is handled, since a service started with startForegroundService
        // must call startForeground promptly.
        startForeground(NOTIFICATION_ID, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // ERROR covers both a name with no registered map and a failed write; the reply carries
        // the name either way.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
