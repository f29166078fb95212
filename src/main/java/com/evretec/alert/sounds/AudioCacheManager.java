/*
 * Declares what a bound client can do with cached sounds keyed by source URI: queue or start
 * downloads, delete them, read an item's file and status, and set its keep flag, size, progress
 * and status, with one StatusListener for changes.
 */
package com.evretec.alert.sounds;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can do with the current cache.
 */
public interface AudioCacheManager {
    /**
     * AudioCacheMap.setStatus, and setProgress through it, calls this for every status it sets,
     * while still holding the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    void setClientListener(StatusListener listener);

    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String fromUri);

    String getCacheDirectory();

    void setItemKeep(String fromUri, boolean keep);

    void setItemSize(String fromUri, int totalSize);

    void setItemProgress(String fromUri, int progress, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    boolean hasItem(String fromUri);

    boolean hasFile(String fromUri);

    CacheItem getItem(String fromUri);

    String getFilePath(String fromUri);

    String getCachedName(String fromUri);
}
