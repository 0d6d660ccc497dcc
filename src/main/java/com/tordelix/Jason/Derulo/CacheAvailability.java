package com.tordelix.Jason.Derulo;

import android.os.Environment;

final class CacheAvailability {

    private CacheAvailability() {
    }

    /**
     * The cache lives on external storage, so it is available only while that is mounted.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
