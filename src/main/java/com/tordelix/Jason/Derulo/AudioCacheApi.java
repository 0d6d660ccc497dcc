package com.tordelix.Jason.Derulo;

/**
 * The audio cache as its users see it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.ItemState status);
    }
}
