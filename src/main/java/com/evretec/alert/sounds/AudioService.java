package com.evretec.alert.sounds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one sound at a time with a MediaPlayer: a track of the current playlist or a Uri. The
 * subclass names its actions and fills the hooks that are called as playback changes.
 */
@SuppressWarnings("deprecation")
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { Focused, NoFocus }

    /**
     * The Binder that onBind returns: it hands the service to a client in this process.
     */
    public static class LocalBinder<T> extends Binder {
        private final T service;

        public LocalBinder(T service) {
            this.service = service;
        }

        public T getService() {
            return service;
        }
    }

    /**
     * Wraps the MediaPlayer of the current sound.
     */
    static final class PlaybackHandler {
        enum Action { SEEK_TO }

        final MediaPlayer player = new MediaPlayer();
        boolean prepared;

        /** A player can seek only once it is prepared. */
        boolean supports(Action action) {
            return prepared;
        }

        void seekTo(int msec) {
            player.seekTo(msec);
        }
    }

    /**
     * Asks AudioManager for focus; a loss pauses the sound, and the next gain resumes what a loss
     * paused, or what waited for a delayed grant, unless the user paused it since.
     */
    final class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        boolean resumeOnGain;

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getFocusMode()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeOnGain) {
                    resumeOnGain = false;
                    playIfPaused(null);
                }
            } else if (focusChange < 0) {
                // Every loss is negative. A transient one keeps the request, so that its gain comes
                // back here; a permanent one ends it, and the next play asks again.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    focusState = FocusState.NoFocus;
                }
                if (playbackState == PlaybackState.Playing) {
                    resumeOnGain = true;
                    pause(false);
                }
            }
        }
    }

    static final String EXTRA_TRACK = "com.evretec.alert.sounds.extra.TRACK";
    static final String EXTRA_TITLE = "com.evretec.alert.sounds.extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist that the playlist manager last loaded or expanded. */
    static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    PlaybackHandler playbackHandler;
    FocusHelper focusHelper;
    private NotificationManager notificationManager;
    private Uri source;
    private String title = "";
    private int trackIndex;

    protected abstract void onCompletion();

    protected abstract void onStopped();

    protected abstract void onPaused();

    protected abstract void onReleased();

    protected abstract void onTimeUpdate(String command, long time);

    protected abstract void onSourceChanged(String command);

    /** The AudioAttributes usage of the sounds, such as AudioAttributes.USAGE_MEDIA. */
    abstract int getSourceType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    /** The focus duration hint asked for below API 26, such as AUDIOFOCUS_GAIN_TRANSIENT. */
    abstract int getFocusMode();

    abstract AudioFocusRequest buildFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        focusHelper = new FocusHelper();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getSourceType()).build();
    }

    String getTitle() {
        return title;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (state == PlaybackState.Paused) {
            onPaused();
        } else if (state == PlaybackState.Stopped) {
            onStopped();
        }
        if (state != PlaybackState.Playing) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    void updateNotification(String text) {
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
    }

    /**
     * Starts the prepared player once focus is held; without focus the sound waits, paused, for the
     * gain of a delayed grant.
     */
    void startPlayback() {
        requestAudioFocus();
        if (focusState == FocusState.Focused) {
            playbackHandler.player.start();
        } else {
            focusHelper.resumeOnGain = true;
            setPlaybackState(PlaybackState.Paused);
        }
    }

    /**
     * Plays the intent's data Uri, or else the playlist's track at EXTRA_TRACK (the current one by
     * default); the same sound, not stopped, is resumed or left playing.
     */
    void play(Intent intent) {
        Uri uri = intent.getData();
        String name = intent.getStringExtra(EXTRA_TITLE);
        if (uri == null) {
            Playlist list = playlist;
            int index = intent.getIntExtra(EXTRA_TRACK, trackIndex);
            if (list == null || index < 0 || index >= list.tracks.size()) {
                return;
            }
            trackIndex = index;
            uri = Uri.parse(list.tracks.get(index).file);
            if (name == null) {
                name = list.tracks.get(index).title;
            }
        }
        if (uri.equals(source) && playbackState != PlaybackState.Stopped) {
            playIfPaused(intent);
            return;
        }
        setSource(uri, name, getPlayAction());
    }

    void playUrl(Intent intent) {
        if (intent.getData() != null) {
            setSource(intent.getData(), intent.getStringExtra(EXTRA_TITLE), intent.getAction());
        }
    }

    /**
     * Plays the next track of the playlist, the first after the last.
     */
    void skip() {
        Playlist list = playlist;
        if (list != null && list.tracks.size() > 0) {
            trackIndex = (trackIndex + 1) % list.tracks.size();
            Playlist.Track track = list.tracks.get(trackIndex);
            setSource(Uri.parse(track.file), track.title, getSkipAction());
        }
    }

    void rewind() {
        if (playbackHandler != null && playbackHandler.supports(PlaybackHandler.Action.SEEK_TO)) {
            playbackHandler.seekTo(0);
            onTimeUpdate(getRewindAction(), 0);
        }
    }

    /**
     * Pauses a playing sound, abandonFocus giving the focus back too, or one still preparing, which
     * then waits, paused, once prepared. After the user's pause (abandonFocus) no gain resumes it.
     */
    void pause(boolean abandonFocus) {
        if (abandonFocus) {
            focusHelper.resumeOnGain = false;
        }
        if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Playing) {
            playbackHandler.player.pause();
            setPlaybackState(PlaybackState.Paused);
            onTimeUpdate(getPauseAction(), playbackHandler.player.getCurrentPosition());
            if (abandonFocus) {
                abandonAudioFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            if (playbackHandler.prepared) {
                onPrepared(playbackHandler.player);
            } else {
                // Paused while preparing: the prepared listener starts it.
                setPlaybackState(PlaybackState.Preparing);
            }
        }
    }

    void stop() {
        release();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        abandonAudioFocus();
    }

    private void release() {
        if (playbackHandler != null) {
            playbackHandler.player.release();
            playbackHandler = null;
            onReleased();
        }
    }

    /**
     * Releases the current player and prepares a new one for uri; onPrepared starts it.
     */
    private void setSource(Uri uri, String name, String command) {
        release();
        source = uri;
        title = name != null ? name : String.valueOf(uri.getLastPathSegment());
        final PlaybackHandler handler = new PlaybackHandler();
        playbackHandler = handler;
        handler.player.setAudioAttributes(getAudioAttributes());
        handler.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                handler.prepared = true;
                // A sound paused while preparing waits for PLAY_IF_PAUSED.
                if (playbackState == PlaybackState.Preparing) {
                    AudioService.this.onPrepared(mp);
                }
            }
        });
        handler.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setPlaybackState(PlaybackState.Stopped);
                abandonAudioFocus();
                AudioService.this.onCompletion();
            }
        });
        try {
            handler.player.setDataSource(this, uri);
            setPlaybackState(PlaybackState.Preparing);
            onSourceChanged(command);
            handler.player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }
}
