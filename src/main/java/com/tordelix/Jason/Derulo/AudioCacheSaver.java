/*
 * Writes a cache map that AudioCacheService has registered to the app-private file of the same
 * name, as a foreground worker. It announces SAVED, CANCELLED or ERROR in a local broadcast.
 * AudioCacheUpdater also calls save directly.
 */
package com.tordelix.Jason.Derulo;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends CancellableIntentService {

    private static final String EXTRA_FILENAME = "com.tordelix.Jason.Derulo.extra.FILENAME";
    private static final String BROADCAST = "com.tordelix.Jason.Derulo.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's content, and map.write holds the map's lock while it
        // writes.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String event = "ERROR";
        // A name with no registered map is reported as ERROR without the file being touched.
        if (map != null) {
            try {
                save(this, fileName, map);
                // A save that ends after destroy has still written the whole file; only the
                // reported event differs.
                event = destroyed ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(new Intent(BROADCAST + event).putExtra(EXTRA_FILENAME, fileName));
    }
}
