package com.evretec.alert.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.evretec.alert.sounds.soundboard.action.";
    private static final String[] TRACKS = {"alert_tone", "alert_beep", "alert_chime"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String track : TRACKS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(track)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Playlist.Expander expander = new Playlist.Expander("board", "Board");
        AudioService.onPlaylistExpanded(expander.addTracks(app.getResources().getStringArray(R.array.soundboard_files),
                app.getResources().getStringArray(R.array.soundboard_titles),
                app.getResources().getStringArray(R.array.soundboard_descriptions),
                app.getResources().getStringArray(R.array.soundboard_track_types)).build());
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    private static Uri uri(String name) {
        return Uri.parse("android.resource://com.evretec.alert.sounds/raw/" + name);
    }

    private void send(String action, Intent intent) {
        intent.setAction(ACTION + action);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications().get(0).extras.getString("android.title");
    }

    @Test
    public void playsTwoTracksOneAfterTheOther() {
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 0));
        ShadowMediaPlayer first = shadowOf(service.playbackHandler.player);
        assertEquals(uri("alert_tone"), first.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertEquals("Tone (Playing)", notificationTitle());

        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 1));
        ShadowMediaPlayer second = shadowOf(service.playbackHandler.player);
        assertEquals(uri("alert_beep"), second.getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, second.getState());
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals("Beep (Playing)", notificationTitle());
    }
}
