/*
 * Each test drives the service through onStartCommand or its bound methods, then uses
 * runStartedServices to run the worker services it queued, synchronously on the test thread.
 * Assertions then check the cache files, item states and foreground state. They also check
 * per-path request counts from the loopback server and the broadcasts caught by the local
 * receiver. setUp starts the server and receiver before binding a service; tearDown unregisters,
 * destroys the service and stops the server.
 */
package com.tordelix.Jason.Derulo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs AudioCacheService as the app does. The test does Android's part: it runs each service
 * intent the app starts, in order. A loopback HTTP server is the audio host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes are joined with a name such as "DOWNLOAD", "DELETED" or "FROM_URI" to build
     * action, broadcast and extra keys.
     */
    private static final String ACTION = "com.tordelix.Jason.Derulo.AudioCache.action.";
    private static final String BROADCAST = "com.tordelix.Jason.Derulo.AudioCache.broadcast.";
    private static final String EXTRA = "com.tordelix.Jason.Derulo.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The HttpServer handler runs on the server's own thread while the test thread reads the
     * counts, hence a concurrent map.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Records every matching local broadcast in arrival order; received() searches this list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Robolectric is told that external storage is mounted, so code that checks the storage
        // state finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; uri() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts requests per path and serves a body built from the path. Paths under /missing get
        // a 404, and paths ending in .html are sent as text/html rather than audio/mpeg.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            byte[] body = served(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // An intent with no categories matches any filter, and one with the default category
        // matches only if the filter lists it. Adding it accepts both.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(BROADCAST + event);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        bindNewService();
    }

    /** Creates the service and reaches it the way a bound caller does. */
    @SuppressWarnings("unchecked")
    private void bindNewService() {
        // create() runs onCreate. The binder from onBind is cast to LocalBinder to get the running
        // instance, as a bound client would.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: its receivers go with it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The service is destroyed before the server stops, so no worker is left talking to a
        // closed server.
        controller.destroy();
        server.stop(0);
    }

    /**
     * The body depends only on the path, so a test can rebuild the expected bytes from a URI and
     * compare them with the downloaded file.
     */
    private static byte[] served(String path) {
        return ("audio at " + path).getBytes();
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the first captured broadcast with that event's action, or null if none has arrived.
     */
    private Intent received(String event) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + event)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Calls onStartCommand directly with start id 1, then runs every worker service the call
     * queued.
     */
    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
        runStartedServices();
    }

    /** Runs each service intent the app has started until none is left, as Android would. */
    private void runStartedServices() {
        // Idling the main looper first lets posted work run, so any startService it makes is
        // queued before the loop looks.
        shadowOf(Looper.getMainLooper()).idle();
        // Each worker may start further services, for example a save after a download, so the loop
        // continues until the queue is empty.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                // getDeclaredMethod only finds a method declared on the class itself, so each
                // started service class must declare onHandleIntent. setAccessible covers a
                // protected declaration.
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> worker = Robolectric.buildService(type, next).create();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker.get(), next);
                worker.destroy();
            } catch (ReflectiveOperationException e) {
                // A reflection failure becomes a test failure rather than a checked exception.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls for up to 500 rounds of 10 ms, idling the main looper each time so posted broadcasts
     * are delivered. It returns quietly on timeout and leaves the assertion to the caller.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 500 && received(event) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Downloads through a DOWNLOAD intent and returns the path the service recorded for that URI.
     */
    private String download(String path) {
        start("DOWNLOAD", "FROM_URI", uri(path));
        return service.getItemPath(uri(path));
    }

    @Test
    public void downloadsTwoFilesIntoTheCache() throws Exception {
        String first = uri("/audio/one.mp3");
        String second = uri("/audio/two.mp3");
        assertTrue(service.queueDownload(first));
        assertTrue(service.queueDownload(second));
        assertFalse(shadowOf(service).isForegroundStopped());
        runStartedServices();

        for (String uri : new String[] {first, second}) {
            File file = new File(service.getItemPath(uri));
            assertArrayEquals(served(new java.net.URL(uri).getPath()), Files.readAllBytes(file.toPath()));
            assertTrue(service.isCached(uri));
            assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
        }
        List<String> downloaded = new ArrayList<>();
        for (Intent intent : broadcasts) {
            downloaded.add(intent.getAction() + " " + intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        assertEquals(java.util.Arrays.asList(BROADCAST + "DOWNLOADED " + first, BROADCAST + "DOWNLOADED " + second), downloaded);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUriIsNotFetchedAgainUnlessOverwritten() {
        // With a named cache active, a finished download is followed by a SAVED broadcast. A
        // second request for the same URI gives ALREADY_IN_CACHE with the first path and no new
        // request. With OVERWRITE the file is fetched again and stored under a different path.
        service.switchToCache("again.cache", false);
        runStartedServices();
        String uri = uri("/audio/again.mp3");
        String firstPath = download("/audio/again.mp3");
        assertNotNull(received("SAVED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(firstPath, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, (int) requests.get("/audio/again.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true), 0, 1);
        runStartedServices();
        assertEquals(2, (int) requests.get("/audio/again.mp3"));
        assertNotEquals(firstPath, service.getItemPath(uri));
        assertTrue(new File(service.getItemPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreErrors() {
        start("DOWNLOAD", "FROM_URI", "");
        assertFalse(service.queueDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
        for (String path : new String[] {"/missing/gone.mp3", "/page.html"}) {
            broadcasts.clear();
            String file = download(path);
            assertNotNull(path, received("ERROR"));
            assertEquals(CacheItem.ItemState.ERROR, service.getItem(uri(path)).state);
            assertFalse(service.isCached(uri(path)));
            assertFalse(new File(file).exists());
        }
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = uri("/audio/delete.mp3");
        String path = download("/audio/delete.mp3");
        start("DELETE", "FROM_URI", uri);
        // The DELETED broadcast may arrive after the worker returns, so the test polls for it.
        waitFor("DELETED");
        assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savedCacheLoadsInANewService() {
        String uri = uri("/audio/kept.mp3");
        String path = download("/audio/kept.mp3");
        start("SAVE_CACHE", "FILENAME", "kept.cache");
        assertNotNull(received("SAVED"));
        assertTrue(context.getFileStreamPath("kept.cache").exists());

        controller.destroy();
        AudioCacheService.registerCacheMap("kept.cache", null);
        bindNewService();
        assertFalse(service.hasItem(uri));
        service.switchToCache("kept.cache", true);
        runStartedServices();
        assertNotNull(received("LOADED"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getItemPath(uri));

        broadcasts.clear();
        // Loading a cache file that does not exist gives an ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "no-such.cache");
        assertNotNull(received("ERROR"));
    }

    @Test
    public void changeMadeWhileSavingIsSavedLater() throws Exception {
        service.switchToCache("late.cache", false);
        runStartedServices();
        String uri = uri("/audio/changed.mp3");
        download("/audio/changed.mp3");
        service.saveCache("late.cache");
        Thread.sleep(5);
        // Taking the save intent out of the queue keeps runStartedServices from running it a
        // second time.
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class, save).create();
        saver.get().onHandleIntent(save);
        // The saver has written the file; its SAVED arrives after this change.
        service.setItemState(uri, CacheItem.ItemState.ERROR);
        saver.destroy();
        controller.destroy();
        // Runs whatever the destroyed service left queued, including any save the late change
        // needs.
        runStartedServices();
        assertEquals(CacheItem.ItemState.ERROR, AudioCacheLoader.read(context, "late.cache").getItem(uri).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.switchToCache("first.cache", false);
        runStartedServices();
        String uri = uri("/audio/late.mp3");
        service.queueDownload(uri);
        service.switchToCache("second.cache", false);
        runStartedServices();

        assertFalse(service.hasItem(uri));
        assertNotNull(received("DOWNLOADED"));
        AudioCacheMap recorded = AudioCacheLoader.read(context, "first.cache");
        assertTrue(recorded.isCached(uri));
        assertTrue(new File(recorded.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapOverItsSizeDeletesTheEvictedFile() {
        // A capacity-1 map is registered under the name before switching, so the service uses it.
        // The second download then evicts the first item, deletes its file and reports the old
        // path in DELETED.
        AudioCacheService.registerCacheMap("small.cache", new AudioCacheMap(1, null));
        service.switchToCache("small.cache", false);
        String path = download("/audio/old.mp3");
        assertTrue(new File(path).exists());
        broadcasts.clear();
        download("/audio/new.mp3");
        assertEquals(path, received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(uri("/audio/old.mp3")));
    }
}
