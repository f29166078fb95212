package com.evretec.alert.sounds;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * On SET_DOWNLOADED, marks KEY downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME (the
 * registered one, else the one in its file) and saves that file; broadcasts
 * AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.evretec.alert.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.alert.sounds.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null && filename != null && filename.length() > 0) {
            map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                map.read(in);
            } catch (FileNotFoundException e) {
                // No file yet: the map starts empty.
            } catch (Exception e) {
                e.printStackTrace();
                broadcast(intent, "ERROR");
                return;
            }
        }
        if (map != null && key != null) {
            map.setFileName(key, intent.getStringExtra("com.evretec.alert.sounds.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
        }
        broadcast(intent, save(filename, map));
    }
}
