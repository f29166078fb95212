/*
 * Tests AudioCacheService against Host's local HTTP server, which answers .mp3 paths with an
 * audio/mpeg body "sound of <path>" and /missing paths with 404. Each test starts a fresh service
 * with START and sends it actions. It then runs the services the cache service started, such as
 * FileDownloader, AudioCacheSaver and AudioCacheLoader, and checks the result through the
 * service's methods, the files written and the collected cache broadcasts. Cache maps are
 * registered by file name in a static registry that outlives a test, so tearDown resets each name
 * used here.
 */
package com.evretec.alert.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's action and broadcast names; a test appends action.X or broadcast.X.
     */
    private static final String CACHE = "com.evretec.alert.sounds.AudioCache.";
    private static final String EXTRA = "com.evretec.alert.sounds.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        // FileDownloader's PROGRESS broadcast is collected too, but not its DOWNLOADING or
        // DOWNLOADED. Those two names in actions() therefore always come from the cache service.
        broadcasts = new Host.Broadcasts(app, CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED",
                "com.evretec.alert.sounds.FileDownloader.broadcast.PROGRESS");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = Host.start(controller, new Intent(CACHE + "action.START"));
    }

    @After
    public void tearDown() {
        // The support library's LocalBroadcastManager outlives a test: take this test's receivers off it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        server.stop(0);
        // Resets the registration of every cache file name these tests register, so no map from
        // one test reaches the next.
        for (String name : new String[] {"main.bin", "other.bin", "cache.bin"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private String url(String path) {
        return Host.url(server, path);
    }

    /**
     * After the action is handled, the intents the service started for other services, such as a
     * FileDownloader, are run until none are left. Intents aimed at AudioCacheService are drained
     * without being run, because the controller's instance is the one under test.
     */
    private void command(String action, Intent intent) {
        Host.start(controller, intent.setAction(CACHE + "action." + action));
        Host.runStartedServices(app, AudioCacheService.class);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /**
     * Reads a saved cache file into a new map, so the test can check what was written without
     * going through the registry.
     */
    private static AudioCacheMap readMap(Context context, String name) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = context.openFileInput(name)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        Intent play = new Intent(app, SoundboardService.class).setAction("com.evretec.alert.sounds.soundboard.action.PLAY");
        // The autoplay PendingIntent targets SoundboardService PLAY, so after the download its
        // action is the next service start.
        Host.start(controller, new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3")).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // Runs the downloader the service started; Host.start returns once its worker is done.
        Host.start(Robolectric.buildService(FileDownloader.class).create(), shadowOf(app).getNextStartedService());
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url("/b.mp3")));

        List<String> actions = broadcasts.actions();
        // Sorted because the arrival order across the two downloads is not under test. Each URL
        // gives one DOWNLOADING, one PROGRESS and one DOWNLOADED.
        Collections.sort(actions);
        assertEquals(Arrays.asList("DOWNLOADED", "DOWNLOADED", "DOWNLOADING", "DOWNLOADING", "PROGRESS", "PROGRESS"), actions);
        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            assertTrue(service.hasFile(url(path)));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(path)).status);
            assertEquals("sound of " + path, read(service.getFilePath(url(path))));
            // Downloaded files sit directly in the cache directory.
            assertEquals(service.getCacheDirectory(), new File(service.getFilePath(url(path))).getParent());
        }
        // No download is left, so the service has stopped being a foreground service.
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        // received keeps arrival order, so index 6 is the first broadcast after those six. A
        // second request for a cached URL answers ALREADY_IN_CACHE.
        assertEquals("ALREADY_IN_CACHE", broadcasts.actions().get(6));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aPendingUrlIsNotFetchedTwiceAndTheLastDownloadEndsTheForeground() throws Exception {
        assertTrue(service.enqueueDownload(url("/a.mp3")));
        // A second enqueue of a pending URL still returns true but starts no second downloader, so
        // three calls start two services.
        assertTrue(service.enqueueDownload(url("/a.mp3")));
        assertTrue(service.enqueueDownload(url("/missing.mp3")));
        List<Intent> started = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        assertEquals(2, started.size());
        assertTrue(service.isDownloading(url("/a.mp3")));

        // Intents come back in start order, so the first one is for /a.mp3.
        Host.start(Robolectric.buildService(FileDownloader.class).create(), started.get(0));
        assertFalse(service.isDownloading(url("/a.mp3")));
        // The /missing.mp3 download is still pending, so the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        Host.start(Robolectric.buildService(FileDownloader.class).create(), started.get(1));
        // The 404 for /missing.mp3 leaves its item in ERROR, and the end of that last download
        // takes the service out of the foreground.
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedSound() throws Exception {
        command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        String path = service.getFilePath(url("/a.mp3"));
        command("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        // The file is deleted off the main thread, so the test polls, idling the main looper,
        // until DELETED arrives.
        Host.await(() -> broadcasts.actions().contains("DELETED"));
        assertFalse(new File(path).exists());
        // Deleting the file keeps the entry but sets it back to READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url("/a.mp3")).status);
        assertFalse(service.hasFile(url("/a.mp3")));

        // A folder with a file in it can't be deleted.
        File folder = new File(service.getCacheDirectory(), "folder");
        // mkdirs creates folder with a directory inside it, so deleting folder as a single file
        // fails.
        new File(folder, "inside").mkdirs();
        // Points the entry for /b.mp3 at that non-empty folder, so that its delete fails.
        service.cache.setFileName(url("/b.mp3"), folder.getPath());
        service.setItemKeep(url("/b.mp3"), true);
        // deleteCached returns true here, and the failure arrives later as an ERROR broadcast
        // whose message names the folder's path.
        assertTrue(service.deleteCached(url("/b.mp3")));
        Host.await(() -> broadcasts.actions().contains("ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void savesAndLoadsTheCacheMap() throws Exception {
        command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        command("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "cache.bin"));
        // The SAVED broadcast carries the name of the file it wrote.
        assertEquals("cache.bin", broadcasts.last().getStringExtra(EXTRA + "FILENAME"));
        controller.destroy();
        // Drops the registration of cache.bin, so the new service's map has to come from the saved
        // file.
        AudioCacheService.registerCache("cache.bin", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = Host.start(controller, new Intent(CACHE + "action.START"));
        service.selectCache("cache.bin", false);
        // Runs the services that selectCache started; the last broadcast is then LOADED.
        Host.runStartedServices(app, AudioCacheService.class);
        assertEquals("LOADED", broadcasts.actions().get(broadcasts.actions().size() - 1));
        assertTrue(service.hasFile(url("/a.mp3")));
        // The loaded map is both the one registered under cache.bin and the one the service uses.
        assertSame(AudioCacheService.getCache("cache.bin"), service.cache);

        // SAVE_CACHE and LOAD_CACHE also succeed with no FILENAME extra while cache.bin is
        // selected.
        command("SAVE_CACHE", new Intent());
        assertEquals("SAVED", broadcasts.actions().get(broadcasts.actions().size() - 1));
        command("LOAD_CACHE", new Intent());
        assertEquals("LOADED", broadcasts.actions().get(broadcasts.actions().size() - 1));
        assertTrue(service.hasFile(url("/a.mp3")));

        // A file that does not exist gives ERROR.
        command("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "none.bin"));
        assertEquals("ERROR", broadcasts.actions().get(broadcasts.actions().size() - 1));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        AudioCacheService.registerCache("main.bin", new AudioCacheMap(10, null));
        service.selectCache("main.bin", false);
        // Host.start, unlike command, runs no started services, so both requests stay on the app's
        // list of started services.
        Host.start(controller, new Intent(CACHE + "action.SAVE_CACHE"));
        Host.start(controller, new Intent(CACHE + "action.LOAD_CACHE"));
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver has been started; the load of the same file is held back.
        assertNull(shadowOf(app).getNextStartedService());

        Host.start(Robolectric.buildService(AudioCacheSaver.class).create(), saver);
        // Once the saver finishes, the held load is started.
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws Exception {
        AudioCacheService.registerCache("main.bin", new AudioCacheMap(10, null));
        service.selectCache("main.bin", false);
        service.setItemStatus("a", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("b", CacheItem.Status.DOWNLOADED);
        // other.bin exists only on disk and is never registered.
        try (OutputStream out = app.openFileOutput("other.bin", Context.MODE_PRIVATE)) {
            other.write(out);
        }

        // With MERGE_AND_DELETE, other.bin is loaded into the selected map rather than replacing
        // it, and the file is then removed.
        Host.start(Robolectric.buildService(AudioCacheLoader.class).create(), new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.bin").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Strips the prefix and "broadcast.", so
        // com.evretec.alert.sounds.AudioCache.broadcast.LOADED gives LOADED.
        assertEquals("LOADED", broadcasts.last().getAction().substring(CACHE.length() + "broadcast.".length()));
        assertTrue(service.hasItem("a"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("b").status);
        assertSame(service.cache, AudioCacheService.getCache("main.bin"));
        // other.bin ends up with no registered map and is recorded as not found. Its file is
        // removed off the main thread, so the test polls for that.
        assertNull(AudioCacheService.getCache("other.bin"));
        assertTrue(AudioCacheService.wasNotFound(app, "other.bin"));
        Host.await(() -> !app.getFileStreamPath("other.bin").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        AudioCacheService.registerCache("main.bin", new AudioCacheMap(10, null));
        service.selectCache("main.bin", false);
        // Queued while main.bin is selected; the downloader has not run yet.
        Host.start(controller, new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/a.mp3")));
        // Before the download runs, the selection moves to other.bin and main.bin's map is
        // unregistered.
        AudioCacheService.registerCache("other.bin", new AudioCacheMap(10, null));
        service.selectCache("other.bin", false);
        AudioCacheService.registerCache("main.bin", null);

        Host.runStartedServices(app, AudioCacheService.class);
        assertTrue(broadcasts.actions().contains("DOWNLOADED"));
        // The download is recorded in main.bin on disk, not in the map that is now selected.
        assertFalse(service.hasItem(url("/a.mp3")));
        AudioCacheMap recorded = readMap(app, "main.bin");
        assertTrue(recorded.hasFile(url("/a.mp3")));
        assertEquals("sound of /a.mp3", read(recorded.getFilePath(url("/a.mp3"))));
        assertFalse(service.isDownloading(url("/a.mp3")));
    }

    @Test
    public void aBoundClientReadsItemsAndHearsStatusChanges() {
        // A bound client gets an AudioCacheManager through the ServiceBinder that onBind returns.
        AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<String>();
        manager.setClientListener((fromUri, status) -> heard.add(fromUri + " " + status));
        manager.setItemStatus("a", CacheItem.Status.QUEUED);
        manager.setItemProgress("a", 50, CacheItem.Status.DOWNLOADING);
        // setItemProgress reports its status too, so the listener hears both changes in order.
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), heard);
        assertTrue(manager.hasItem("a"));
        assertEquals(50, manager.getItem("a").progress);
        assertFalse(manager.hasFile("a"));
        // An item with no file gives an empty path, not null.
        assertEquals("", manager.getFilePath("a"));
    }
}
