/*
 * Keeps an in-memory audio cache map tied to one named cache file, and runs downloads, saves and
 * loads by starting helper services and reacting to their local broadcasts through four inner
 * receivers. Callers bind to it or send action intents to onStartCommand. download marks an item
 * QUEUED, raises a foreground notification, counts the start in activeDownloads and records the
 * uri in downloadingUris; the downloader's replies then move the item through its states and count
 * back down. When the count reaches zero the map is saved if it changed since the last save, and
 * the notification is removed. Maps pass between this service and its helpers through a static
 * registry keyed by file name, and results are re-announced to the app as AudioCache broadcasts
 * over LocalBroadcastManager.
 */
package com.tordelix.Jason.Derulo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi item accessor delegates to cacheMap. When the map is null, which it is from
 * the end of onDestroy on, they fall back to false, an empty string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static registry from cache file name to map, shared by every instance of the service and
     * created lazily on the first registration. ConcurrentHashMap rejects null keys and values,
     * which is why registerCacheMap filters names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file that cacheMap belongs to. It is sent with each download so replies can be
     * matched to it, and it is the fallback name for SAVE_CACHE and LOAD_CACHE.
     */
    String currentFileName = "";
    /**
     * Downloads started but not yet answered. It is raised only in startDownloadForeground,
     * lowered by the receivers and clamped at zero; reaching zero triggers a save and
     * stopForeground.
     */
    private int activeDownloads;
    private long lastChangeTime;
    private long lastSaveTime;
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Stays null while empty: every removal that empties the set puts it back to null, so
     * isDownloading and the receivers test for null first.
     */
    private Set<String> downloadingUris; // uris we are downloading
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in flight. startSaving refuses a second save of the same name, and the
     * saver receiver clears it to "" on any reply for that name.
     */
    private String savingFileName;
    /**
     * Stamped when a save starts and copied into lastSaveTime once that save succeeds.
     */
    private long savingStartTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File name of the load in flight; loadCache refuses to start the same name again until a
     * loader reply clears it.
     */
    private String loadingFileName;
    /**
     * Load to run after the current save replies. The saver receiver starts it and clears it, and
     * loadCache clears it when it starts that same name itself.
     */
    private String pendingLoadName = "";
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map the service adopts. A deletion the map performs becomes a DELETED
     * broadcast, or an ERROR broadcast carrying the uri and a message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean noError) {
            if (noError) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the instance, so the field is never null before onCreate. Its status listener
     * is attached only in onCreate, which also replaces the map if it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener); // current cache

    /**
     * Attached to each adopted map. Stamping lastChangeTime here is what makes any state change
     * count as unsaved for hasChangedSinceSave; the STATUS_CHANGE broadcast goes out before the
     * optional statusListener is called.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.ItemState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Optional second listener, called after the broadcast and only when non-null.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Capacity passed to every new AudioCacheMap the service creates; it is static so the field
     * initializer can call it.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call reposts the same notification id, so concurrent downloads share one notification
     * while activeDownloads counts them; the counter is raised before startForeground.
     */
    private void startDownloadForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A non-null map is stored under the name, replacing any
     * earlier map, and a null map removes the entry: registerCacheMap("a", m) followed by
     * registerCacheMap("a", null) leaves getCacheMap("a") returning null.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Records notfound_<fileName> = true in the private "AudioCacheService" preferences; apply
     * writes to disk asynchronously. Null or empty names write nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is registered first for the saver to find
     * through getCacheMap. savingStartTime is stamped before the start, so changes made during the
     * save stay newer than the lastSaveTime it later sets. A call for the name already being
     * saved, an empty name or a null map does nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // the saver picks the map up from the registry
            registerCacheMap(fileName, cache);

            intent.putExtra("com.tordelix.Jason.Derulo.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on API 26 and up and startService below.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(fileName);
            }
        }
        return result;
    }

    /**
     * Used when downloads drain and in onDestroy. It saves the current map under currentFileName,
     * and startSaving ignores the call while that name is empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Sent when download finds the item flagged cached with its file still present, in place of
     * starting a downloader.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FROM_URI", uri);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the state as the enum constant's name, with the uri under the FILE extra rather than
     * FROM_URI as the other item broadcasts do.
     */
    private void broadcastStatusChange(String uri, CacheItem.ItemState status) {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.STATUS", status.name());
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FILE", uri);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a load stamps
     * lastChangeTime. lastSaveTime is stamped only when the saver reports SAVED, with the time that
     * save started, so changes made while it ran still count as unsaved.
     */
    private boolean hasChangedSinceSave() {
        // Example: a save starts at 100 and a change lands at 150 while it runs. SAVED then sets
        // lastSaveTime to 100, and since 150 > 100 the map stays marked changed.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, with the "audio_cache" channel id that onCreate creates on API 26 and
     * up. Content text and progress set through it persist on the builder into later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use. Adding a uri already present leaves one entry, so the
     * DOWNLOADING reply re-adding the uri does not double it.
     */
    private void addDownloading(String uri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(uri);
    }

    /**
     * Always saves the current map, under whichever name is given; a null or empty name does
     * nothing.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Item setters delegate to cacheMap and do nothing once onDestroy has set it to null.
     */
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setItemStateWithProgress(String uri, int progress, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(uri, progress, state);
        }
    }

    public final void setItemState(String uri, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    /**
     * Called from both receivers after a download finishes, with the downloader's destination
     * path.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FROM_URI", uri);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered for the name, an empty map is made, given the status listener and
     * registered before loadCache starts, so the name resolves through getCacheMap while the load
     * runs. A registered map instead gets both listeners, optionally absorbs the previous map and
     * becomes current. currentFileName is set in both branches.
     */
    final void switchToCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, cacheMap);

            loadCache(fileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = mapStatusListener;

            // The identity check keeps a map from merging into itself when the name already
            // pointed at the current map.
            if (mergeCurrent && cacheMap != null && cache != cacheMap) {
                // merge the previous cache with the new one
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Returns true without a new downloader when the uri is already downloading, and true after
     * marking READY when the item is flagged cached and its file exists (unless forceDownload). It
     * also returns true once a downloader starts. It returns false for a null map, a null or empty
     * uri, or when CacheAvailability.isAvailable() is false. A cached flag whose file is gone
     * falls through to a fresh download.
     */
    public final boolean download(String uri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        if (isDownloading(uri)) {
            return true;
        }

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // check if file is already cached before downloading it
            if (!forceDownload && cacheMap.isCached(uri)) {
                String existingPath = cacheMap.getPath(uri);
                File f = new File(existingPath);
                if (f.exists()) {
                    cacheMap.setState(uri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(uri, existingPath);
                    return true;
                }
            }

            if (CacheAvailability.isAvailable()) {
                // QUEUED is set first, so listeners and lastChangeTime see the item before any
                // downloader reply.
                cacheMap.setState(uri, CacheItem.ItemState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // The boolean from mkdirs is not checked; an existing directory is left as it is.
                dir.mkdirs();
                // A fresh path is created and stored even when the item already had one, then read
                // back from the map for the intent.
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY", autoplay);
                // The cache file name rides along so the reply can be compared with
                // currentFileName. If the service has switched files by then,
                // FileDownloaderReceiver hands the result to AudioCacheUpdater for this file.
                downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.tordelix.Jason.Derulo.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.tordelix.Jason.Derulo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // The foreground notification goes up and activeDownloads is raised only here,
                // where a downloader is actually started.
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The shared builder's content text is reset to "" for the new download before the
                // notification is rebuilt.
                Notification n = builder.setContentText("")
                        .build();
                startDownloadForeground(n);
                startService(downloadIntent);

                // The uri is recorded only after the downloader starts; from then on, a repeat
                // call returns true at the isDownloading check.
                addDownloading(uri);
                result = true;
            }

        }

        return result;
    }

    /**
     * Returns an empty string after onDestroy.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    /**
     * Starts AudioCacheLoader unless the name is null, empty or already loading. loadingFileName
     * stays set until a loader reply for that name clears it, and starting the name held in
     * pendingLoadName clears that as well.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.tordelix.Jason.Derulo.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // it's no longer pending
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Used by deleteCachedItem and by the map's deleteListener.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FROM_URI", uri);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Pinning maps onto the map's cached flag: setItemPinned(uri, false) clears the same flag that
     * deleteCachedItem clears.
     */
    public final void setItemPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, pinned);
        }
    }

    /**
     * Carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes out as the FILE extra; deleteListener and deleteCachedItem pass the
     * item's uri there.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False while the set is null, which is how an empty set is held.
     */
    final boolean isDownloading(String uri) {
        return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
    }

    /**
     * Plain queue request: no forced redownload and no autoplay.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true as soon as the item is found flagged cached, even when its path is empty and
     * nothing changes. Deleting an existing file runs through FileDeleteTask, and its outcome
     * arrives later as DELETED or ERROR. Returns false for a null map, an empty key, an
     * unavailable cache or an item not flagged cached.
     */
    public final boolean deleteCachedItem(String fileName) {
        boolean result = false;

        if (cacheMap != null && fileName != null && fileName.length() > 0 && CacheAvailability.isAvailable()) {

            if (cacheMap.isCached(fileName)) {
                final String path = cacheMap.getPath(fileName);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    // A file that is already gone is unflagged at once, with no DELETED broadcast.
                    if (f.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // Success clears the cached flag and returns the item to
                                        // READY before DELETED goes out.
                                        cacheMap.setCached(fileName, false);
                                        cacheMap.setState(fileName, CacheItem.ItemState.READY);
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                    } else {
                        cacheMap.setCached(fileName, false);
                        cacheMap.setState(fileName, CacheItem.ItemState.READY);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Sent by the loader receiver after a load is adopted or merged.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the loader and saver receivers for cancelled loads and saves.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.tordelix.Jason.Derulo.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is held.
     */
    public final CacheItem getItem(String uri) {
        CacheItem result = null;
        if (cacheMap != null) {
            result = cacheMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Returns false when no map is held.
     */
    public final boolean hasItem(String uri) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.contains(uri);
        }

        return result;
    }

    /**
     * Returns false when no map is held; otherwise reports the map's cached flag, the same flag
     * that setItemPinned sets.
     */
    public final boolean isCached(String uri) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(uri);
        }

        return result;
    }

    /**
     * Returns "" when no map is held; otherwise the map's value passes through unchanged.
     */
    public final String getItemPath(String uri) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getPath(uri);
        }

        return result;
    }

    /**
     * Returns "" when no map is held; otherwise the map's value passes through unchanged.
     */
    public final String getItemName(String uri) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getName(uri);
        }

        return result;
    }

    /**
     * Each bind gets a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Gets the local broadcast and notification managers, creates the channel, makes sure a real
     * map carries the status listener, and registers the four receivers. Each receiver is
     * registered only while its field is null, and onDestroy nulls the field after unregistering
     * it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Build notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the builder. The channel is low
            // importance, hidden on the lock screen, with no badge, lights or vibration, and
            // channels exist only on API 26 and up.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaced when null or the shared AudioCacheMap.EMPTY, so listeners are never attached to
        // that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordelix.Jason.Derulo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.tordelix.Jason.Derulo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.tordelix.Jason.Derulo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.tordelix.Jason.Derulo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.tordelix.Jason.Derulo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordelix.Jason.Derulo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.tordelix.Jason.Derulo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.tordelix.Jason.Derulo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The save and load guards start empty together with their receivers, and onDestroy
            // clears them again when unregistering.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tordelix.Jason.Derulo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.tordelix.Jason.Derulo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.tordelix.Jason.Derulo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers go first, so no reply touches the map during teardown. saveIfChanged must run
     * while cacheMap is still set, since startSaving needs a non-null map and registers it for the
     * saver. The listeners are then detached because the map can stay in the static registry after
     * this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save any unsaved changes
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing, SAVE_CACHE and LOAD_CACHE default
     * to the current file, DOWNLOAD maps OVERWRITE onto forceDownload, and DELETE removes a cached
     * item. START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.tordelix.Jason.Derulo.AudioCache.action.START")) {
        } else if (action.equals("com.tordelix.Jason.Derulo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");

            // fall back to the current cache file when no filename is given
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // If ONLY_IF_CHANGED is set, we won't save if no new changes
            boolean onlyIfChanged = intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save always starts; with it true and no change since
            // the last save, nothing happens.
            if (onlyIfChanged == false || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.tordelix.Jason.Derulo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");

            // fall back to the current cache file when no filename is given
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // If both the extra and currentFileName are empty, loadCache receives that empty or
            // null name and does nothing.
            loadCache(fileName);
        } else if (action.equals("com.tordelix.Jason.Derulo.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.tordelix.Jason.Derulo.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.tordelix.Jason.Derulo.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FROM_URI");
            // The DELETE uri goes straight to deleteCachedItem, whose boolean result is not used
            // here.
            deleteCachedItem(uri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Only defers to the base class.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * finished under another cache file. SAVED sends the autoplay intent when the AUTOPLAY extra
     * asks for it, then always broadcasts DOWNLOADED; only a uri still tracked in downloadingUris
     * is untracked and counted down. CANCELLED and ERROR only untrack and count down tracked uris,
     * and broadcast nothing themselves.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordelix.Jason.Derulo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.PATH");

                    // handle autoplay
                    if (intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent that has already been cancelled is passed over
                                // silently.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only uris this instance tracked lower activeDownloads, so replies for
                    // downloads it never counted do not drain the counter.
                    if (AudioCacheService.this.isDownloading(uri)) {
                        AudioCacheService.this.downloadingUris.remove(uri);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);

                        AudioCacheService.this.activeDownloads--;
                        // Clamping at zero keeps extra replies from driving the count negative. At
                        // zero the map is saved if changed, then stopForeground(true) removes the
                        // notification.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.tordelix.Jason.Derulo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.tordelix.Jason.Derulo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);

                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. Each action is applied only when the reply's cache file name
     * is currentFileName or the current map already holds the uri. The actions are tested one
     * after another, and since an intent carries a single action, at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent = false;

            String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.AUDIO_CACHE_FILENAME");

            // Example: a download started under "a" finishes after the service has switched to
            // "b". The reply carries "a", so isCurrent is false, and the item is updated here only
            // if b's map also contains the uri.
            isCurrent = (fileName != null && fileName.equals(currentFileName));

            if ("com.tordelix.Jason.Derulo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // DOWNLOADING moves the item to that state, re-tracks the uri and forwards the
                    // event as the AudioCache DOWNLOADING broadcast.
                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.TO_PATH");

                        cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADING);

                        addDownloading(uri);

                        Intent i = new Intent();
                        i.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.tordelix.Jason.Derulo.extra.FROM_URI", uri);
                        i.putExtra("com.tordelix.Jason.Derulo.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }

            if ("com.tordelix.Jason.Derulo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        String path = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED state, so a listener called
                        // for that state already finds the item cached.
                        cacheMap.setCached(uri, true);
                        cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADED);

                        // handle autoplay
                        if (intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.tordelix.Jason.Derulo.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Taken before the uri is removed, because after removal isDownloading
                        // would always be false.
                        boolean doStopDownloaders = (isCurrent || isDownloading(uri));

                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(uri, path);

                        // The count goes down only for the current file or a tracked uri, matching
                        // the starts made by download.
                        if (doStopDownloaders) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // Runs whether or not the branch above did. For another file,
                    // AudioCacheUpdater is started with the original extras plus that file name,
                    // the uri as KEY and the path, and its reply comes back to
                    // AudioCacheUpdaterReceiver. A null or empty value for any of the three skips
                    // it.
                    if (isCurrent == false) {
                        // the item belongs to another cache file: update that file instead
                        String path = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.TO_PATH");
                        fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.AUDIO_CACHE_FILENAME");

                        if (fileName != null && fileName.isEmpty() == false && uri != null && uri.isEmpty() == false && path != null && path.isEmpty() == false) {
                            Intent i = new Intent("com.tordelix.Jason.Derulo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.tordelix.Jason.Derulo.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.tordelix.Jason.Derulo.extra.KEY", uri);
                            i.putExtra("com.tordelix.Jason.Derulo.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }

            // PROGRESS only refreshes the shared foreground notification and changes no item
            // state.
            if ("com.tordelix.Jason.Derulo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        long progressBytes = intent.getLongExtra("com.tordelix.Jason.Derulo.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.tordelix.Jason.Derulo.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.TO_PATH");
                        // The notification text is the path's last segment: "/x/a/song.mp3" gives
                        // "song.mp3". When no '/' occurs the last backslash is tried instead, a
                        // path with neither is shown whole, and a null path leaves the text empty.
                        String body = "";
                        if (path != null) {
                            // grab only the base name
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                body = path.substring(i + 1);
                            } else {
                                body = path;
                            }
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Byte counts are narrowed to int for setProgress. Reusing the builder
                        // keeps the title and flags set when it was first built.
                        Notification n = builder.setContentText(body)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            if ("com.tordelix.Jason.Derulo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // CANCELLED marks the item, then untracks and counts down the same way
                        // DOWNLOADED does, without sending a broadcast of its own.
                        cacheMap.setState(uri, CacheItem.ItemState.CANCELLED);

                        if (isCurrent || isDownloading(uri)) {
                            if (AudioCacheService.this.downloadingUris != null) {
                                AudioCacheService.this.downloadingUris.remove(uri);
                                if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                    AudioCacheService.this.downloadingUris = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.tordelix.Jason.Derulo.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                        // ERROR marks the item. A non-empty message is forwarded as an AudioCache
                        // ERROR without a FILE extra; otherwise broadcastError sends one with an
                        // empty FILE.
                        cacheMap.setState(uri, CacheItem.ItemState.ERROR);

                        String message = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent i = new Intent();
                            i.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.tordelix.Jason.Derulo.extra.ERROR_MESSAGE", message);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }

                        // Same untracking and count-down as the CANCELLED branch, gated on the
                        // current file or a tracked uri.
                        if (isCurrent || isDownloading(uri)) {
                            if (AudioCacheService.this.downloadingUris != null) {
                                AudioCacheService.this.downloadingUris.remove(uri);
                                if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                    AudioCacheService.this.downloadingUris = null;
                                }
                            }

                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();

                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. With MERGE_AND_DELETE, the loaded file is folded into the
     * current map and then removed, and currentFileName does not change; without it, a load is
     * adopted only if it is for currentFileName. CANCELLED, FILE_NOT_FOUND and ERROR act on the
     * load named in loadingFileName, except that FILE_NOT_FOUND in merge mode records the name as
     * not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean result = false;
                        // The merge runs only for a name other than the current one, and only when
                        // the loaded map is in the registry; otherwise nothing is broadcast.
                        if (fileName.length() > 0 && fileName.equals(currentFileName) == false) {
                            AudioCacheMap cache = getCacheMap(fileName);
                            if (cache != null) {
                                // switch to the cache just loaded
                                cache.deleteListener = deleteListener;
                                cache.statusListener = mapStatusListener;

                                // merge
                                if (cache != cacheMap && cacheMap != null) {
                                    // The loaded map absorbs the current one, takes its place and
                                    // is re-registered under currentFileName, so the next save
                                    // writes the merged contents under the current name.
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                registerCacheMap(currentFileName, cacheMap);

                                // Delete the file
                                File f = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The source file is deleted only if it exists,
                                // and the delete's result is not used.
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    })).execute(path);
                                }

                                // The merged-away name is marked not found and dropped from the
                                // registry, so later lookups for it return null.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                result = true;
                            }
                        }

                        // Stamping lastChangeTime makes the merged map count as unsaved.
                        if (result) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // switch to the cache just loaded
                        if (fileName.equals(currentFileName)) {
                            // switchToCache is called with mergeCurrent true, so a registered map
                            // for the name absorbs the current map unless they are the same
                            // object.
                            switchToCache(fileName, true);

                            // it's no longer pending
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }

                            // A freshly adopted map counts as changed, and the load guard is
                            // cleared only here, after adoption.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");
                // Replies for any name other than the load in flight are ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded in preferences; otherwise the load
                // in flight ends with a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.tordelix.Jason.Derulo.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped; otherwise the load in flight ends with a
                // generic error.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, but only for the save named in savingFileName. Every
     * matching reply clears that guard, then starts any load waiting in pendingLoadName once the
     * saver has answered.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordelix.Jason.Derulo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Using the start time rather than now keeps changes made during the save
                    // counted as unsaved.
                    AudioCacheService.this.lastSaveTime = savingStartTime;

                    Intent i = new Intent();
                    i.setAction("com.tordelix.Jason.Derulo.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.tordelix.Jason.Derulo.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(i);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.tordelix.Jason.Derulo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so its changes still count
                    // as unsaved for the next saveIfChanged.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.tordelix.Jason.Derulo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.tordelix.Jason.Derulo.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save also leaves lastSaveTime unchanged and is reported with a
                    // generic error whose FILE extra is empty.
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
}
