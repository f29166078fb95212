/*
 * Plays soundboard sounds on top of AudioService: intents reach onStartCommand, which maps each
 * action string to a base playback call. A PLAY that arrives while a sound is playing first seeks
 * it back to zero. Audio focus is requested and abandoned through focusHelper, and focusState
 * records whether focus is held. A receiver lives from onCreate to onDestroy and turns a headphone
 * unplug into a PAUSE command.
 */
package com.evretec.alert.sounds;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * A service that plays soundboard sounds in the background.
 * <p>
 * Calling {@link android.content.Context#startService(android.content.Intent)}
 * allows the service to stay running until {@link android.content.Context#stopService(android.content.Intent)}
 * is explicitly called.
 *
 */
@SuppressWarnings({"ConstantConditions", "deprecation"})
public class SoundboardService extends AudioService {
    protected AudioFocusRequest focusRequest = null;

    /** This receiver listens for when headphones become 'noisy' (when they are unplugged) */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent("com.evretec.alert.sounds.soundboard.action.PAUSE", null, context, AudioService.class);
                i.putExtra("com.evretec.alert.sounds.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The command goes straight to onStartCommand on this instance rather than through
                // startService, so the component class in the intent plays no part; only its
                // action and extra reach the handler.
                SoundboardService.this.onStartCommand(i, 0, 0);
            }
        }
    };

    // These playback callbacks do nothing here, and being final, no subclass can give them
    // behaviour.
    @Override
    protected final void onCompletion() {

    }

    @Override
    protected final void onStopped() {

    }

    @Override
    protected final void onPaused() {

    }

    @Override
    protected final void onReleased() {

    }

    @Override
    protected final void onTimeUpdate(String command, long time) {

    }

    @Override
    protected final void onSourceChanged(String command) {

    }

    @Override
    final int getSourceType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    // These strings must match the literals in onStartCommand; URL, PAUSE_IF_PLAYING and
    // PLAY_IF_PAUSED are dispatched there but have no getter.
    @Override
    public final String getPlayAction() {
        return "com.evretec.alert.sounds.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.evretec.alert.sounds.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.evretec.alert.sounds.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.evretec.alert.sounds.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.evretec.alert.sounds.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent) {
        // If a sound is already playing, rewind it to the beginning before playing again
        if (playbackState == PlaybackState.Playing) {
            // With no handler, or one that cannot seek, super.play runs without a rewind.
            if (playbackHandler != null) {
                if (playbackHandler.supports(PlaybackHandler.Action.SEEK_TO)) {
                    playbackHandler.seekTo(0); // Rewind to beginning
                }
            }
        }
        // When the rewind ran, super.play starts from position 0.
        super.play(intent);
    }

    @Override
    final int getFocusMode() {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    /**
     * Build an AudioFocusRequest instance
     * @return AudioFocusRequest to use for the build
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    final AudioFocusRequest buildFocusRequest() {
        // The request is built once and cached, so requestAudioFocus and abandonAudioFocus pass
        // the same object. It accepts delayed focus gain and asks to pause rather than duck.
        if (focusRequest == null) {
            focusRequest =
                new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();

        }
        return focusRequest;
    }

    /**
     * Request audio focus and mark it as held if granted
     */
    @Override
    final void requestAudioFocus() {
        // Request audio focus for playback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState becomes Focused only when the helper reports success. A denied request
            // leaves NoFocus, so the next call asks again, and a call while already Focused makes
            // no request. Before Android O the music stream is requested instead.
            if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(
                    buildFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            // Use the music stream
            focusState = FocusState.Focused;
        }
    }

    /**
     * Abandons audio focus and marks it as released if that succeeded
     */
    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(
                    buildFocusRequest())) {
                // If abandoning fails, focusState stays Focused and a later call will try again.
                focusState = FocusState.NoFocus;
            }
        } else if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus()) {
            focusState = FocusState.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Register the receiver that listens for unplugged headphones; failures are ignored
        try {
            // Registering on the application context ties the receiver to the service's onCreate
            // and onDestroy. A failed registration leaves headphone unplugs unhandled.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister the receiver that listens for unplugged headphones; failures are ignored
        try {
            // If registration failed in onCreate, unregisterReceiver throws
            // IllegalArgumentException; the catch swallows it.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing and the notification reads the title followed by the
        // localized playing label in parentheses before startPlayback runs.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing, but START_NOT_STICKY is still returned.
        if (intent != null) {
            // If there is an action, handle it
            final String action = intent.getAction();
            // PAUSE calls pause(true), and the unplug receiver sends this same action.
            if ("com.evretec.alert.sounds.soundboard.action.PLAY".equals(action)) play(intent);
            else if ("com.evretec.alert.sounds.soundboard.action.PAUSE".equals(action)) pause(true);
            else if ("com.evretec.alert.sounds.soundboard.action.SKIP".equals(action)) skip();
            else if ("com.evretec.alert.sounds.soundboard.action.STOP".equals(action)) stop();
            else if ("com.evretec.alert.sounds.soundboard.action.REWIND".equals(action)) rewind();
            else if ("com.evretec.alert.sounds.soundboard.action.URL".equals(action)) playUrl(intent);
            else if ("com.evretec.alert.sounds.soundboard.action.PAUSE_IF_PLAYING".equals(action)) pauseIfPlaying();
            else if ("com.evretec.alert.sounds.soundboard.action.PLAY_IF_PAUSED".equals(action)) playIfPaused(intent);
        }

        // Return START_NOT_STICKY
        return START_NOT_STICKY;
    }
}
