/*
 * Marks one key as downloaded in a named cache and saves it. It uses the map registered with
 * AudioCacheService, else reads the file with AudioCacheLoader.read, else starts an empty map,
 * then writes through AudioCacheSaver.save. Each reply carries the KEY extra.
 */
package com.tordelix.Jason.Derulo;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map registered
 * under that name, else the one in its file, else a new one.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.tordelix.Jason.Derulo.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.tordelix.Jason.Derulo.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.tordelix.Jason.Derulo.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent result = new Intent().putExtra(EXTRA + "KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is changed in place, so its users see the update at once. A map
            // that is read or created here serves only this save.
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map. Other read errors fall through to the
                    // ERROR broadcast.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path and cached are set before the state, so a listener told of DOWNLOADED finds
            // them already in place.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setState(key, CacheItem.ItemState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            if (destroyed) {
                result.setAction(BROADCAST + "CANCELLED");
            } else {
                // The autoplay flag and autoplay intent are echoed back only on success.
                result.setAction(BROADCAST + "SAVED").putExtra(EXTRA + "PATH", path)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", intent.<android.os.Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
        } catch (IOException e) {
            result.setAction(BROADCAST + "ERROR");
        }
        broadcast(result);
    }
}
