/*
 * Keeps a bounded, access-ordered map from a sound's source URI to its CacheItem, guarded by the
 * map's own lock. Setters create a missing item through item(), and every insertion goes through
 * put, which evicts least recently used items that are not downloaded and deletes their files,
 * reporting each to deleteListener. write and read store the items in their access order, and
 * merge folds another map in the same way.
 */
package com.evretec.alert.sounds;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a sound's URI to its CacheItem. Past maxSize entries the least recently used item that is
 * not kept (downloaded) is dropped and its file deleted.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With maxSize 0, each put drops every other item that is not downloaded, so at most one such
     * item stays.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each evicted item that had a file name, with whether its file is now gone.
     */
    DeleteListener deleteListener;
    AudioCacheManager.StatusListener statusListener;
    private final int maxSize;
    /** In access order, so the first entries are the least recently used. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The app's own folder on external storage; it needs no Context, as the map is built before
     * the service has one.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.evretec.alert.sounds/files/audio_cache").getPath();
    }

    /** A new file path in the cache folder, with the extension of the URI. */
    String newFileName(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        return new File(getDirectory(), UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "")).getPath();
    }

    synchronized boolean hasItem(String fromUri) {
        // containsKey is not an access, so unlike getItem this leaves the eviction order
        // unchanged.
        return items.containsKey(fromUri);
    }

    synchronized boolean hasFile(String fromUri) {
        // get counts as an access and moves the entry to the most recently used end.
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not put in the map, so setting its fields changes nothing stored.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).fileName;
    }

    synchronized String getCachedName(String fromUri) {
        String path = getFilePath(fromUri);
        // "/a/b/c.mp3" gives "c.mp3"; a path with no slash gives lastIndexOf -1, so the whole
        // path, and an absent item gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    synchronized void setFileName(String fromUri, String path) {
        // Setting a field on an unknown URI adds an item, which can evict others.
        item(fromUri).fileName = path;
    }

    synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    synchronized void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    synchronized void setProgress(String fromUri, int progress, CacheItem.Status status) {
        item(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    synchronized void setStatus(String fromUri, CacheItem.Status status) {
        item(fromUri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    /** Folds the other map's items in; where both hold a URI, the other map's item wins. */
    synchronized void merge(AudioCacheMap other) {
        // Holds this map's lock, then the other's, for the whole walk.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // The other map's CacheItem objects are stored as they are, and each put can evict
                // from this map under its own maxSize.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: the count, then per item its URI, file name, size as a long, progress,
        // downloaded flag and status name; read expects exactly this order.
        out.writeInt(items.size());
        // Access order writes the least recently used first, so read replays them back into the
        // same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeLong(item.size);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
        // Flushed but not closed: the caller owns the stream.
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A count of zero or less reads nothing more; items read before a failure stay in the map.
        for (int count = in.readInt(); count > 0; count--) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.size = in.readLong();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that Status does not have.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            // A file with more items than maxSize loses its oldest not downloaded ones here, files
            // included.
            put(fromUri, item);
        }
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the least recently used end and stops once the size is back to maxSize; with
        // maxSize 2, A downloaded, then B and C, putting D drops B and C and keeps A and D.
        // Downloaded items alone can keep the map above maxSize.
        while (items.size() > maxSize && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            // The item just put is never evicted by its own insertion.
            if (!entry.getValue().downloaded && !entry.getKey().equals(fromUri)) {
                // Removal through the iterator keeps the walk going without
                // ConcurrentModificationException.
                it.remove();
                String path = entry.getValue().fileName;
                // An item with no file name is dropped without a report.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already missing counts as deleted.
                    boolean deleted = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }
}
