/*
 * Holds the mutable download record for one audio uri: its file path, whether it counts as cached,
 * its ItemState and its progress. AudioCacheMap guards these records with its lock and hands out
 * copies made with the copy constructor.
 */
package com.tordelix.Jason.Derulo;

/**
 * One cached audio file.
 */
public final class CacheItem {

    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String uri;
    public String path = "";
    public boolean cached;
    public ItemState state = ItemState.READY;
    public int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    CacheItem(CacheItem other) {
        this(other.uri);
        path = other.path;
        cached = other.cached;
        state = other.state;
        progress = other.progress;
    }

    /**
     * Returns the item that stands where there is none.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
