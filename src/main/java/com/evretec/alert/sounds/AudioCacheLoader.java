package com.evretec.alert.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the cache map file named by FILENAME from the app's files, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try (InputStream in = openFileInput(filename)) {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.read(in);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.evretec.alert.sounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.evretec.alert.sounds.extra.FILENAME", filename);
        broadcast.putExtra("com.evretec.alert.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.alert.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
