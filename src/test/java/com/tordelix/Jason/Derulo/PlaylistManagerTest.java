/*
 * Tests the playlist manager service by calling onHandleIntent directly on a created instance and
 * capturing its local broadcasts. handle() pairs each broadcast with the status stored in shared
 * preferences once the call has finished. saveTwoTracks writes a known playlist to a file and
 * clears the static loaded playlist, so later loads must read the file back. The loaded playlist
 * is static and outlives an instance, so setUp resets it before each test.
 */
package com.tordelix.Jason.Derulo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are this prefix plus "action." and a name; broadcasts are the prefix plus
     * "broadcast." and an event.
     */
    private static final String PREFIX = Audioplayer_1605131123_3e101f0f44_PlaylistManager.getActionPrefix();
    private static final String FILENAME = Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_FILENAME;
    private static final String STATUS = Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_STATUS;

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<Audioplayer_1605131123_3e101f0f44_PlaylistManager> controller;
    private Audioplayer_1605131123_3e101f0f44_PlaylistManager manager;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(Audioplayer_1605131123_3e101f0f44_PlaylistManager.class).create();
        manager = controller.get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + event);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(receiver, filter);
        // Without this reset, a playlist loaded by an earlier test would still be visible.
        Audioplayer_1605131123_3e101f0f44_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(manager).unregisterReceiver(receiver);
    }

    /** Hands the intent to the manager's worker and returns the broadcasts it sent, each as "EVENT STATUS" with the status stored at the end. */
    private List<String> handle(Intent intent) {
        // Clearing first means only this call's broadcasts are returned.
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (Intent b : broadcasts) {
            // The prefix and "broadcast." are stripped to leave the event name. The status is read
            // after handling, so every entry shows the final stored status, not the one at send
            // time.
            events.add(b.getAction().substring(PREFIX.length() + "broadcast.".length()) + " "
                    + Audioplayer_1605131123_3e101f0f44_PlaylistManager.readStatus(manager));
        }
        return events;
    }

    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(FILENAME, filename);
    }

    /**
     * maxAge is passed in milliseconds through EXTRA_MAX_AGE_MILLISECS.
     */
    private List<String> load(String filename, long maxAge) {
        return handle(action("LOAD", filename).putExtra(Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
    }

    private void saveTwoTracks(String filename) {
        // Fixed times, options and start track let the expand test check that these survive
        // expanding and saving.
        Playlist.Expander expander = new Playlist.Expander("mix", "Mix");
        expander.createTime = 1000L;
        expander.lastModTime = 2000L;
        expander.options = 3;
        expander.startTrack = 1;
        Audioplayer_1605131123_3e101f0f44_PlaylistManager.setLoadedPlaylist(expander
                .expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"First", "Second"}, new String[0], new String[0])
                .getPlaylist());
        // Saving must give exactly one PLAYLIST_SAVED broadcast with SAVED stored. The loaded
        // playlist is then cleared so nothing is left in memory.
        assertEquals(List.of("PLAYLIST_SAVED SAVED"), handle(action("SAVE", filename)));
        Audioplayer_1605131123_3e101f0f44_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void savedPlaylistLoadsFresh() {
        saveTwoTracks("mix.playlist");
        assertEquals(List.of("PLAYLIST_LOADED FRESH"),
                handle(Audioplayer_1605131123_3e101f0f44_PlaylistManager.createLoadIntent(manager, "mix.playlist")));
        assertEquals("mix", broadcasts.get(0).getStringExtra(Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist loaded = Audioplayer_1605131123_3e101f0f44_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, loaded.tracks.size());
        assertEquals("First", loaded.tracks.get(0).title);
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        saveTwoTracks("old.playlist");
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), load("old.playlist", 5));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(STATUS));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), load("none.playlist", 0));
        assertEquals(List.of("ERROR ERROR_LOADING"), load("", 0));
        manager.openFileOutput("bad.playlist", Context.MODE_PRIVATE).write("not a playlist".getBytes());
        assertEquals(List.of("PLAYLIST_NOT_LOADED LOADING"), load("bad.playlist", 0));
        assertNull(Audioplayer_1605131123_3e101f0f44_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandBuildsTracksFromResourcesAndSaves() {
        saveTwoTracks("base.playlist");
        handle(Audioplayer_1605131123_3e101f0f44_PlaylistManager.createLoadIntent(manager, "base.playlist"));
        Intent expand = action("EXPAND", "expanded.playlist")
                .putExtra(Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.organizationTypes)
                .putExtra(Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(Audioplayer_1605131123_3e101f0f44_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals(List.of("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), handle(expand));

        String[] files = manager.getResources().getStringArray(android.R.array.phoneTypes);
        String[] titles = manager.getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist expanded = Audioplayer_1605131123_3e101f0f44_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.playlist);
        handle(Audioplayer_1605131123_3e101f0f44_PlaylistManager.createLoadIntent(manager, "expanded.playlist"));
        for (Playlist p : new Playlist[] {expanded, Audioplayer_1605131123_3e101f0f44_PlaylistManager.getLoadedPlaylist()}) {
            assertEquals(files.length, p.tracks.size());
            assertEquals(files[files.length - 1], p.tracks.get(files.length - 1).file);
            assertEquals(titles[0], p.tracks.get(0).title);
            assertEquals("", p.tracks.get(files.length - 1).title);
            assertEquals(1000L, p.createTime);
            assertEquals(2000L, p.lastModTime);
            assertEquals(3, p.options);
            assertEquals(1, p.startTrack);
        }

        Audioplayer_1605131123_3e101f0f44_PlaylistManager.setLoadedPlaylist(null);
        // With no playlist loaded there is nothing to expand, and the result is ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expand));
    }

    @Test
    public void loadAfterCancelIsCancelled() {
        saveTwoTracks("mix.playlist");
        controller.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        assertEquals(List.of("ERROR CANCELLED_LOADING"), load("mix.playlist", 0));
        assertNull(Audioplayer_1605131123_3e101f0f44_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        for (String stored : new String[] {"LOADING", "EXPANDING", "SAVING", "SAVED"}) {
            manager.getSharedPreferences("com.tordelix.Jason.Derulo.Audioplayer_1605131123_3e101f0f44.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", stored).commit();
            PlaylistStatus status = PlaylistStatus.valueOf(stored);
            assertEquals(status, Audioplayer_1605131123_3e101f0f44_PlaylistManager.readStatus(manager));
            assertEquals(stored, status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    Audioplayer_1605131123_3e101f0f44_PlaylistManager.isLoadingOrExpanding(manager));
            assertEquals(stored, status == PlaylistStatus.EXPANDING,
                    Audioplayer_1605131123_3e101f0f44_PlaylistManager.isExpanding(manager));
            assertEquals(stored, status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    Audioplayer_1605131123_3e101f0f44_PlaylistManager.isSavingOrExpanding(manager));
        }
        manager.getSharedPreferences("com.tordelix.Jason.Derulo.Audioplayer_1605131123_3e101f0f44.PlaylistManager",
                Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(Audioplayer_1605131123_3e101f0f44_PlaylistManager.isLoadingOrExpanding(manager));
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1605131123_3e101f0f44_PlaylistManager.readStatus(manager));
    }
}
