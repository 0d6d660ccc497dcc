package com.tordelix.Jason.Derulo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The audio cache's workers: each handles one intent at a time, knows whether it was destroyed
 * while it worked, and answers with local broadcasts.
 */
abstract class CancellableIntentService extends IntentService {

    // Set on the main thread, read on the worker thread.
    volatile boolean destroyed;

    CancellableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * A worker started with startForegroundService shows a notification on the cache's channel
     * while it works.
     */
    void goForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
