/*
 * Drives the playlist manager service through its LOAD, SAVE, EXPAND and CANCEL actions and checks
 * what it broadcasts, the STATUS extra it attaches and the status it stores in shared preferences.
 * setUp creates the service, builds a recorder for the five broadcast actions and installs an
 * empty "alerts" playlist as the static current one, so every test starts from the same state.
 * Each run() hands one intent to the service, and later assertions read the recorded broadcasts in
 * the order they arrived. The tests also cover the failure statuses for stale, missing, damaged
 * and unnamed files, and how the busy checks follow the stored status string.
 */
package com.evretec.alert.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts are named from this prefix plus "action." or "broadcast.", while
     * extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = Audio367351_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.evretec.alert.sounds.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audio367351_PlaylistManager> controller;
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() {
        controller = Robolectric.buildService(Audio367351_PlaylistManager.class).create();
        broadcasts = new Host.Broadcasts(app, PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // The current playlist is static, so it is reset here; a playlist left by an earlier test
        // would change what EXPAND and SAVE do.
        Audio367351_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("alerts", "Alerts").build());
    }

    @After
    public void tearDown() {
        // Without this, receivers from earlier tests would stay registered with the local
        // broadcast manager and record this test's broadcasts too.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, app, Audio367351_PlaylistManager.class);
    }

    private Intent expandIntent() {
        // EXPAND takes four resource arrays that line up by index: files, titles, descriptions and
        // track types; the shipped arrays give the Tone, Beep and Chime tracks.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.soundboard_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.soundboard_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types);
    }

    private void run(Intent intent) {
        Host.start(controller, intent);
    }

    private String lastStatus() {
        // Reads the STATUS extra of the most recent broadcast, which on failure names the reason,
        // for example ERROR_SAVING.
        return broadcasts.last().getStringExtra(EXTRA + "STATUS");
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<String>();
        for (Playlist.Track track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void loadsASavedPlaylist() {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "alerts.json"));
        // Clearing the current playlist shows that the id checked afterwards comes from the file
        // and not from memory.
        Audio367351_PlaylistManager.setCurrentPlaylist(null);
        run(Audio367351_PlaylistManager.createLoadIntent(app, "alerts.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals("alerts", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("alerts", Audio367351_PlaylistManager.getCurrentPlaylist().id);
        // After a successful load the stored status is FRESH and isLoading reports false.
        assertEquals(ManagerStatus.FRESH, Audio367351_PlaylistManager.readStatus(app));
        assertFalse(Audio367351_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandsWithTheShippedTracksAndSavesThem() {
        // With SAVE_AFTER_EXPANDING the expansion is followed by a save to board.json, so two
        // broadcasts arrive, in that order.
        run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "board.json"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        Playlist expanded = Audio367351_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Tone", "Beep", "Chime"), titles(expanded));
        assertEquals("alerts", expanded.id);
        // The expanded playlist is handed to AudioService as the very same object.
        assertSame(expanded, AudioService.playlist);

        Audio367351_PlaylistManager.setCurrentPlaylist(null);
        run(Audio367351_PlaylistManager.createLoadIntent(app, "board.json"));
        Playlist loaded = Audio367351_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Tone", "Beep", "Chime"), titles(loaded));
        // After reloading, the second track keeps its android.resource address and the third its
        // description, so the save and load keep these fields.
        assertEquals("android.resource://com.evretec.alert.sounds/raw/alert_beep", loaded.tracks.get(1).file);
        assertEquals("A fading chime", loaded.tracks.get(2).description);
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        Audio367351_PlaylistManager.setCurrentPlaylist(null);
        run(expandIntent());
        // With no current playlist, EXPAND sends only ERROR, with the status ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void saveWithoutAFilenameIsAnError() {
        run(intent("SAVE"));
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
        assertEquals("ERROR_SAVING", lastStatus());
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "alerts.json"));
        // After CANCEL, the following LOAD and EXPAND both fail, each with its own CANCELLED_
        // status.
        run(intent("CANCEL"));
        run(Audio367351_PlaylistManager.createLoadIntent(app, "alerts.json"));
        assertEquals("ERROR", broadcasts.actions().get(1));
        assertEquals("CANCELLED_LOADING", lastStatus());

        run(expandIntent());
        // The first broadcast is the earlier SAVE; the cancelled load and the cancelled expansion
        // add one ERROR each.
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts.actions());
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        assertEquals(ManagerStatus.CANCELLED_EXPANDING, Audio367351_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelledExpanderAddsNoTracks() {
        Playlist.Expander expander = new Playlist.Expander("alerts", "Alerts");
        expander.cancel();
        // A cancelled expander ignores addTracks, and build returns null.
        assertNull(expander.addTracks(new String[] {"f"}, new String[] {"t"}, new String[] {"d"}, new String[] {"k"}).build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void loadFailuresCarryTheirStatus() throws Exception {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "alerts.json"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age passed next, so the
        // load reports STALE.
        Thread.sleep(5);
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "alerts.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.actions().get(1));
        assertEquals("STALE", lastStatus());

        run(Audio367351_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.actions().get(2));
        assertEquals("NOT_FOUND", lastStatus());

        // Truncated JSON that cannot be parsed gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("damaged.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        run(Audio367351_PlaylistManager.createLoadIntent(app, "damaged.json"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.actions().get(3));
        assertEquals("ERROR_LOADING", lastStatus());

        // An empty filename is answered with ERROR rather than PLAYLIST_NOT_LOADED, though the
        // status is also ERROR_LOADING.
        run(Audio367351_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR", broadcasts.actions().get(4));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void busyStatesComeFromTheStoredStatus() {
        // Writes the status string straight into the manager's preferences, so the checks below
        // read only the stored value: EXPANDING counts as loading, expanding and busy, while
        // SAVING counts as busy but not loading.
        app.getSharedPreferences("com.evretec.alert.sounds.Audio367351.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio367351_PlaylistManager.isLoading(app));
        assertTrue(Audio367351_PlaylistManager.isExpanding(app));
        assertTrue(Audio367351_PlaylistManager.isBusy(app));
        app.getSharedPreferences("com.evretec.alert.sounds.Audio367351.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "SAVING").commit();
        assertFalse(Audio367351_PlaylistManager.isLoading(app));
        assertTrue(Audio367351_PlaylistManager.isBusy(app));
    }
}
