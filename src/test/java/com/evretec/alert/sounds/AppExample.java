package com.evretec.alert.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android would, with Robolectric as the host, and prints what its services do.
 * Not a test: it asserts nothing, and surefire's default run skips it. Run it with
 * mvn -B -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host.Broadcasts broadcasts = new Host.Broadcasts(app,
            Audio367351_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            Audio367351_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            Audio367351_PlaylistManager.getActionPrefix() + "broadcast.ERROR");

    private void print(String what) {
        System.out.println(what);
        for (Intent intent : broadcasts.received) {
            StringBuilder extras = new StringBuilder();
            for (String key : intent.getExtras().keySet()) {
                extras.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
            }
            System.out.println("  broadcast " + intent.getAction() + extras);
        }
        broadcasts.received.clear();
    }

    @Test
    public void run() {
        AudioCacheService cache = Host.start(Robolectric.buildService(AudioCacheService.class).create(),
                new Intent("com.evretec.alert.sounds.AudioCache.action.START", null, app, AudioCacheService.class));
        print("AudioCacheService started; cache folder " + cache.getCacheDirectory());

        Host.start(Robolectric.buildService(Audio367351_PlaylistManager.class).create(),
                Audio367351_PlaylistManager.createLoadIntent(app, "soundboard.json"));
        print("Playlist manager LOAD soundboard.json: status " + Audio367351_PlaylistManager.readStatus(app));

        // The device's decoder is the host's part: ShadowMediaPlayer stands in for it.
        Uri tone = Uri.parse("android.resource://com.evretec.alert.sounds/raw/alert_tone");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(250, 0));
        SoundboardService player = Host.start(Robolectric.buildService(SoundboardService.class).create(),
                new Intent("com.evretec.alert.sounds.soundboard.action.PLAY", tone, app, SoundboardService.class)
                        .putExtra(AudioService.EXTRA_TITLE, "Tone"));
        print("SoundboardService PLAY " + tone + ": " + player.playbackState);
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
        }
    }
}
