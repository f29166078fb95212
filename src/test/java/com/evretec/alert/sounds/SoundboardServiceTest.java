/*
 * Exercises the soundboard audio service: playing, pausing and resuming, rewinding, skipping,
 * stopping, audio focus, pausing on noisy output, and binding. setUp registers 1000 ms media info
 * for each of the three raw tracks so the shadow media player can load them, hands a playlist
 * built from the soundboard resource arrays to AudioService, and then creates the service. send()
 * sets the action, starts the command and idles the main looper, so preparation and start have run
 * before the assertions. Calling onStartCommand directly skips that idle and leaves the service
 * mid-preparation. Assertions read playbackState, focusState, the player held by playbackHandler,
 * and the notification title.
 */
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
    /**
     * Raw resource names in the order of the soundboard arrays, so index 0 is Tone, 1 is Beep and
     * 2 is Chime, matching the notification titles asserted below.
     */
    private static final String[] TRACKS = {"alert_tone", "alert_beep", "alert_chime"};

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        for (String track : TRACKS) {
            // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay;
            // the shadow player needs such info for every source it loads.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(track)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Playlist.Expander expander = new Playlist.Expander("board", "Board");
        // PLAY's EXTRA_TRACK is an index into this playlist.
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
        // Reads the title of the first posted notification, which is the track title plus its
        // state, for example "Tone (Playing)".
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
        // Switching tracks releases the old player, which the shadow reports as END, and plays on
        // a new one.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals("Beep (Playing)", notificationTitle());
    }

    @Test
    public void controlsPlayback() {
        send("PAUSE_IF_PLAYING", new Intent());
        // Pausing when nothing plays changes nothing and leaves the state Stopped.
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);

        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 0));
        send("PAUSE", new Intent());
        ShadowMediaPlayer player = shadowOf(service.playbackHandler.player);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED", new Intent());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // After a seek to 500 ms, REWIND returns to 0; PLAY of the current track also restarts it
        // from 0 on the same player.
        service.playbackHandler.player.seekTo(500);
        send("REWIND", new Intent());
        assertEquals(0, player.getCurrentPositionRaw());
        service.playbackHandler.player.seekTo(500);
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 0));
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // SKIP moves from track 0 on to track 1, Beep.
        send("SKIP", new Intent());
        assertEquals(uri("alert_beep"), shadowOf(service.playbackHandler.player).getSourceUri());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        // URL plays the intent's data URI directly, not a playlist index.
        send("URL", new Intent().setData(uri("alert_chime")));
        assertEquals(uri("alert_chime"), shadowOf(service.playbackHandler.player).getSourceUri());
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);

        ShadowMediaPlayer last = shadowOf(service.playbackHandler.player);
        send("STOP", new Intent());
        assertEquals(ShadowMediaPlayer.State.END, last.getState());
        // STOP releases the player, drops the handler, gives up focus and removes the
        // notification.
        assertNull(service.playbackHandler);
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void pausesWhenHeadphonesAreUnplugged() {
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 2));
        // ACTION_AUDIO_BECOMING_NOISY is the system broadcast sent when audio output is about to
        // change, for example when headphones are unplugged, and the service answers it by
        // pausing.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(service.playbackHandler.player).getState());
    }

    @Test
    public void focusAndPauseFollowWhatHappened() {
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 0));
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Takes the focus listener from the last focus request so the test can feed focus changes
        // to the service directly.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.playbackHandler.player).getState());

        // The user's PAUSE after a loss wins: the gain starts nothing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send("PAUSE", new Intent());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);

        // A delayed grant: the sound waits, and its gain starts it.
        send("STOP", new Intent());
        // With a delayed grant the track prepares but waits in Paused until the listener receives
        // AUDIOFOCUS_GAIN.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 1));
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.playbackHandler.player).getState());

        // A PAUSE while preparing holds once prepared; PLAY_IF_PAUSED then starts the sound.
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK, 2), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.playbackState);
        send("PAUSE", new Intent());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.playbackHandler.player).getState());
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED", new Intent());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.playbackHandler.player).getState());
        // PLAY_IF_PAUSED before it is prepared starts it once prepared.
        service.onStartCommand(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK, 0), 0, 1);
        service.onStartCommand(new Intent(ACTION + "PAUSE"), 0, 1);
        send("PLAY_IF_PAUSED", new Intent());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.playbackHandler.player).getState());

        // A permanent loss ends the focus: the next play asks again, and a refusal keeps it paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY_IF_PAUSED", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void refusedFocusLeavesTheSoundWaiting() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // A refused request still prepares the player but leaves the sound waiting: NoFocus,
        // Paused, and a player in PREPARED.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 0));
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertEquals(AudioService.PlaybackState.Paused, service.playbackState);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.playbackHandler.player).getState());
    }

    @Test
    public void completionStopsAndGivesFocusBack() {
        send("PLAY", new Intent().putExtra(AudioService.EXTRA_TRACK, 0));
        // Idling 1500 ms runs past the 1000 ms track, so completion fires, playback stops and
        // focus is given up.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertEquals(AudioService.PlaybackState.Stopped, service.playbackState);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void bindingReturnsTheRunningService() {
        // onBind returns a LocalBinder whose getService is this same service instance.
        AudioService.LocalBinder<?> binder = (AudioService.LocalBinder<?>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }
}
