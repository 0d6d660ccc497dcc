/*
 * Unit tests for AudioCacheMap covering least-recently-used eviction with file deletion, merging
 * another map, change-only status reports and naming of new paths. Every map built by map() writes
 * its deletion callbacks and status changes into the shared events list as strings. Each test then
 * compares that list with the side effects it expects, in order.
 */
package com.tordelix.Jason.Derulo;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Both listeners append here in call order, so a test can assert the exact sequence of
     * deletions and status reports. JUnit builds a new instance for each test, so the list starts
     * empty every time.
     */
    private final List<String> events = new ArrayList<>();

    private AudioCacheMap map(int size) {
        // The deletion listener records the uri and the noError flag; the status listener records
        // "uri status".
        AudioCacheMap map = new AudioCacheMap(size, (uri, path, noError) -> events.add("deleted " + uri + " " + noError));
        map.statusListener = (uri, status) -> events.add(uri + " " + status);
        return map;
    }

    /**
     * Creates a real empty file in Robolectric's external storage and fails if it already exists,
     * so eviction can be seen deleting an actual file.
     */
    private static String file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        assertTrue(file.createNewFile());
        return file.getPath();
    }

    @Test
    public void leastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
        // Trace with capacity 2: a then b are added, and isCached("a") makes a the most recent, so
        // adding c evicts b. Then d evicts a and deletes its file. Then e evicts c, whose path is
        // empty, and no further event is recorded.
        AudioCacheMap map = map(2);
        String a = file("a.mp3");
        map.setPath("a", a);
        map.setPath("b", file("b.mp3"));
        map.isCached("a");
        map.setPath("c", "");

        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertEquals(List.of("deleted b true"), events);
        map.setCached("d", true);
        assertFalse(new File(a).exists());
        assertEquals("deleted a true", events.get(1));
        map.setCached("e", true);
        assertEquals(2, events.size());
    }

    @Test
    public void mergeKeepsOwnCachedItems() {
        AudioCacheMap own = map(10);
        own.setPath("cached", "/own/cached.mp3");
        own.setCached("cached", true);
        own.setPath("queued", "/own/queued.mp3");
        AudioCacheMap other = map(10);
        for (String uri : new String[] {"cached", "queued", "new"}) {
            other.setPath(uri, "/other/" + uri + ".mp3");
            other.setCached(uri, true);
        }

        own.mergeFrom(other);
        assertEquals("/own/cached.mp3", own.getPath("cached"));
        assertEquals("/other/queued.mp3", own.getPath("queued"));
        assertEquals("new.mp3", own.getName("new"));
        assertTrue(own.isCached("new"));
        other.setPath("new", "/changed.mp3");
        assertEquals("/other/new.mp3", own.getPath("new"));
    }

    @Test
    public void onlyChangedStatesAreReported() {
        AudioCacheMap map = map(10);
        map.setState("a", CacheItem.ItemState.READY);
        map.setState("a", CacheItem.ItemState.QUEUED);
        map.setProgressAndState("a", 50, CacheItem.ItemState.QUEUED);
        map.setProgressAndState("a", 100, CacheItem.ItemState.DOWNLOADED);
        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), events);
        assertEquals(100, map.getItem("a").progress);
        assertEquals("", map.getItem("missing").uri);
    }

    @Test
    public void newPathsDoNotReuseTakenNames() throws Exception {
        AudioCacheMap map = map(10);
        new File(map.getDirectory()).mkdirs();
        String first = map.createPath("http://host/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song.mp3").getPath(), first);
        map.setPath("http://host/music/song.mp3?x=1", first);
        String second = map.createPath("http://other/song.mp3");
        assertNotEquals(first, second);
        assertTrue(second.endsWith(".mp3"));
        assertTrue(new File(second).createNewFile());
        assertFalse(map.createPath("http://third/song.mp3").equals(second));
    }
}
