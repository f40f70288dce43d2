/*
 * Runs an Android service that owns the in-memory map of cached audio items for one named cache
 * file at a time, and drives the helper services that download files and load, save and update
 * cache files. Requests arrive through the binder or through start intents; each changes the
 * current map and starts a helper with an intent. The helper replies with a local broadcast to one
 * of four inner receivers, which update item status, the pending-download set and the count of
 * foreground slots. A download marks its item QUEUED and holds a foreground slot until a
 * DOWNLOADED, CANCELLED or ERROR reply, or an updater reply for a pending key, releases it; at
 * zero slots the map is saved if it changed and the notification is removed. Maps are shared
 * through a static registry keyed by cache file name, so switching files reuses a registered map
 * or loads one.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Capacity given to every AudioCacheMap this service creates, whether at construction, in
     * onCreate or in switchCache; defaultCapacity exposes the same number.
     */
    private final static int DEFAULT_CACHE_ITEMS = 1024;
    /**
     * Prepended to a cache file name to form a boolean preference key, so a file named "a.cache"
     * is flagged under "notfound_a.cache"; markNotFound writes the flag and mergeAndDelete reads
     * it.
     */
    private final static String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Name of the private SharedPreferences file that holds only the not-found flags.
     */
    private final static String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Assigned in onCreate; every broadcast method and every receiver registration goes through
     * it, so no broadcast may be sent before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver stays null until onCreate registers it and is set back to null by onDestroy;
     * the null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, statusCallback forwards each status change to it after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private StatusCallback listener;
    /**
     * Keys of downloads that were started here or reported as DOWNLOADING and have not ended yet.
     * addPending creates the set lazily, and every removal sets it back to null once it is empty,
     * so readers must check for null as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file name that the current map belongs to, empty until the first switchTo. Download
     * and cancel intents carry it, and receivers compare the echoed value with it to tell whether
     * a reply concerns the current map.
     */
    private String currentKey = "";
    /**
     * A cache file to load once the running save ends: each saver reply for the saving file loads
     * it and clears it, and loadCache clears it when it loads that name itself.
     */
    private String queuedKey = "";
    /**
     * File name of the save in progress, or empty. startSave ignores a request for the same name,
     * and the saver receiver drops replies for any other name.
     */
    private String savingFilename;
    /**
     * File name of the load in progress, or empty; loadCache ignores a second request for the same
     * name, and loader replies for other names are dropped except LOADED.
     */
    private String loadingFilename;
    /**
     * Registry shared by every instance in the process, from cache file name to in-memory map,
     * created lazily as a ConcurrentHashMap. startSave registers the map under its file name
     * before starting the saver, whose intent carries only that name.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Wall-clock milliseconds of the last status change, load or merge; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime when a matching SAVED reply arrives; starts at zero, like
     * lastChangeTime, so a new service reports no unsaved changes.
     */
    private long lastSaveTime;
    /**
     * When the running save started. Its SAVED reply makes this lastSaveTime, so a change made
     * while it runs still counts as unsaved.
     */
    private long saveStartTime;

    /**
     * Foreground slots in use: raised once per started download, lowered once for each ending of a
     * download of the current file or a pending one, and clamped at zero. Reaching zero saves the
     * map if changed and calls stopForeground.
     */
    private int activeDownloads;
    /**
     * Obtained in onCreate; used to create the notification channel and to post progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set on every map this service creates or adopts, so a deletion reported by a map becomes
     * either a DELETED broadcast or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteFinished(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map for currentKey. It is created with the delete callback but without statusCallback, which
     * onCreate attaches; switchCache and the merge path replace it, onDestroy sets it to null, and
     * most public methods check it for null first.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_ITEMS, deleteCallback);

    /**
     * Attached to every map that becomes current (in onCreate, switchCache and the
     * merge-and-delete load), so status changes of that map reach both the local broadcast and the
     * listener.
     */
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Every status change stamps lastChangeTime. This makes hasUnsavedChanges true until
            // the SAVED reply of a save started after it sets lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            // The status goes out as the enum's name string, so receivers must compare names
            // rather than enum values.
            Intent intent = new Intent();
            intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.STATUS", status.name());
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    //==============================================================================================

    static int defaultCapacity() {
        // Lets other classes build maps with the same capacity as this service.
        return DEFAULT_CACHE_ITEMS;
    }

    //----------------------------------------------------------------------------------------------

    private void addPending(String key) {
        // A set ignores a repeated key, so a key reported both on start and as DOWNLOADING is held
        // once; the slot count in activeDownloads is tracked separately.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    //----------------------------------------------------------------------------------------------

    private void startForegroundNotification(Notification notification) {
        // Each call raises the count and reposts under one fixed notification id, so several
        // downloads share a single foreground notification while the counter tracks how many are
        // running.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    //----------------------------------------------------------------------------------------------

    public static void registerCache(String key, AudioCacheMap map) {
        // A null or empty key changes nothing, and a null map removes the entry; for example,
        // registerCache("a", null) drops the map registered as "a".
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public static AudioCacheMap findCache(String key) {
        // Returns null for a null or empty key, when nothing has been registered yet, or when the
        // name is unknown.
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    //----------------------------------------------------------------------------------------------

    private static void markNotFound(Context context, String key) {
        // Static so it can be called with any context; apply writes the flag in the background, so
        // a read right after it from the same preferences object still sees the new value.
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private void startSave(String filename, AudioCacheMap map) {
        // A request for the file already being saved is a no-op. A request for a different file
        // replaces savingFilename, so replies from the earlier save are then dropped by the saver
        // receiver. The start time is taken before the saver starts, which means changes made
        // during the save stay unsaved.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void saveCache(String key) {
        // Saves the current map under the given name, which can differ from currentKey, as when a
        // SAVE_CACHE intent names a file.
        startSave(key, cache);
    }

    //----------------------------------------------------------------------------------------------

    final void loadCache(String filename) {
        // Starts AudioCacheLoader with only the file name; the result comes back as a broadcast to
        // AudioCacheLoaderReceiver, which applies an ordinary load only when the name equals
        // currentKey at that time.
        if (filename != null && filename.length() > 0  && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(intent);
            // Clearing the matching queued name keeps a later saver reply from starting the same
            // load again.
            if (filename.equals(queuedKey)) {
                queuedKey = "";
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private void switchCache(String key, boolean merge) {
        // With no registered map, the current map is replaced by a fresh one, which takes over
        // the current entries when merge is set, and a load is requested. A found map absorbs the
        // current entries only when merge is set and it is a different object.
        AudioCacheMap map = findCache(key);
        if (map == null) {
            AudioCacheMap collected = cache;
            cache = new AudioCacheMap(DEFAULT_CACHE_ITEMS, deleteCallback);
            if (merge && collected != null) {
                cache.merge(collected);
            }
            // The fresh map got its delete callback from the constructor; only the status callback
            // is attached here.
            cache.statusCallback = statusCallback;
            registerCache(key, cache);
            loadCache(key);
        } else {
            // Both callbacks are rebound so that status changes and deletions in the reused map
            // reach this service's broadcasts.
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // Set last, after loadCache has been called: the loader's reply arrives later by
        // broadcast, and by then currentKey names this file, so the LOADED branch accepts it.
        currentKey = key;
    }

    //----------------------------------------------------------------------------------------------

    private boolean hasUnsavedChanges() {
        // Strictly greater: with a change at 1500 ms and a save started at 1200 ms, the SAVED
        // reply sets lastSaveTime to 1200 and the change stays unsaved; with both at zero nothing
        // is unsaved.
        return lastChangeTime > lastSaveTime;
    }

    //----------------------------------------------------------------------------------------------

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // With an empty currentKey, startSave rejects the name and nothing is written.
            startSave(currentKey, cache);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent when a download request finds the file already on disk; it carries the same two
        // extras as the DOWNLOADED broadcast.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final void broadcastDeleted(String fromUri, String toPath) {
        // Used by both delete paths: the map's delete callback and the result callback of
        // deleteCache.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent by the downloader receiver for the current map and by the updater receiver after
        // another cache file recorded the download.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final void broadcastError() {
        // Carries an empty file name and no message, for failures not tied to one item.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final void broadcastErrorMessage(String key, String errorMessage) {
        // Carries the item key in the file extra and a readable message, from the downloader's
        // reply or a string resource.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final void broadcastCancelled(String filename) {
        // Shared by saver and loader cancellations; the file name tells listeners which cache file
        // it concerns.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final void broadcastLoaded(String filename) {
        // Sent after a plain load of the current file and after a merge-and-delete load.
        Intent intent = new Intent();
        intent.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    //----------------------------------------------------------------------------------------------

    final boolean isPending(String key) {
        // Tolerates a null set or key, so callers that go on to touch pendingDownloads know the
        // set exists.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }


    //==============================================================================================

    @Override
    public final boolean requestDownload(String key) {
        // Plain request: keeps an existing file, no autoplay and no intent to fire.
        return download(key, false, false, null);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final boolean download(String key,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent)
    {
        if (isPending(key)) {
            return true;
        }

        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }

        // A key marked cached whose file is gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isCached(key)) {
            String path = cache.getFilePath(key);
            if (new File(path).exists()) {
                // Setting READY goes through statusCallback, so this also stamps lastChangeTime
                // and sends a STATUS_CHANGE broadcast.
                cache.setItemStatus(key, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        if (NetworkUtils.isNetworkAvailable()) {
            // Only a download that is started takes a foreground slot; its end releases it.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);

            // QUEUED is set before the downloader starts, so cancelDownload can reach the item
            // before the first DOWNLOADING reply.
            cache.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
            // Makes sure the cache directory exists before the downloader writes to it; mkdirs
            // returns false when the directory is already there, and that result is not checked.
            new File(cache.getDirectory()).mkdirs();
            String cacheFile = cache.createFileName(key);
            // The new name is stored first so that getFilePath below returns the target path of
            // this download.
            cache.setFileName(key, cacheFile);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI", key);
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY", autoplay);
            // The current cache file name at request time. The receiver compares the echoed value
            // with currentKey at reply time, so a reply that arrives after a switchTo is passed to
            // the updater for the earlier file.
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.AUDIO_CACHE_FILENAME", currentKey);
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.velvevia.laguradja.offlinelengkap.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            startService(intent);

            // The key is recorded as pending only after the downloader was started, and each
            // terminal reply for it releases one slot.
            addPending(key);

            return true;
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final boolean deleteCache(String key) {
        // Returns true whenever the key is cached and the network is available, before the
        // deletion has finished and even when the stored path is empty; the outcome is reported
        // later by broadcast.
        if (cache != null && key != null && key.length() > 0 && NetworkUtils.isNetworkAvailable()) {
            if (cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Runs when FileDeleteTask finishes. On success the item is unpinned, set
                        // READY and announced as DELETED; on failure an ERROR broadcast names the
                        // path.
                        final FileDeleteTask.DeleteResultCallback callback = new FileDeleteTask.DeleteResultCallback() {
                            @Override
                            public final void onFinished(boolean success) {
                                if (success) {
                                    cache.setCached(key, false);
                                    cache.setItemStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                    } else {
                        // The file is already gone, so only the map is updated; no DELETED
                        // broadcast is sent on this path.
                        cache.setCached(key, false);
                        cache.setItemStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void setItemSize(String key, int size) {
        // Each of these item setters forwards to the current map and does nothing when there is
        // none, as after onDestroy.
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void setItemProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemProgress(key, progress, status);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null) {
            // The pinned state is the map's cached flag, the same flag a finished download sets
            // and a deletion clears.
            cache.setCached(key, pinned);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final void switchTo(String key) {
        // The key must not be null, since length is read first. Switching from "a" to "b"
        // registers the map of "a" under "a" and saves it, then reuses the map registered as "b"
        // or creates, registers and loads one.
        final int keyLen = key.length();
        if (keyLen > 0) {
            if (cache != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                // On the first switch there is no file to save, so the target takes over the
                // entries collected so far.
                if (currentKey == null || currentKey.length() <= 0) {
                    switchCache(key, true);
                    return;
                }
                registerCache(currentKey, cache);
                saveCache(currentKey);
            }

            // Reached also when there is no map at all; then nothing is saved and switchCache
            // starts from a fresh map.
            switchCache(key, false);
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final boolean isAvailable(String key) {
        if (cache != null) {
            // True when the map has an entry for the key at all, while isInCache asks whether that
            // entry is marked cached.
            return cache.contains(key);
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final boolean isInCache(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final String getFilePath(String key) {
        if (cache != null) {
            // Returns an empty string when there is no map, so callers need no null check.
            return cache.getFilePath(key);
        }
        return "";
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    //----------------------------------------------------------------------------------------------

    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The CANCEL intent goes to
        // FileDownloader, and the slot is released only when its CANCELLED reply reaches
        // FileDownloaderReceiver.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.velvevia.laguradja.offlinelengkap.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI", key);
                intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public final void mergeAndDelete(String key) {
        // The key must not be null. A file that is flagged not found, or that is the current file,
        // is never loaded for merging; any other is handed to the loader with the merge flag, and
        // the result is handled in AudioCacheLoaderReceiver.
        final int keyLen = key.length();
        if (keyLen > 0) {
            boolean notFound = false;
            if (keyLen > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(NOT_FOUND_PREFIX + key, false);
                }
            }

            if (!notFound && !key.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME", key);
                intent.putExtra("com.velvevia.laguradja.offlinelengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public final CacheItem getCacheItem(String key) {
        // CacheItem.empty() stands in for the item when there is no map, so callers always get an
        // object back.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    //----------------------------------------------------------------------------------------------

    // Not getCacheDir(): Context has one, which returns a File.
    public final String getAudioCacheDir() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    //==============================================================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service, which exposes its public methods to
        // the client.
        return new ServiceBinder<>(this);
    }

    //==============================================================================================

    @Override
    public void onCreate() {
        // Order matters: the broadcast manager must exist before any receiver is registered, and
        // the map must have its status callback before any request can change it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one getNotificationBuilder uses; on Android O and
            // later a notification on a missing channel is not shown.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced by a real one, so the status callback
        // is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_ITEMS, deleteCallback);
        }
        cache.statusCallback = statusCallback;

        // Downloader replies arrive here for every download the downloader reports, including
        // those started for other cache files.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSave for any name is
                // accepted.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first loadCache for any name is
                // accepted.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater replies report downloads recorded into cache files other than the current
            // one.
            IntentFilter filter = new IntentFilter("com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM need no work beyond the service being started, which onCreate already
        // did.
        String action = intent.getAction();

        if (action.equals("com.velvevia.laguradja.offlinelengkap.AudioCache.action.START")) {
        } else if (action.equals("com.velvevia.laguradja.offlinelengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
            // An empty name falls back to currentKey; if both are empty, startSave rejects the
            // request and nothing is saved.
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED set, the save is skipped when no change is newer than the last
            // save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.velvevia.laguradja.offlinelengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
            // Same fallback as for saving; a request for the file already loading is a no-op.
            if (filename == null || filename.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.velvevia.laguradja.offlinelengkap.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.velvevia.laguradja.offlinelengkap.AudioCache.action.DOWNLOAD")) {
            // The extras are passed straight through, so the same download rules apply as for a
            // bound client.
            download(intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI"),
                    intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.velvevia.laguradja.offlinelengkap.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI"));
        }

        // The system does not restart the service by itself after killing it when no start intents
        // are pending.
        return START_NOT_STICKY;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // Receivers go first so that no reply can change the map during teardown; replies to the
        // save started below are therefore not received.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cache is still set, since startSave registers that map under currentKey
        // before starting the saver.
        saveIfChanged();

        // The map stays reachable through the static registry after this service is gone, so its
        // callbacks are detached to keep it from calling into the destroyed service.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    //==============================================================================================

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once with a fixed title, an ongoing flag and alert-once, so later progress updates
        // change only text and bar without alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    //==============================================================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only replies that name savingFilename count. Each of SAVED, CANCELLED and ERROR clears
         * savingFilename and then loads a queued file, so a queued load waits until the save has
         * ended in any way.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The start time of the save, not the reply time, becomes lastSaveTime, so a
                    // change made while the save ran still counts as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent i = new Intent();
                    i.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);

                    savingFilename = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The cancellation is passed on under the cache file's name; ERROR below sends
                    // only the generic error.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.velvevia.laguradja.offlinelengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedKey != null && queuedKey.length() > 0) {
                        loadCache(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * LOADED either merges another file into the current map or applies a load of the current
         * file. The other replies are handled only for the file in loadingFilename, except that
         * merge-and-delete replies never raise an error broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // The merge needs a map registered under the other file's name; without
                        // one, nothing is merged and no LOADED is sent.
                        if (filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap map = findCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusCallback = statusCallback;
                                    if (map != cache && cache != null) {
                                        // The other file's map takes in the current entries, then
                                        // replaces the current map under currentKey, so the
                                        // registry now holds it under both names until its own
                                        // name is removed below.
                                        map.merge(cache);
                                    }
                                    cache = map;
                                    registerCache(currentKey, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted without
                                // waiting for or checking the result.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask.DeleteResultCallback callback = new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public final void onFinished(boolean success) {
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(callback);
                                    task.execute(path);
                                }

                                // Flagging the file keeps later mergeAndDelete calls from loading
                                // it again.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under currentKey.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                       }
                    } else {
                        // A load whose file is no longer current when it finishes is ignored: no
                        // switch and no broadcast.
                        if (filename.equals(currentKey)) {
                            // If no map is registered under this name, switchCache builds one from
                            // the current entries, and its loadCache call is a no-op while
                            // loadingFilename still names this file; that is why loadingFilename
                            // is cleared only afterwards.
                            switchCache(filename, true);

                            if (filename.equals(queuedKey)) {
                                queuedKey = "";
                            }
                            // A load counts as a change, so the loaded map is saved again at the
                            // next save point.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.MERGE_AND_DELETE", false);
                // A missing file for a merge is flagged, so mergeAndDelete will not try it again;
                // a missing file for a plain load becomes a generic ERROR broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.velvevia.laguradja.offlinelengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.MERGE_AND_DELETE", false);
                // Errors while loading a file for a merge produce no broadcast and leave
                // loadingFilename as it is.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file name echoed by the downloader is read once for every action;
            // currentFile is true when the download was requested while the same file was current.
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.AUDIO_CACHE_FILENAME");
            final boolean currentFile = (filename != null && filename.equals(currentKey));

            if ("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A reply is applied to the map when it belongs to the current file or when
                    // the current map has an entry for the key anyway.
                    if (currentFile || cache.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding the key here makes sure the terminal reply releases a slot even
                        // if the current file changes before it arrives.
                        addPending(fromUri);

                        Intent i = new Intent();
                        i.setAction("com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI", fromUri);
                        i.putExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH");
                        // The cached flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the item as cached.
                        cache.setCached(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay intent is fired right after the file is recorded; a
                            // cancelled intent is ignored.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Evaluated before the key is removed from pendingDownloads, because
                        // isPending would be false afterwards.
                        boolean deacquire = (currentFile|| isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);
                        // With two downloads running the count is 2; the first DOWNLOADED makes it
                        // 1 and the notification stays, the second makes it 0, which saves if
                        // changed and removes the notification.
                        if (deacquire) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by the updater service
                    if (!currentFile) {
                        final String path = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0)
                        {
                            // All of the downloader's extras are copied, autoplay ones included,
                            // before the cache file, key and path are set; the updater's reply is
                            // then handled by AudioCacheUpdaterReceiver.
                            Intent i = new Intent("com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.velvevia.laguradja.offlinelengkap.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.velvevia.laguradja.offlinelengkap.extra.KEY", fromUri);
                            i.putExtra("com.velvevia.laguradja.offlinelengkap.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.contains(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.velvevia.laguradja.offlinelengkap.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.velvevia.laguradja.offlinelengkap.extra.TOTAL_BYTES", 0);
                    final String progressPath = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.TO_PATH");
                    String progressFileName = "";
                    if (progressPath != null) {
                        // Keeps only the last path segment for the notification text, trying '/'
                        // and then '\\': "/x/song.mp3" gives "song.mp3", and a path without either
                        // gives itself.
                        int slash = progressPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = progressPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            progressFileName = progressPath.substring(slash + 1);
                        } else {
                            progressFileName = progressPath;
                        }
                    }
                    // The byte counts are passed to the notification's progress bar as ints, total
                    // first and current second.
                    Notification notification = getNotificationBuilder()
                            .setContentText(progressFileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        // The status changes only for items the current map accepts, but the slot
                        // release below does not depend on it.
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // A slot is released only for downloads of the current file or ones still
                    // pending, also when the map now shown lacks the key after a switchTo.
                    boolean deacquire = (currentFile || isPending(fromUri));
                    if (deacquire) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An ERROR with a message is passed on with the item key; without one, only the
            // generic ERROR broadcast is sent.
            if ("com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cache.contains(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same release rule as for CANCELLED; here too the pending key is removed only
                    // when a slot is released.
                    boolean deacquire = (currentFile || isPending(fromUri));
                    if (deacquire) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * The updater reports downloads it recorded into other cache files. Only keys still
         * pending release a slot; an unknown key on SAVED still yields a DOWNLOADED broadcast,
         * while CANCELLED and ERROR then do nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // Autoplay is fired here for downloads that finished while their cache
                        // file was not current, from the extras copied into the updater intent.
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.velvevia.laguradja.offlinelengkap.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // isPending has already shown that pendingDownloads is not null, so remove can
                    // be called directly.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update for a pending key only releases its slot; no broadcast is
                    // sent.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velvevia.laguradja.offlinelengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.velvevia.laguradja.offlinelengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An update error for a pending key only releases its slot; no error broadcast
                    // is sent.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
