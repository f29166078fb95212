package com.evretec.alert.sounds;

/**
 * One cached sound of an AudioCacheMap.
 */
public final class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The path of the cached file, "" when none has been given. */
    String fileName = "";
    long size;
    int progress;
    /** A downloaded item is kept: the map never drops it to make room. */
    boolean downloaded;
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
