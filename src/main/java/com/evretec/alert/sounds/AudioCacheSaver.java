package com.evretec.alert.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file of the app's files and broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it runs in the foreground while it writes, with
        // a notification id of its own class (the saver's and the updater's differ).
        startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
        broadcast(intent, save(filename, AudioCacheService.getCache(filename)));
    }

    /**
     * Returns the outcome to broadcast: SAVED, CANCELLED or ERROR.
     */
    final String save(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null) {
            return "ERROR";
        }
        if (cancelled) {
            return "CANCELLED";
        }
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            return "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    /**
     * The action starts with this class's name: AudioCacheSaver.broadcast.* here,
     * AudioCacheUpdater.broadcast.* for the updater.
     */
    final void broadcast(Intent intent, String result) {
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
