/*
 * Keeps the cache index in a LinkedHashMap keyed by track URL. Insertion order decides which entry
 * goes when the size passes capacity, and eviction also deletes that entry's file on a background
 * task and reports it to the DeleteCallback. Setters create missing entries through item(), and
 * status changes reach the StatusCallback after the lock is released. write and read share one
 * field order, and merge copies another map's entries in. Public methods lock on the map itself,
 * except getDirectory.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache index: track key (its URL) to {@link CacheItem}, in the order the keys were added.
 * Past its capacity the eldest entry is dropped and its file deleted. The services save it to and
 * load it from a file in the app's files folder.
 */
public class AudioCacheMap {
    /**
     * Told the key, full path and outcome of each file delete that eviction starts.
     */
    public interface DeleteCallback {
        void onDeleteFinished(String key, String path, boolean success);
    }

    /**
     * Stands for "no map"; the service replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Optional; statusChanged reads it into a local and skips the call when it is null.
     */
    StatusCallback statusCallback;
    DeleteCallback deleteCallback;

    /**
     * Entry limit, checked after every put. EMPTY has 0, so any entry added to it is evicted by
     * that same put, and item() then returns an object no longer in the map.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // With capacity 3, adding a fourth key makes size 4, so the first-added entry goes.
            // Replacing an existing key keeps the size and the key's place in the order, since the
            // map keeps insertion order.
            if (size() <= capacity) {
                return false;
            }
            // Must run before returning true: deleteFile finds the path through getFilePath by
            // key, which could no longer find the entry once it is removed.
            deleteFile(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    //----------------------------------------------------------------------------------------------

    private void deleteFile(final CacheItem item) {
        // Called from removeEldestEntry, while the entry is still in the map.
        final String path = getFilePath(item.key);
        // An entry with no file name, or whose file is already gone, starts no task and so gets no
        // DeleteCallback call.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public final void onFinished(boolean success) {
                    // Read when the delete finishes, not when it starts, so a callback set in
                    // between is still told.
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteFinished(item.key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The entry for the key, added when the map lacks it.
     */
    private CacheItem item(String key) {
        // Adding here can itself evict, so a setter on a new key in a full map drops the eldest
        // entry and its file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Setters call this after leaving their synchronized block, so the callback runs without the
     * map's lock held.
     */
    private void statusChanged(String key, CacheItem.CacheStatus status) {
        StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    //----------------------------------------------------------------------------------------------

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() rather than null, and a lookup never adds an
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The folder plus the entry's file name, or "" for an entry without a file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getDirectory() + File.separator + fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public void setItemProgress(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    /**
     * Takes in the other map's entries; for a key both hold, the other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and released before this map is locked, so
        // the two locks are never held together. Entries are shared, not copied: both maps then
        // hold the same CacheItem objects. Puts past capacity evict this map's eldest entries and
        // delete their files.
        List<CacheItem> taken;
        synchronized (other) {
            taken = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : taken) {
                items.put(item.key, item);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * The app's own folder on the external storage, which it may write without a permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.velvevia.laguradja.offlinelengkap/files/audio").getAbsolutePath();
    }

    /**
     * A file name for the key that no file in the folder and no other entry has yet. It keeps the
     * extension of the key's last path segment.
     */
    public synchronized String createFileName(String key) {
        String extension = "";
        int dot = key.lastIndexOf('.');
        if (dot > key.lastIndexOf('/') && key.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = key.substring(dot);
        }
        String base = Integer.toHexString(key.hashCode());
        File directory = new File(getDirectory());
        String name = base + extension;
        // If base plus extension is taken on disk or by any entry, suffixes _1, _2 and so on are
        // tried, e.g. '1a2b.mp3' then '1a2b_1.mp3'. The name is not stored here, so the caller
        // must record it with setFileName before another key with the same hash asks.
        for (int n = 1; new File(directory, name).exists() || hasFileName(name); n++) {
            name = base + "_" + n + extension;
        }
        return name;
    }

    private boolean hasFileName(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    //----------------------------------------------------------------------------------------------

    public synchronized void write(File file) throws IOException {
        // Format: an int count, then for each entry its key, file name, cached flag, size,
        // progress and status name. read expects exactly this order, so change both together.
        // writeUTF fails for a string longer than 65535 encoded bytes.
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries written by {@link #write}; an unreadable file throws IOException.
     */
    public synchronized void read(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // Entries are added to what the map already holds: a key already present is replaced,
            // and past capacity the eldest are evicted with their files. A file that ends early
            // throws EOFException after earlier entries have already been added.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.size = in.readInt();
                item.progress = in.readInt();
                // valueOf rejects an unknown status name with IllegalArgumentException, which the
                // catch below turns into an IOException so callers handle one type.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                items.put(item.key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + file, e);
        } finally {
            in.close();
        }
    }
}
