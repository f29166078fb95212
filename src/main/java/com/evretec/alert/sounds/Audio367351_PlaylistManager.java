/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeping one static
 * current playlist and recording progress as a status name in private SharedPreferences so other
 * components can poll it through readStatus, isLoading, isExpanding and isBusy. onHandleIntent
 * dispatches on the LOAD, EXPAND, SAVE and CANCEL action suffixes. LOAD reads a Playlist.Storage
 * into currentPlaylist, EXPAND builds a new playlist from currentPlaylist plus string-array
 * resources named in the intent, and SAVE writes currentPlaylist to a file. EXPAND and SAVE use
 * whatever playlist an earlier LOAD or expand left. Results leave as local broadcasts, and CANCEL
 * is acted on in onStartCommand so it can reach work already running.
 */
package com.evretec.alert.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio367351_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives onDestroy for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.Storage playlistStorage;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Mirrors the last status written to preferences; it supplies the STATUS extra of broadcasts
     * and lets onDestroy tell whether a save is under way.
     */
    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    public Audio367351_PlaylistManager() {
        super("Audio367351_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.evretec.alert.sounds.Audio367351.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * The max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAgeMillis > 0; without the extra onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio367351_PlaylistManager.class);
        intent.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading here, while isBusy counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        ManagerStatus status = readStatus(contextWrapper);
        return (status == ManagerStatus.LOADING) || status == ManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == ManagerStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        ManagerStatus status = readStatus(contextWrapper);
        return (status == ManagerStatus.SAVING) || status == ManagerStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a ManagerStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static ManagerStatus readStatus(ContextWrapper c) {
        ManagerStatus status = ManagerStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.evretec.alert.sounds.Audio367351.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = ManagerStatus.valueOf(prefs.getString("STATUS", ManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(ManagerStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, ManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.evretec.alert.sounds.Audio367351.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the worker thread waits until the status is
                // persisted before going on.
                editor.commit();
            }
        }
    }

    /**
     * Returns null on every failure; every failure except cancellation also leaves a status
     * explaining it, and cancellation is left for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        playlistStorage = new Playlist.Storage();

        ManagerStatus statusIfError = ManagerStatus.UNKNOWN;
        try {
            // Taken before the read so the time spent reading does not count toward the file's
            // age.
            final long now = System.currentTimeMillis();
            playlistStorage.read(this, filename);
            // A cancelled read returns without setting a status. onHandleIntent then checks for
            // cancellation. A failed read reports ERROR_LOADING.
            if (playlistStorage.isCancelled()) {
                return null;
            }
            if (playlistStorage.state == Playlist.Storage.State.FAILED) {
                setStatus(ManagerStatus.ERROR_LOADING);
                return null;
            }

            // Example: with maxAgeMillis 86,400,000 (24 h) and a timestamp 90,000,000 ms old, age
            // exceeds the limit and the result is STALE; a timestamp in the future gives a
            // negative age and is STALE too.
            long age = now - playlistStorage.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(ManagerStatus.STALE);
                return null;
            }

            Playlist p = new Playlist(playlistStorage, this);
            setStatus(ManagerStatus.FRESH);
            // AudioService hears of the new playlist before onHandleIntent checks for cancellation
            // and publishes it.
            AudioService.onPlaylistLoaded(p);
            return p;
        } catch (FileNotFoundException fnf) {
            statusIfError = ManagerStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            statusIfError = ManagerStatus.ERROR_LOADING;
        }
        setStatus(statusIfError);
        return null;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(final Playlist out, final String filename) {

        boolean success = false;
        if (out != null && filename != null && !"".equals(filename)) {
            setStatus(ManagerStatus.SAVING);
            // The storage is replaced with a snapshot of the playlist; while status is SAVING,
            // onDestroy leaves this storage's state alone.
            playlistStorage = new Playlist.Storage(out);
            try {
                playlistStorage.write(this, filename);
                setStatus(ManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!success) {
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before super queues the intent, so a CANCEL can
        // flag storage or the expander while onHandleIntent is still busy with earlier work.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.Storage.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id asks the system to stop the service whatever later
                // starts are queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy () {
        // Only pending or running work is marked cancelled, so finished or failed storage keeps
        // its state, and a save in progress is not flagged.
        if (status != ManagerStatus.SAVING && playlistStorage != null) {
            if (playlistStorage.state == Playlist.Storage.State.PENDING || playlistStorage.state == Playlist.Storage.State.RUNNING) {
                playlistStorage.state = Playlist.Storage.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set first so isLoading reports true as soon as the intent starts being handled.
                setStatus(ManagerStatus.LOADING);
                final String filename = intent.getStringExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.evretec.alert.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(ManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading whatever the result, so a cancel that lands after a
                // successful read still ends in CANCELLED_LOADING, and currentPlaylist is not
                // replaced. The expander test refers to an expander left by an earlier EXPAND on
                // this instance.
                if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(ManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the reason, such as STALE, NOT_FOUND or ERROR_LOADING, as
                    // set by loadPlaylist.
                    broadcastIntent.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    // Broadcast and forget in case a listener is up.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver that calls getCurrentPlaylist already
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }
            if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(ManagerStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Missing extras give 0, so all four ids are needed for the getStringArray calls
                // below.
                final int filesResId = intent.getIntExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.evretec.alert.sounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.evretec.alert.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.evretec.alert.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename = intent.getStringExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename passes this test, and the save that follows then ends in
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.evretec.alert.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The expander starts from the current playlist's id, name and metadata
                        // and appends tracks built from the four arrays taken in parallel before
                        // build() produces the new playlist.
                        playlistExpander = new Playlist.Expander(playlistId, playlist.name);
                        final String[] filesFromResources = r.getStringArray(filesResId);
                        final String[] titlesFromResources = r.getStringArray(titlesResId);
                        final String[] descriptionsFromResources = r.getStringArray(descriptionsResId);
                        final String[] trackTypesFromResources = r.getStringArray(trackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.language = playlist.language;
                        playlistExpander.category = playlist.category;
                        playlistExpander.version = playlist.version;
                        expandedPlaylist = playlistExpander.addTracks(filesFromResources, titlesFromResources, descriptionsFromResources, trackTypesFromResources).build();
                    }
                }
                // Catches a CANCEL that arrived while addTracks or build was running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(ManagerStatus.CANCELLED_EXPANDING);
                    broadcastError (null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(ManagerStatus.EXPANDED);
                    // As with loading, AudioService is told before currentPlaylist is replaced and
                    // the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast and forget in case a listener is up.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving comes after the EXPANDED broadcast, so listeners see
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(ManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Set before savePlaylist so isBusy is true at once; a null currentPlaylist, when
                // nothing has been loaded, ends in ERROR_SAVING.
                setStatus(ManagerStatus.SAVING);
                final String filename = intent.getStringExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // The cancel took effect in onStartCommand; the queued copy that reaches here has
            // nothing left to do.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                return;
            }
        }
    }

    /**
     * Sent only after a write that raised no IOException, carrying just the filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The STATUS extra always comes from the status field, so each caller sets the status first;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.evretec.alert.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
