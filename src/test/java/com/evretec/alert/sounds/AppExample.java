/*
 * Drives the app through a first run under Robolectric and prints each step. The cache service
 * starts, a load of soundboard.json finds nothing saved, and an empty playlist is expanded from
 * the shipped resource arrays and saved. The soundboard service then plays track 0 and skips, and
 * the saved file is loaded again. Each Host.start waits for the service's worker and idles the
 * main looper, so the broadcasts gathered by then belong to that step; print shows them and then
 * clears them.
 */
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
import org.robolectric.android.controller.ServiceController;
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
    private static final String PREFIX = Audio367351_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.evretec.alert.sounds.PlaylistManager.extra.";
    /**
     * Registered when the object is built, so the manager's result broadcasts are caught from the
     * first step on.
     */
    private final Host.Broadcasts broadcasts = new Host.Broadcasts(app, PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");

    private void print(String what) {
        System.out.println(what);
        for (Intent intent : broadcasts.received) {
            StringBuilder extras = new StringBuilder();
            for (String key : intent.getExtras().keySet()) {
                // Keeps only the part of each extra key after its last dot, so EXTRA + "FILENAME"
                // prints as FILENAME.
                extras.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
            }
            System.out.println("  broadcast " + intent.getAction() + extras);
        }
        // Cleared so that the next print shows only the broadcasts from its own step.
        broadcasts.received.clear();
    }

    private void printNotifications() {
        // Lists the notifications currently posted, by their title.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
        }
    }

    /** A first run: no playlist is saved yet, so the app gives the manager an empty one to expand. */
    @Test
    public void run() {
        // Host.start returns the service instance, which supplies the cache folder to print.
        AudioCacheService cache = Host.start(Robolectric.buildService(AudioCacheService.class).create(),
                new Intent("com.evretec.alert.sounds.AudioCache.action.START", null, app, AudioCacheService.class));
        print("AudioCacheService started; cache folder " + cache.getCacheDirectory());

        ServiceController<Audio367351_PlaylistManager> manager = Robolectric.buildService(Audio367351_PlaylistManager.class).create();
        Host.start(manager, Audio367351_PlaylistManager.createLoadIntent(app, "soundboard.json"));
        // The status is read back with readStatus after the worker is done, not taken from a
        // broadcast.
        print("Playlist manager LOAD soundboard.json: status " + Audio367351_PlaylistManager.readStatus(app));

        // An Expander with no tracks added builds an empty playlist with id soundboard and name
        // Soundboard; its description, language, category and version are null.
        Audio367351_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("soundboard", "Soundboard").build());
        // The four resource ids name parallel arrays with one entry per track, and FILENAME gives
        // the file to save to.
        Host.start(manager, new Intent(PREFIX + "action.EXPAND", null, app, Audio367351_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "soundboard.json"));
        print("setCurrentPlaylist(empty playlist), EXPAND with the shipped sounds, saved as soundboard.json: "
                + Audio367351_PlaylistManager.getCurrentPlaylist().tracks.size() + " tracks");

        // The device's decoder is the host's part: ShadowMediaPlayer stands in for it.
        for (String file : app.getResources().getStringArray(R.array.soundboard_files)) {
            // ShadowMediaPlayer needs media info registered for a data source before a player can
            // use it. Here each shipped file gets a 250 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file)), new ShadowMediaPlayer.MediaInfo(250, 0));
        }
        ServiceController<SoundboardService> player = Robolectric.buildService(SoundboardService.class).create();
        Host.start(player, new Intent("com.evretec.alert.sounds.soundboard.action.PLAY", null, app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_TRACK, 0));
        // playbackState is read directly from the service instance once the start has been
        // processed.
        print("SoundboardService PLAY track 0: " + player.get().playbackState);
        printNotifications();
        Host.start(player, new Intent("com.evretec.alert.sounds.soundboard.action.SKIP", null, app, SoundboardService.class));
        print("SoundboardService SKIP: " + player.get().playbackState);
        printNotifications();

        // The same load as before, now that the EXPAND step has written soundboard.json.
        Host.start(manager, Audio367351_PlaylistManager.createLoadIntent(app, "soundboard.json"));
        print("Playlist manager LOAD soundboard.json: status " + Audio367351_PlaylistManager.readStatus(app));
    }
}
