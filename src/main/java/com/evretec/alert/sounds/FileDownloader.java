/*
 * Downloads one URL per queued intent to a file path on the IntentService worker thread, reporting
 * each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) that
 * carries the request's extras plus the source URL. onHandleIntent reads the request, downloadFile
 * resolves the target file, holds a Wi-Fi lock and hands the transfer to DownloadHelper with a
 * ProgressListener. A CANCEL action is handled in onStartCommand on the main thread, which sets
 * the cancelled flags read by the worker; onDestroy sets them too. broadcastManager must be set in
 * onCreate before any broadcast is sent.
 */
package com.evretec.alert.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Callback handed to DownloadHelper: it broadcasts progress and returns the cancellation flag,
     * which is how a cancel from onStartCommand or onDestroy reaches the running transfer.
     */
    final class ProgressListener implements DownloadHelper.Listener {
        private Intent intent;
        private long totalBytes;
        private String url;
        /**
         * Set to true by onStartCommand or onDestroy; once set, progress broadcasts stop and
         * onProgress returns true.
         */
        boolean cancelled;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long bytes) {
            // No PROGRESS broadcast is sent after cancellation, even if DownloadHelper keeps
            // calling.
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.evretec.alert.sounds.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    // The request's extras are copied so receivers can tell which request this
                    // progress belongs to.
                    broadcast.putExtras(this.intent.getExtras());
                }
                broadcast.putExtra("com.evretec.alert.sounds.extra.FROM_URI", this.url);
                broadcast.putExtra("com.evretec.alert.sounds.extra.PROGRESS_BYTES", bytes);
                broadcast.putExtra("com.evretec.alert.sounds.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(broadcast);
            }
            return this.cancelled;
        }

        @Override
        public final int bufferSize() {
            // Buffer is 5% of the total size but never below 2097152 bytes (2 MiB): 104857600
            // bytes gives 5242880, while 10485760 gives 524288 and is raised to 2097152. Before
            // setTotalBytes is called, totalBytes is 0 and the floor applies.
            return Math.max((int) (0.05d * this.totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy, read on the worker thread after
     * the download, hence volatile.
     */
    private volatile boolean cancelled;
    ProgressListener progressListener;
    /**
     * sourceUri and timestamp are written by the worker for the current request and read by
     * onStartCommand to decide whether a cancel applies to it.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when it already exists and overwrite is false; returns
     * null for a missing URL or path or after an IOException. An IllegalArgumentException from an
     * unguessable name is not caught here.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (url == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // For a directory target the name is guessed from the URL, e.g. a URL ending in bell.mp3
        // with target sounds/ gives sounds/bell.mp3.
        if (file.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(url, null, null);
            if (guessFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, guessFileName);
        }
        // An existing file is returned without sending DOWNLOADING, and onHandleIntent then
        // reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock
                // regardless of how many acquires happened.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download continues without the lock.
                    e.printStackTrace();
                }
            }
            String absolutePath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.evretec.alert.sounds.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.evretec.alert.sounds.extra.FROM_URI", url);
            broadcast.putExtra("com.evretec.alert.sounds.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(broadcast);
            // The listener is stored in the field before the transfer starts so a cancel arriving
            // mid-download can flag it.
            this.progressListener = new ProgressListener(url, new Intent(intent));
            DownloadHelper.download(url, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on every exit path, including exceptions, so the Wi-Fi lock is not left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String url, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evretec.alert.sounds.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.evretec.alert.sounds.extra.FROM_URI", url);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String url, String message, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evretec.alert.sounds.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.evretec.alert.sounds.extra.FROM_URI", url);
        broadcast.putExtra("com.evretec.alert.sounds.extra.ERROR_MESSAGE", message);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marking both flags lets a transfer still running on the worker thread see the cancel
        // through onProgress.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so cancel requests handled on the main thread can match against the
        // download in progress.
        this.sourceUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.evretec.alert.sounds.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.evretec.alert.sounds.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evretec.alert.sounds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evretec.alert.sounds.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.evretec.alert.sounds.extra.OVERWRITE", true);
        if (this.sourceUri == null || toPath == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled request reports CANCELLED rather than
        // DOWNLOADED even if a file was returned.
        if (this.cancelled) {
            broadcastCancelled(this.sourceUri, intent);
        } else if (file != null) {
            String absolutePath = file.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.evretec.alert.sounds.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.evretec.alert.sounds.extra.FROM_URI", this.sourceUri);
            broadcast.putExtra("com.evretec.alert.sounds.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can act while the
        // worker is busy with a download.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.evretec.alert.sounds.FileDownloader.action.CANCEL".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.evretec.alert.sounds.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it.
                boolean notStale = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                // A cancel with no FROM_URI stops whatever is running; an empty FROM_URI matches
                // nothing; otherwise it must equal the current sourceUri.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && notStale)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.sourceUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
