/*
 * Keeps the audio cache's per-uri download records in an access-ordered LinkedHashMap capped at
 * maxSize, and deletes the file of each record it evicts. Every setter goes through obtain, which
 * creates a record on first use, so any setter can add an entry and trigger an eviction.
 * changeState calls the status listener only on a real change of state. Readers receive copies
 * through getItem and copyItems. write and read turn the records into a JSON array and back, and
 * mergeFrom combines two maps, keeping cached records this map already holds.
 */
package com.tordelix.Jason.Derulo;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by uri, at most maxSize of them. The least recently used item goes first, and
 * its file is deleted. The saver reads the map on its worker thread while the service changes it,
 * so its methods are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean noError);
    }

    /**
     * With maxSize 0, a record that is added is evicted by the same put, so this map stays empty.
     * obtain still returns the new record, and setters update it without it being stored.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local, so a listener cleared from
     * another thread can't turn null between the check and the call.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Only get and put count as access here: contains and the scan in isPathTaken leave the
     * recency order unchanged.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: an item that is read or changed becomes the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With maxSize 2 and records a and b, a third put evicts
                // whichever of a and b was touched least recently. Dropping one record is enough
                // because each put adds at most one.
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                // Every put runs inside a synchronized method or block, so the file is deleted
                // while this map's lock is held.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        File file = new File(item.path);
        // An empty path means no file was recorded. The listener is told only when a file existed,
        // with noError false if the delete failed.
        if (item.path.length() > 0 && file.exists()) {
            boolean deleted = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(item.uri, item.path, deleted);
            }
        }
    }

    /**
     * Both the lookup and the insert count as access, so the record becomes the most recent. The
     * put may evict another record.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void changeState(CacheItem item, CacheItem.ItemState state) {
        // Setting the same state again does nothing, so the listener hears each change once. It is
        // called while the lock is held.
        if (item.state != state) {
            item.state = state;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(item.uri, state);
            }
        }
    }

    synchronized void setState(String uri, CacheItem.ItemState state) {
        changeState(obtain(uri), state);
    }

    synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    synchronized void setProgressAndState(String uri, int progress, CacheItem.ItemState state) {
        CacheItem item = obtain(uri);
        item.progress = progress;
        changeState(item, state);
    }

    synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    synchronized void setCached(String uri, boolean cached) {
        obtain(uri).cached = cached;
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returns a copy so that callers can't change the record outside the lock. A missing uri
        // gives CacheItem.empty(), not null.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    synchronized String getName(String uri) {
        String path = getPath(uri);
        // Calling getPath re-enters the same lock, which Java monitors allow. A path of
        // /x/audio/song.mp3 gives song.mp3.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The folder downloads go to, on external storage.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/com.tordelix.Jason.Derulo/files/audio";
    }

    /**
     * Returns a new path in the download folder named after the last part of the uri's path, with
     * a number added where a file or another item already has that name.
     */
    synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a leading dot in the base, so .hidden gets no extension, while
        // song.mp3 splits into song and .mp3.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Checks both the disk and other records' paths, so the same name yields song.mp3, then
        // song-1.mp3, then song-2.mp3, even before any of these files exist.
        for (int n = 1; file.exists() || isPathTaken(file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called on the other map by mergeFrom, so the copy is made under that map's lock.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copy = new ArrayList<CacheItem>();
        for (CacheItem item : items.values()) {
            copy.add(new CacheItem(item));
        }
        return copy;
    }

    /**
     * Takes each item of other unless this map already holds a cached item for its uri.
     */
    void mergeFrom(AudioCacheMap other) {
        // Other is copied under its own lock, which is released before this map's lock is taken.
        // The two locks are never held together, so merges in opposite directions can't deadlock.
        List<CacheItem> incoming = other.copyItems();
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem own = items.get(item.uri);
                // If this map holds song cached and other holds it downloading, this map keeps its
                // own record. An uncached record here is replaced by other's copy, and each put
                // may evict.
                if (own == null || !own.cached) {
                    items.put(item.uri, item);
                }
            }
        }
    }

    /**
     * Writes the items as JSON, least recently used first.
     */
    synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterates in access order. Because read re-puts the records in array order, reading
            // the array back restores the same recency order.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
                        .put("cached", item.cached).put("state", item.state.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Adds the items that write wrote. Content that isn't such a list throws an IOException.
     */
    void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            // The text is parsed outside the lock, and only the inserts hold it. A bad entry
            // aborts the loop, but the records inserted before it stay in the map.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    CacheItem item = new CacheItem(o.getString("uri"));
                    item.path = o.getString("path");
                    item.cached = o.getBoolean("cached");
                    // An unknown state name makes valueOf throw IllegalArgumentException, which is
                    // rethrown below as an IOException.
                    item.state = CacheItem.ItemState.valueOf(o.getString("state"));
                    item.progress = o.getInt("progress");
                    items.put(item.uri, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
