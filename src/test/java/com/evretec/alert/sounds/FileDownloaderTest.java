/*
 * Tests FileDownloader on its own against Host's local HTTP server. Each download is written to
 * sound.mp3 in the app's cache directory, and text/html answers are refused. Host.start returns
 * only after the service's worker has handled the intent, so the broadcasts collected by then are
 * complete. The cancel test instead starts the download without waiting, holds the server's answer
 * until the cancel has been sent, and then polls for the outcome.
 */
package com.evretec.alert.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.evretec.alert.sounds.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evretec.alert.sounds.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<FileDownloader> controller;
    private Host.Broadcasts broadcasts;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        controller = Robolectric.buildService(FileDownloader.class).create();
        broadcasts = new Host.Broadcasts(app, BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        // Every test writes to this one path, so its absence after a refused answer shows that
        // nothing was kept.
        target = new File(app.getCacheDir(), "sound.mp3");
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        server.stop(0);
    }

    private Intent download(String path) {
        // Host's server labels *.html answers text/html, which this list refuses.
        ArrayList<String> refused = new ArrayList<String>(Arrays.asList("text/html"));
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", Host.url(server, path))
                .putExtra(EXTRA + "TO_PATH", target.getPath()).putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", refused);
    }

    @Test
    public void downloadsAFile() throws Exception {
        Host.start(controller, download("/a.mp3"));
        // Exactly these two broadcasts, in this order, and the DOWNLOADED broadcast echoes the
        // target path.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
        assertEquals(target.getPath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("sound of /a.mp3", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
    }

    @Test
    public void missingParametersAreAnError() {
        for (String missing : new String[] {"TO_PATH", "FROM_URI"}) {
            Intent intent = download("/a.mp3");
            // Each pass drops one of the two required extras, and neither pass gets as far as a
            // DOWNLOADING broadcast.
            intent.removeExtra(EXTRA + missing);
            Host.start(controller, intent);
        }
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions());
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void refusedAnswersLeaveNoFile() {
        // A refused MIME type and a 404 each end in ERROR after DOWNLOADING, with no file left at
        // the target. The 404's error message contains the status code.
        Host.start(controller, download("/page.html"));
        assertFalse(target.exists());
        Host.start(controller, download("/missing.mp3"));
        assertFalse(target.exists());
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.actions());
        assertTrue(broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Signals when the request has arrived, then waits up to 5 s before answering, so the
        // download stays open while the cancel is sent.
        server.createContext("/slow.mp3", exchange -> {
            requested.countDown();
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        Intent intent = download("/slow.mp3");
        // Calls startCommand directly rather than Host.start, which would wait for the worker and
        // therefore for the held request.
        controller.withIntent(intent).startCommand(0, 1);
        // The cancel is sent only once the request is in flight.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // CANCEL identifies the download by its FROM_URI, and uses a new start id.
        controller.withIntent(new Intent("com.evretec.alert.sounds.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", Host.url(server, "/slow.mp3"))).startCommand(0, 2);
        // Releases the held answer so the blocked request can end.
        answer.countDown();
        // One from the cancel itself, one when the worker stops.
        Host.await(() -> Collections.frequency(broadcasts.actions(), "CANCELLED") == 2);
        // The 4-byte answer still arrives, but it produces neither a DOWNLOADED broadcast nor a
        // file.
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        assertFalse(target.exists());
    }
}
