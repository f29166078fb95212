/*
 * Keeps one in-memory audio cache map current and drives helper services that load, save, update
 * and download its contents, sending them intents and hearing back through local broadcasts.
 * Requests from onStartCommand or bound clients start those services, and four inner receivers
 * turn their replies into map changes and AudioCache broadcasts for the app. loadingFilename,
 * savingFilename and queuedFilename keep a load from running during a save of the same file, while
 * pendingUrls and activeDownloads decide when the foreground notification ends. Status changes
 * stamp lastUpdateTime, and a save starts when that is newer than lastSaveTime.
 */
package com.evretec.alert.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also an AudioCacheManager, so bound clients call the same methods the receivers use; most of
 * them act on the field cache and fall back to an empty value once onDestroy has set it to null.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    
    /**
     * Handles AudioCacheLoader replies. A plain load only matters when its file is the current one
     * or the one being loaded; a merge-and-delete load folds a second file into the current map,
     * then deletes that file, drops its registry entry and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.alert.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.alert.sounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergedOk = false;
                        // Merging the current file into itself is skipped, so mergedOk stays false
                        // and no LOADED broadcast goes out.
                        if (!filename.equals(currentFilename)) {
                            // The merge works on the map registered under the loaded name; with
                            // none registered, nothing changes and nothing is broadcast.
                            final AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                // A map taken from the registry may lack this service's listeners,
                                // so they are attached before it becomes current; without them its
                                // status changes would neither stamp lastUpdateTime nor be
                                // broadcast.
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                // Entries of the map used until now are merged into the loaded
                                // one, which then replaces it; the identity check skips merging a
                                // map with itself.
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.merge(cache);
        
                                }
                                cache = loadedCache;
                                // The merged map now stands for the current file, so it is
                                // registered under currentFilename, not under the name it was
                                // loaded from.
                                registerCache(currentFilename, cache);
        
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file is deleted in the background
                                // and the delete result is not used.
                                final File perFile = getFileStreamPath(filename);
                                final String path = perFile.getAbsolutePath();
                                if (perFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
    
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Marking the name not found and dropping its registry entry below
                                // make wasNotFound report true for it and getCache return null, so
                                // the merged-away file is not picked up again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    if (filename != null && filename.length() > 0) {
                                        cacheRegistry.remove(filename);
        
                                    }
                                }
                                mergedOk = true;
                            }
                        }
                        // Stamping the update time makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged map to the current file.
                        if (mergedOk) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        selectCache(filename, true);
                        // A load queued behind a save of this file has now happened, so the queue
                        // is cleared to keep the saver receiver from loading it a second time.
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The map just merged may differ from the file that was read, so it is
                        // marked as unsaved.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file, loaded into the registry for a later selectCache.
                        loadingFilename = "";
                    }
                }
            } else if ("com.evretec.alert.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only count for the load this service is tracking;
                // replies for other files are ignored, and clearing loadingFilename lets the same
                // file be loaded again.
                String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evretec.alert.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors of a merge-and-delete load are not reported, since the current map is
                // left as it was.
                boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.alert.sounds.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.evretec.alert.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evretec.alert.sounds.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load a missing file is only recorded for wasNotFound; no
                // error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheSaver replies for the save named in savingFilename; whatever the outcome,
     * a load that loadCache queued behind that save is started afterwards and the queue cleared.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.alert.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
                // A reply for another file is ignored, because savingFilename names only the save
                // most recently started by startSaver.
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started: a status change during the save bumps lastUpdateTime
                    // past it, so hasUnsavedChanges stays true for what the file may lack.
                    lastSaveTime = intent.getLongExtra("com.evretec.alert.sounds.extra.TIMESTAMP", 0);
                    broadcastSaved(filename);
                    // Cleared before the queued load starts, because loadCache queues any file
                    // equal to savingFilename and would otherwise just queue it again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evretec.alert.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evretec.alert.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors FileDownloader replies into the current map. A reply is handled when it names the
     * current cache file or a URI the map already holds; terminal replies release one count of
     * activeDownloads, and the last release saves changes and removes the foreground notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.evretec.alert.sounds.extra.AUDIO_CACHE_FILENAME");
            // A download may belong to a cache file other than the currently selected one.
            boolean isCurrentFile = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.evretec.alert.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Uses cache directly; receivers are registered in onCreate after cache is set
                    // and unregistered in onDestroy before it is cleared, so it is set whenever
                    // this runs.
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.evretec.alert.sounds.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Only pendingUrls grows here; activeDownloads is raised only through
                        // showForegroundNotification.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.evretec.alert.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.evretec.alert.sounds.extra.TO_PATH");
                        // Sets the same downloaded flag that deleteCached clears and setItemKeep
                        // writes, then the status change reaches listeners through statusListener.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.evretec.alert.sounds.extra.AUTOPLAY", false);
                        // For another cache file, the updater's SAVED plays it and sends DOWNLOADED.
                        if (autoplay && isCurrentFile) {
                            // The PendingIntent was handed to download by its caller; a
                            // CanceledException is swallowed so the bookkeeping below still runs.
                            PendingIntent pending = intent.getParcelableExtra("com.evretec.alert.sounds.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be read before the URI is removed from pendingUrls below;
                        // afterwards isDownloading would always be false and a download for
                        // another file would never release its count.
                        boolean countedActive = (isCurrentFile || isDownloading(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // pendingUrls goes back to null rather than staying empty, matching
                            // addPendingUrl and isDownloading, which treat null as nothing
                            // pending.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (isCurrentFile) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        if (countedActive) {
                            // Worked example: two started downloads give activeDownloads 2; the
                            // first reply lowers it to 1 and the notification stays; the second
                            // lowers it to 0, which saves pending changes and calls
                            // stopForeground(true) to remove the notification. The clamp keeps
                            // extra replies from driving the count below zero.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, let the updater record the download in that file.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.evretec.alert.sounds.extra.TO_PATH");
                        // The updater needs the cache file name, the URI and the path; a reply
                        // missing any of them is dropped without updating the other file.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later, where the started service must then call
                            // startForeground, and plain startService below that.
                            Intent updateIntent = new Intent("com.evretec.alert.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Pass the downloader's extras on, including the autoplay ones.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // These puts run after putExtras, so they override any same-named
                            // extras copied from the downloader's reply.
                            updateIntent.putExtra("com.evretec.alert.sounds.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.evretec.alert.sounds.extra.KEY", fromUri);
                            updateIntent.putExtra("com.evretec.alert.sounds.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.evretec.alert.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        long progress = intent.getLongExtra("com.evretec.alert.sounds.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.evretec.alert.sounds.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String toPath = intent.getStringExtra("com.evretec.alert.sounds.extra.TO_PATH");
                        if (toPath != null) {
                            // Worked example: a TO_PATH of /files/audio/a1.mp3 shows a1.mp3; a
                            // path with only backslashes is split at the last backslash instead; a
                            // path with no separator is shown whole.
                            int slashPos = toPath.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = toPath.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filename = toPath.substring(slashPos + 1);
                            } else {
                                filename = toPath;
                            }
                        }
                        // Reuses the shared builder, so this text stays on it until download
                        // resets it; notify under the foreground id updates the existing
                        // notification in place, and the byte counts are cast because setProgress
                        // takes int values.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.evretec.alert.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        // Cancelled and failed downloads release a count only when this service
                        // counted them: the current file, or a URI still in pendingUrls.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (isCurrentFile || isDownloading(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.evretec.alert.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // An ERROR_MESSAGE, when given, goes out together with the URI; otherwise
                        // the generic error broadcast carries an empty FILE extra.
                        String errorMessage = intent.getStringExtra("com.evretec.alert.sounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isDownloading(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheUpdater replies for downloads of another cache file, which the downloader
     * receiver passed on. Each reply for a URI still pending here releases its count of
     * activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evretec.alert.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.evretec.alert.sounds.extra.PATH");
                    // Autoplay fires here whatever the pending state, because the downloader
                    // receiver only plays downloads of the current file.
                    boolean autoplay = intent.getBooleanExtra("com.evretec.alert.sounds.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.evretec.alert.sounds.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // isDownloading has just shown pendingUrls to be non-null, so no null check is
                    // needed before remove.
                    if (isDownloading(fromUri)) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                        // Returns so the DOWNLOADED broadcast below is not sent a second time.
                        return;
                    }
                    // A URI not in pendingUrls still gets its DOWNLOADED broadcast, without
                    // touching the count.
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.evretec.alert.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Updater cancels and errors send no broadcast; they only release the count of a
                // URI that is still pending.
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.alert.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Name of the cache file the current map belongs to; empty until selectCache sets it, and the
     * fallback name for SAVE_CACHE, LOAD_CACHE and saveIfChanged. Each download records it so
     * replies can be matched to their file.
     */
    String currentFilename = "";
    
    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    
    /**
     * Name of the one load being tracked, or empty; null until onCreate sets it, which only makes
     * the equals checks that compare against it fail.
     */
    private String loadingFilename;
    
    /**
     * Name of the save being tracked, or empty; loadCache queues a load of this file instead of
     * starting it.
     */
    private String savingFilename;
    
    /**
     * A load waiting for the save of the same file to end; the saver receiver starts it and clears
     * it.
     */
    private String queuedFilename = "";
    
    /**
     * URIs whose download this service started or heard start; null instead of empty, created by
     * addPendingUrl and set back to null when the last URI leaves.
     */
    private Set<String> pendingUrls;
    
    /**
     * This is raised by showForegroundNotification and lowered by terminal download events, or by
     * download itself when it starts none. It never stays below zero.
     */
    private int activeDownloads;
    
    /**
     * Built once by getNotificationBuilder and shared by the start and progress notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    private NotificationManager notificationManager;
    
    private FileDownloaderReceiver downloaderReceiver;
    
    private AudioCacheSaverReceiver saverReceiver;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Time of the last status change or load merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastUpdateTime;
    
    /**
     * Start time of the last finished save, as sent back in the saver's TIMESTAMP extra; 0 when
     * the extra is missing.
     */
    private long lastSaveTime;
    
	/**
	 * Static, so the maps outlive any one service instance in the process and static callers such
	 * as getCache reach them. Keys are cache file names; ConcurrentHashMap admits no null keys or
	 * values, which registerCache filters out.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
    
    /**
     * Given to every map this service creates or adopts; turns a delete result from the map into a
     * DELETED broadcast, or an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, errorMessage);
            }
        }
    };
    
    /**
     * Attached to the current map; each status change stamps lastUpdateTime, which is what makes
     * hasUnsavedChanges true, then goes out as a broadcast and to the client listener when one is
     * set.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (clientListener != null) {
                clientListener.onStatusChanged(fromUri, status);
            }
        }
    };
    
    /**
     * The channel id must match the one onCreate creates on API 26 and later; ongoing and
     * alert-once keep the notification in place and quiet while progress updates rebuild it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }
    
    /**
     * The set is created on first use, which keeps pendingUrls null whenever nothing is pending.
     */
    private void addPendingUrl(String key) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(key);
    }
    
    /**
     * False for a null key or while no URL is pending.
     */
    final boolean isDownloading(String key) {
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * Saves the current map under the given name; startSaver ignores an empty name or a null map.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }
    
    /**
     * A download without overwrite or autoplay; see download for the return value.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
    
    /**
     * Returns true once the map reports a file for the URI, even if toPath is empty or the
     * background delete later fails; the outcome reaches listeners as DELETED or ERROR. Returns
     * false with no network, no map, an empty URI or no recorded file.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkChecker.isAvailable()) {
                    if (cache.hasFile(fromUri)) {
                        final String toPath = cache.getFilePath(fromUri);
                        if (toPath != null && toPath.length() > 0) {
                            File localFile = new File(toPath);
                            // When the file is already gone from disk, the item is reset at once
                            // and no DELETED broadcast is sent.
                            if (localFile.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // Runs when the delete task reports, and reads cache at
                                        // that time, not at the time the delete began.
                                        if (success) {
                                            cache.setDownloaded(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                            broadcastErrorMessage(fromUri, errorMessage);
                                        }
                                    }
                                });
                                deleteTask.execute(toPath);
                            } else {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only if markNotFound recorded this name in the service's private preferences; an empty
     * name gives false, and the name must not be null since its length is read first.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Every call counts one more active download, which must later be matched by a terminal event
     * (download takes it back when it starts none).
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        // Every call uses the same notification id, so the system shows one notification, which
        // the PROGRESS handler later updates through notificationManager with that id.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers the map under the file name first, so getCache returns it while the saver runs.
     * The TIMESTAMP sent is the start time that the SAVED reply hands back as lastSaveTime. A
     * request for the file already being saved is dropped.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cache);
                i.putExtra("com.evretec.alert.sounds.extra.FILENAME", filename);
                i.putExtra("com.evretec.alert.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                savingFilename = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
        }
    }
    
    /**
     * Saves the current map under currentFilename only when a status change is newer than the last
     * finished save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }
    
	/**
	 * A null map removes the entry, and a null or empty name is ignored; the registry is created
	 * on the first call with a name.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cache != null) {
				cacheRegistry.put(filename, cache);
			} else {
				cacheRegistry.remove(filename);
			}
		}
	}

    /**
     * Null when the name is empty, nothing has been registered yet, or the name has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }
    
    /**
     * Sets the notfound_ flag that wasNotFound reads; apply writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Empty once onDestroy has cleared cache.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }
    
    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
     * category for the intent to match.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.alert.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Worked example: a change stamped 5000 after a save that started at 4000 gives 5000 > 4000,
     * so true; equal stamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * Size passed to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    
    /**
     * Field initializers run in textual order, so deleteListener above is already set here;
     * statusListener is attached later, in onCreate or selectCache.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    
    /**
     * At most one outside listener; setClientListener replaces it, and null removes it.
     */
    private AudioCacheManager.StatusListener clientListener;

    public final void setClientListener(AudioCacheManager.StatusListener listener) {
        clientListener = listener;
    }
    
    /**
     * Makes the map for filename current. With no registered map, an empty one is registered and a
     * load started, and the LOADED reply calls selectCache again to merge into whatever map the
     * registry then holds. With a registered map, listeners are reattached and, when merge is set,
     * the previous map is merged into it.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap oldCache = cache;
        cache = getCache(filename);
        if (cache == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && oldCache != null) {
                if (cache != oldCache) {
                    cache.merge(oldCache);
                }
            }
        }
        currentFilename = filename;
    }

    /**
     * At most one load is tracked: a request for the file already loading is dropped, and a
     * different file replaces loadingFilename.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(savingFilename)) {
                // The file is being written: the saver receiver starts this load when the save ends.
                queuedFilename = filename;
            } else if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.evretec.alert.sounds.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * A URI already pending returns true at once, with no new notification or count. Otherwise the
     * foreground notification is shown and counted before any other check, and the count is
     * lowered again at the end when no download was started. The download then
     * starts when there is no file yet or overwrite is set. If the recorded file is missing on
     * disk, it is downloaded again. If the file is present, the item is marked READY and
     * ALREADY_IN_CACHE is sent.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }
        // An empty text clears any file name left on the shared builder by a progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        boolean result = false;
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (overwrite || !cache.hasFile(fromUri)) {
                    if (NetworkChecker.isAvailable()) {
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                        // The directory is created before the downloader is given a path inside
                        // it.
                        new File(cache.getDirectory()).mkdirs();
                        // Each download gets a new file name, so getFilePath points at the new
                        // file from here on.
                        String newFileName = cache.newFileName(fromUri);
                        cache.setFileName(fromUri, newFileName);
                        Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloaderIntent.putExtra("com.evretec.alert.sounds.extra.FROM_URI", fromUri);
                        downloaderIntent.putExtra("com.evretec.alert.sounds.extra.TO_PATH", cache.getFilePath(fromUri));
                        downloaderIntent.putExtra("com.evretec.alert.sounds.extra.ACCEPT_HEADER", "audio/*");
                        downloaderIntent.putExtra("com.evretec.alert.sounds.extra.AUTOPLAY", autoplay);
                        // Replies carry this name back as AUDIO_CACHE_FILENAME, letting the
                        // receiver tell downloads for the current file from those started before
                        // selectCache switched files.
                        downloaderIntent.putExtra("com.evretec.alert.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloaderIntent.putExtra("com.evretec.alert.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloaderIntent.putExtra("com.evretec.alert.sounds.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        downloaderIntent.putStringArrayListExtra("com.evretec.alert.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloaderIntent);
                        // Added after startService and only on the paths that start a download;
                        // the count check at the end relies on that.
                        addPendingUrl(fromUri);
                        result = true;
                    }
                } else {
                    String toPath = cache.getFilePath(fromUri);
                    File localFile = new File(toPath);
                    // The recorded file exists, so nothing is fetched; the item goes back to READY
                    // and listeners learn where the file is.
                    if (localFile.exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        result = true;
                    } else {
                        if (NetworkChecker.isAvailable()) {
                            cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                            new File(cache.getDirectory()).mkdirs();
                            String newFileName = cache.newFileName(fromUri);
                            cache.setFileName(fromUri, newFileName);
                            Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.FROM_URI", fromUri);
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.TO_PATH", cache.getFilePath(fromUri));
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.ACCEPT_HEADER", "audio/*");
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.AUTOPLAY", autoplay);
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                downloaderIntent.putExtra("com.evretec.alert.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            downloaderIntent.putExtra("com.evretec.alert.sounds.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                            unacceptableMimeTypes.add("text/html");
                            downloaderIntent.putStringArrayListExtra("com.evretec.alert.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            startService(downloaderIntent);
                            addPendingUrl(fromUri);
                            result = true;
                        }
                    }
                }
            }
        }
        // Only a download started here ends in a terminal event. Otherwise its count is taken
        // back now, so the foreground notification doesn't stay.
        if (!isDownloading(fromUri) && --activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return result;
    }

    /**
     * keep is stored through the downloaded flag.
     */
    public final void setItemKeep(String fromUri, boolean keep) {
        if (cache != null) {
            cache.setDownloaded(fromUri, keep);
        }
    }

    public final void setItemSize(String fromUri, int totalSize) {
        if (cache != null) {
            cache.setSize(fromUri, totalSize);
        }
    }

    public final void setItemProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean hasFile(String fromUri) {
        if (cache != null) {
            return cache.hasFile(fromUri);
        }
        return false;
    }
    
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        // Returns the empty item rather than null once the map is gone.
        return CacheItem.empty();
    }
    
    public final String getFilePath(String fromUri) {
        if (cache != null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }
    
    public final String getCachedName(String fromUri) {
        if (cache != null) {
            return cache.getCachedName(fromUri);
        }
        return "";
    }
    
    /**
     * The status goes out by enum name and the URI in the FILE extra, unlike the download
     * broadcasts, which use FROM_URI.
     */
    private void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.alert.sounds.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.alert.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.alert.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.evretec.alert.sounds.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Same action as broadcastError, told apart by the ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.alert.sounds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.evretec.alert.sounds.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.alert.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // the message travels in the file extra
        intent.putExtra("com.evretec.alert.sounds.extra.FILE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Hands the service itself to the binder, so bound clients reach the same map and state as the
     * receivers.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.evretec.alert.sounds.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.evretec.alert.sounds.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to the current file; if both are empty, saveCache does
            // nothing.
            String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED the save behaves like saveIfChanged, but for the chosen name.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.evretec.alert.sounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evretec.alert.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.alert.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.evretec.alert.sounds.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.evretec.alert.sounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evretec.alert.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evretec.alert.sounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evretec.alert.sounds.extra.AUTOPLAY_INTENT");
            // The return value is dropped; results reach clients through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evretec.alert.sounds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evretec.alert.sounds.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // START_NOT_STICKY means a killed service is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationChannel exists only on API 26+
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Secret lockscreen visibility, no badge, no lights and no vibration keep the download
            // notice quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
        
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced by a new one so changes do not land in that shared
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because the field initializer could only pass deleteListener.
        cache.statusListener = statusListener;

        // Each receiver is registered once, guarded by its null check; the loader and saver
        // trackers start out empty alongside their receivers.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.alert.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evretec.alert.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evretec.alert.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evretec.alert.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evretec.alert.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.alert.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evretec.alert.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evretec.alert.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.alert.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evretec.alert.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evretec.alert.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evretec.alert.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.alert.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evretec.alert.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evretec.alert.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }
    
    @Override
    public void onDestroy() {
        // Receivers go first, so no reply touches the map while it is torn down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is cleared, since startSaver ignores a null map; the SAVED reply
        // of this save finds no saver receiver any more.
        saveIfChanged();
        // Listeners are detached because the map stays reachable through the static registry after
        // this instance is gone.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
