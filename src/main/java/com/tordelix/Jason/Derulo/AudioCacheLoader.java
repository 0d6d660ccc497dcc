/*
 * Restores a saved audio cache map from an app-private file on the worker thread and registers it
 * with AudioCacheService under the file's name. It reports LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR as the suffix of a local broadcast action.
 */
package com.tordelix.Jason.Derulo;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it with
 * AudioCacheService under that name.
 */
public class AudioCacheLoader extends CancellableIntentService {

    private static final String EXTRA_FILENAME = "com.tordelix.Jason.Derulo.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.tordelix.Jason.Derulo.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.tordelix.Jason.Derulo.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Builds a map at the default size with no delete listener. The stream is closed even when
     * parsing throws.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String event;
        try {
            AudioCacheMap map = read(this, fileName);
            // A load that finishes after the service was destroyed is not registered.
            if (destroyed) {
                event = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                event = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it.
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        // The merge-and-delete flag is copied from the request to the reply unchanged.
        broadcast(new Intent(BROADCAST + event).putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
