/*
 * Runs an Android service that keeps an audio download cache. It holds one current AudioCacheMap
 * named by a cache filename and starts the downloader, saver, loader and updater services by
 * intent. It then follows their local broadcasts to update item status, the foreground download
 * notification, and its own re-broadcasts. onCreate must run before any command or receiver,
 * because it sets the broadcaster and registers the four receivers. The activeDownloads counter,
 * the pending set, the saving and loading names, and the change and save timestamps together
 * decide when the service leaves the foreground and when it saves. A static registry lets other
 * components look up a map by its cache filename.
 */
package fine.radio.bigband;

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
 * Takes commands either as onStartCommand actions or as direct calls through the binder, and
 * implements PendingCacheTask so status and progress updates land in the current map.
 */
public class AudioCacheService
    extends Service
    implements PendingCacheTask {

    /**
     * Shared by every instance and created lazily on first registration; ConcurrentHashMap rejects
     * null keys and values, which is why registerMap and findMap screen names and maps first.
     */
    private static Map<String,AudioCacheMap> mapRegistry;

    /**
     * Name of the cache file the current map belongs to; SAVE_CACHE and LOAD_CACHE fall back to it
     * when no filename extra is given, and download broadcasts compare against it to decide
     * sameFile.
     */
    String
        currentFilename = "";

    LocalBroadcastManager
        broadcaster;

    /**
     * Stamped on every status change and after each load or merge; compared with lastSaveTime to
     * tell whether the map has unsaved changes.
     */
    private long
        lastChangeTime;

    /**
     * Set only when the saver reports SAVED for the name in savingFilename.
     */
    private long
        lastSaveTime;

    /**
     * Counts downloads that keep the service in the foreground; startDownload increments it and
     * finishDownload decrements it.
     */
    private int
        activeDownloads;

    /**
     * URIs whose download is in flight; it is null rather than empty when nothing is pending, so
     * isPending can skip the lookup.
     */
    private Set<String>
        pendingDownloads;

    private NotificationCompat.Builder
        notificationBuilder;

    private NotificationManager
        notificationManager;

    /**
     * Name of the save in flight, or empty; saveFile refuses a second save of the same name, and
     * saver broadcasts for any other name are ignored.
     */
    private String
        savingFilename;

    /**
     * Name of the load in flight, or empty; plays the same role for loads that savingFilename
     * plays for saves.
     */
    private String
        loadingFilename;

    /**
     * A load waiting for a save to end; each saver outcome starts it with loadCache, and loadCache
     * clears it when it starts that name.
     */
    private String
        queuedFilename = "";

    private FileDownloaderReceiver
        downloaderReceiver;

    private AudioCacheSaverReceiver
        saverReceiver;

    private AudioCacheUpdaterReceiver
        updaterReceiver;

    private AudioCacheLoaderReceiver
        loaderReceiver;

    /**
     * Relays the map's own deletion results as DELETED or ERROR broadcasts; it is re-attached to
     * whichever map becomes current.
     */
    private AudioCacheMap.Listener
        mapListener = new AudioCacheMap.Listener() {
            @Override
            public final void onFileDeleted(String from, String path, boolean deleted) {
                // A false result produces a localized error that carries the path rather than a
                // DELETED broadcast.
                if (deleted) {
                    broadcastDeleted(from, path);
                }
                else {
                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file,path));
                }
            }
        };

    /**
     * Created at construction with the deletion listener, but the status listener is attached only
     * in onCreate or when a map is selected or merged.
     */
    AudioCacheMap
        cacheMap = new AudioCacheMap(mapListener);

    private StatusCallback
        externalStatusListener;

    /**
     * Receives every status change from the current map and turns it into a STATUS_CHANGE
     * broadcast carrying the status enum name and the item key.
     */
    private StatusCallback
        statusListener = new StatusCallback() {

            @Override
            public final void onStatusChanged(String from, CacheItem.Status status) {
                // Any status change marks the map as changed, so hasNewerChanges stays true until
                // a later SAVED, and saveIfChanged or an ONLY_IF_CHANGED save will write it.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();

                intent.setAction("fine.radio.bigband.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra("fine.radio.bigband.extra.STATUS", status.name());
                intent.putExtra("fine.radio.bigband.extra.FILE", from);

                broadcaster.sendBroadcast(intent);

                // The optional external callback sees the change after the broadcast has gone out.
                if (externalStatusListener != null) {
                    externalStatusListener.onStatusChanged(from,status);
                }
            }

        };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a LocalBinder holding this instance, so in-process clients call the
        // public methods directly instead of sending intents.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate () {
        super.onCreate();

        IntentFilter
            filter;

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the id here must match the one
        // getNotificationBuilder passes, or the download notification has no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel
                channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // A low-importance, hidden, silent channel keeps download progress from interrupting
            // the user.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Recreates the map if it was cleared or replaced by the EMPTY sentinel, so later calls
        // find a usable map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Attaching the status listener here makes later changes reach broadcasts and
        // lastChangeTime.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, so a receiver is never
        // registered twice; onDestroy nulls the fields again after unregistering.
        if (downloaderReceiver == null) {
            filter = new IntentFilter("fine.radio.bigband.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("fine.radio.bigband.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("fine.radio.bigband.FileDownloader.broadcast.PROGRESS");
            filter.addAction("fine.radio.bigband.FileDownloader.broadcast.CANCELLED");
            filter.addAction("fine.radio.bigband.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("fine.radio.bigband.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("fine.radio.bigband.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("fine.radio.bigband.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver,filter);
                // With the saver receiver newly registered, no save is in flight, so the guard in
                // saveFile starts clear.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("fine.radio.bigband.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("fine.radio.bigband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("fine.radio.bigband.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("fine.radio.bigband.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver,filter);
                loadingFilename = "";
            }
        }

        // The updater receiver listens for results of requestUpdate, which records downloads that
        // belong to another cache file.
        if (updaterReceiver == null) {
            filter = new IntentFilter("fine.radio.bigband.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("fine.radio.bigband.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("fine.radio.bigband.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    @Override
    public void onDestroy () {

        // Receivers are removed first, so no broadcast can arrive while the map is being torn down
        // below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged means a save still in flight for the
            // current name cannot block this final save.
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

        // Must run while cacheMap is still set, since saveFile hands the current map to the
        // registry for the saver.
        saveIfChanged();

        // The map may stay in the registry after the service is gone, so its listeners are
        // detached to stop it calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind rather than onBind for clients that bind
        // again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START and SET_ITEM do nothing beyond getting the
        // service started, and unknown actions fall through untouched.
        String
            action = intent.getAction();

        if (action.equals("fine.radio.bigband.AudioCache.action.START")) {

        }
        else
        if (action.equals("fine.radio.bigband.AudioCache.action.SAVE_CACHE")) {
            String
                filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");

            // A null or empty FILENAME extra falls back to currentFilename; if that is empty too,
            // saveFile rejects the empty name and nothing happens.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED absent or false the save always runs; with it true, the save
            // runs only when a change is newer than the last save, for example change at 1000 ms
            // and save at 900 ms.
            if (!intent.getBooleanExtra("fine.radio.bigband.extra.ONLY_IF_CHANGED",false) || hasNewerChanges()) {
                saveCache(filename);
            }
        }
        else
        if (action.equals("fine.radio.bigband.AudioCache.action.LOAD_CACHE")) {
            String
                filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // loadCache ignores the request if the same name is already loading.
            loadCache(filename);
        }
        else
        if (action.equals("fine.radio.bigband.AudioCache.action.SET_ITEM")) {

        }
        else
        if (action.equals("fine.radio.bigband.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE only decides whether an existing cached file short-circuits the request;
            // the autoplay PendingIntent is passed through unchanged.
            startDownload(
                intent.getStringExtra("fine.radio.bigband.extra.FROM_URI"),
                intent.getBooleanExtra("fine.radio.bigband.extra.OVERWRITE",false),
                intent.getBooleanExtra("fine.radio.bigband.extra.AUTOPLAY",false),
                (PendingIntent) intent.getParcelableExtra("fine.radio.bigband.extra.AUTOPLAY_INTENT"));
        }
        else
        if (action.equals("fine.radio.bigband.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("fine.radio.bigband.extra.FROM_URI"));
        }

        // Not sticky, so the system does not recreate the service by itself with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A null map removes the entry for the name; a null or empty name is ignored either way.
     */
    public static void registerMap(String filename,AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (mapRegistry == null) {
                mapRegistry = new ConcurrentHashMap<>();
            }
            if (mapRegistry != null) {
                if (map != null) {
                    mapRegistry.put(filename,map);
                }
                else {
                    mapRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (mapRegistry != null) {
                return mapRegistry.get(filename);
            }
        }
        return null;
    }

    private boolean hasNewerChanges() {
        // Wall-clock comparison: if nothing has changed since the last save, or no change was
        // recorded, this returns false and saves are skipped.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        if (hasNewerChanges()) {
            // Saves under currentFilename; an empty current name makes saveFile do nothing.
            saveFile(currentFilename,cacheMap);
        }
    }

    private void saveFile(String filename,AudioCacheMap map) {
        // Rejects an empty name, a null map, or a save of the same name already in flight; a
        // different name replaces savingFilename, so the earlier save's outcome broadcast no
        // longer matches and is ignored.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent
                intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the filename, so the map has to be registered under
            // that name first for the saver to find it.
            registerMap(filename,map);

            intent.putExtra("fine.radio.bigband.extra.FILENAME", filename);

            savingFilename = filename;

            // Started as a foreground service because the save may outlive the caller; from
            // Android O on, the platform requires the started service to promote itself to the
            // foreground soon after.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void saveCache(String filename) {
        saveFile(filename,cacheMap);
    }

    /**
     * Starts the loader for a cache file; the result arrives later as a loader broadcast handled
     * by AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        // Same guard as saveFile, using loadingFilename. That name is cleared only by a non-merge
        // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent
                intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("fine.radio.bigband.extra.FILENAME", filename);

            loadingFilename = filename;

            // Unlike a save, a load is started with plain startService.
            startService(intent);

            // Starting a load for the queued name satisfies the queue, so it is not started a
            // second time after the next save.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent
            intent = new Intent();

        intent.setAction("fine.radio.bigband.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("fine.radio.bigband.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the named file's map current; with merge true, the map being replaced is folded into
     * the found map through its merge method.
     */
    final void selectFile(String filename,boolean merge) {
        AudioCacheMap
            map = findMap(filename);

        // When no map is registered under the name, a fresh empty map becomes current immediately
        // and a load is requested to fill it.
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerMap(filename,cacheMap);
            loadCache(filename);
        }
        else {
            // An existing map is re-wired to this service's listeners before it becomes current,
            // so its deletions and status changes reach the broadcasts.
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            // The merge is skipped when the found map already is the current one, which keeps a
            // map from merging into itself.
            if (merge) {
                if (cacheMap != null && map != cacheMap) {
                    map.merge(cacheMap);
                }
            }
            cacheMap = map;
        }

        // Set on both paths, so later saves and sameFile checks use the new name.
        currentFilename = filename;
    }

    // Takes over a map loaded from another file, then deletes that file and forgets it.
    static boolean mergeCachedMap(AudioCacheService service,String filename) {
        // The current file is excluded, so a file is never merged into and then deleted from under
        // itself; returns false when that holds or when no map is registered under the name.
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            AudioCacheMap
                map = findMap(filename);

            if (map != null) {
                map.mapListener = service.mapListener;
                map.statusListener = service.statusListener;
                // The found map takes in the current map's entries, then replaces it and is
                // registered under the current name, so the next save writes the combined map to
                // the current file.
                if (map != service.cacheMap && service.cacheMap != null) {
                    map.merge(service.cacheMap);
                }
                service.cacheMap = map;
                // From here the merged map answers to currentFilename; the other name's registry
                // entry is removed further down.
                registerMap(service.currentFilename,service.cacheMap);

                File
                    file = service.getFileStreamPath(filename);

                String
                    filepath = file.getAbsolutePath();

                // Deletion of the other file's stored copy runs asynchronously and its result is
                // ignored.
                if (file.exists()) {
                    FileDeleter
                        deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                            @Override
                            public void onDeleteResult(boolean deleted) {

                            }
                        });

                    deleter.execute(new String[]{filepath});
                }

                // Records in preferences that this file is gone, whether or not a stored file
                // existed.
                markNotFound(service,filename);

                if (filename != null && filename.length() > 0) {
                    if (mapRegistry != null) {
                        mapRegistry.remove(filename);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Writes a boolean under "notfound_" plus the filename in the service's private preferences;
     * apply queues the write in the background without waiting for it.
     */
    private static void markNotFound(Context context,String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences
                prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor
                    edit = prefs.edit();

                if (edit != null) {
                    edit.putBoolean("notfound_"+filename,true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Unlike broadcastError, this names the file and carries a readable message.
     */
    final void broadcastErrorMessage(String file,String message) {
        Intent intent = new Intent();

        intent.setAction("fine.radio.bigband.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("fine.radio.bigband.extra.ERROR_MESSAGE", message);
        intent.putExtra("fine.radio.bigband.extra.FILE", file);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("fine.radio.bigband.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // FILE is set to an empty string, so listeners cannot tie this error to a particular file.
        intent.putExtra("fine.radio.bigband.extra.FILE", "");

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent
            intent = new Intent();

        intent.setAction("fine.radio.bigband.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("fine.radio.bigband.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Calls from PendingCacheTask are dropped once onDestroy has cleared the map; otherwise the
     * change reaches statusListener through the map.
     */
    @Override
    public final void setStatus(String from, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from,status);
        }
    }

    /**
     * Progress goes into the map only; the notification progress bar is driven separately by
     * PROGRESS broadcasts.
     */
    @Override
    public final void setProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from,progress);
        }
    }

    final void broadcastDeleted(String uri,String path) {
        Intent intent = new Intent();

        intent.setAction("fine.radio.bigband.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("fine.radio.bigband.extra.FROM_URI", uri);
        intent.putExtra("fine.radio.bigband.extra.TO_PATH", path);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri,String path) {
        Intent
            intent = new Intent();

        intent.setAction("fine.radio.bigband.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("fine.radio.bigband.extra.FROM_URI", uri);
        intent.putExtra("fine.radio.bigband.extra.TO_PATH", path);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Adding a URI that is already pending has no effect, because the collection is a set.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Static, taking the service explicitly; the set is dropped back to null once its last URI is
     * removed.
     */
    private static void removePendingDownload(AudioCacheService service,String uri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(uri);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null URI and whenever nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Built once and reused; PROGRESS updates only change its text and progress, and
     * setOnlyAlertOnce keeps those repeated notify calls from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

            notificationBuilder.setContentTitle(getString(R.string.status_downloading));

            notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * The count is clamped at zero, so finishing more often than downloads were started cannot
     * make it negative; for example, with two active downloads the first finish leaves one and the
     * service stays in the foreground.
     */
    private static void finishDownload(AudioCacheService service) {
        service.activeDownloads--;
        // When the last download ends, unsaved map changes are written and the notification is
        // removed together with the foreground state.
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0;
            service.saveIfChanged();
            service.stopForeground(true);
        }
    }

    /**
     * A plain request: it does not overwrite or autoplay.
     */
    public final boolean download(String uri) {
        return startDownload(uri,false,false,null);
    }

    /**
     * Returns true when the file is already cached and present, when a download is queued, or when
     * the URI is already pending; returns false when the URI is empty, there is no map, or caching
     * is disabled.
     */
    public final boolean startDownload(String uri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent) {
        // An already-pending URI returns before the counter is touched, so repeated requests do
        // not inflate activeDownloads.
        if (isPending(uri)) {
            return true;
        }

        Notification
            notification = getNotificationBuilder().setContentText("").build();

        // The counter goes up and the service enters the foreground before the request is
        // validated, so every return below either calls finishDownload or leaves a download whose
        // outcome broadcast will.
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Skipped when overwrite is set; a file recorded in the map but missing from disk
            // falls through to a fresh download.
            if (!overwrite && cacheMap.hasFile(uri)) {
                String
                    path = cacheMap.getFilePath(uri);

                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    Intent
                        intent = new Intent();

                    intent.setAction("fine.radio.bigband.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("fine.radio.bigband.extra.FROM_URI", uri);
                    intent.putExtra("fine.radio.bigband.extra.TO_PATH", path);

                    broadcaster.sendBroadcast(intent);

                    // Nothing is downloaded, so the count taken above is given back at once.
                    finishDownload(this);
                    return true;
                }
            }

            // With caching disabled, the request falls through to the failure path at the end.
            if (CacheSettings.isEnabled()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String
                    path = cacheMap.createTempPath(uri);
                // The temp path is stored for the URI before the downloader starts, so TO_PATH is
                // read back from the map rather than taken from createTempPath directly.
                cacheMap.putPath(uri, path);
                Intent
                    intent = new Intent(this, FileDownloader.class);
                intent.putExtra("fine.radio.bigband.extra.FROM_URI", uri);
                // AUDIO_CACHE_FILENAME names the file that owns this request; the downloader
                // echoes it, and the receiver compares it with currentFilename to decide whether
                // this map still owns the result.
                intent.putExtra("fine.radio.bigband.extra.TO_PATH", cacheMap.getFilePath(uri));
                intent.putExtra("fine.radio.bigband.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("fine.radio.bigband.extra.AUTOPLAY", autoplay);
                intent.putExtra("fine.radio.bigband.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("fine.radio.bigband.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("fine.radio.bigband.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the caller's overwrite flag has
                // already been used above.
                intent.putExtra("fine.radio.bigband.extra.OVERWRITE",false);
                ArrayList<String>
                    list = new ArrayList<>();
                list.add("text/html");
                // HTML responses are listed as unacceptable; only audio is asked for in the Accept
                // header.
                intent.putStringArrayListExtra("fine.radio.bigband.extra.UNACCEPTABLE_MIME_TYPES",list);
                startService(intent);
                addPendingDownload(uri);
                // The count stays raised until a DOWNLOADED, CANCELLED or ERROR broadcast for this
                // URI calls finishDownload.
                return true;
            }
        }

        // Invalid input or disabled caching: the count taken above is given back and false is
        // returned.
        finishDownload(this);
        return false;
    }

    /**
     * Returns false unless caching is enabled and the map has a file recorded for the URI; after
     * that it returns true whether or not anything was actually deleted.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && CacheSettings.isEnabled() && cacheMap.hasFile(uri)) {
            final String
                filepath = cacheMap.getFilePath(uri);

            // An empty recorded path skips both branches below and only returns true.
            if (filepath != null && filepath.length() > 0) {
                if (new File(filepath).exists()) {
                    FileDeleter
                        deleter = new FileDeleter(new FileDeleter.DeleteCallback() {

                            @Override
                            public void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setKept(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                    broadcastDeleted(uri,filepath);
                                }
                                else {
                                    broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,filepath));
                                }
                            }
                        });

                    // The state change and DELETED broadcast happen in the callback, after the
                    // background deletion reports success.
                    deleter.execute(new String[]{filepath});

                    return true;
                }
                else {
                    // The file is already gone from disk, so the item is reset at once and no
                    // DELETED broadcast is sent.
                    cacheMap.setKept(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Without a map, callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * True when the map has any entry for the URI, whatever its status, which is broader than
     * isCached.
     */
    public final boolean isQueued(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasFile(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final void setKept(String uri,boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKept(uri,keep);
        }
    }

    // Records a download that belongs to another cache file in that file.
    private static void requestUpdate(AudioCacheService service,String filename,String key,String path,Intent intent) {
        // A missing filename, key or path makes the call a no-op.
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
           return;
        }

        // An explicit action together with a component class makes this an explicit intent aimed
        // at AudioCacheUpdater.
        Intent
            updateIntent = new Intent("fine.radio.bigband.AudioCacheUpdater.action.SET_DOWNLOADED",null,service.getApplicationContext(),AudioCacheUpdater.class);

        if (intent != null) {
            // Copies every extra from the download broadcast, including the AUTOPLAY flag and its
            // PendingIntent, before the specific extras below overwrite any keys they share.
            updateIntent.putExtras(intent.getExtras());
        }

        updateIntent.putExtra("fine.radio.bigband.extra.AUDIO_CACHE_FILENAME", filename);
        updateIntent.putExtra("fine.radio.bigband.extra.KEY", key);
        updateIntent.putExtra("fine.radio.bigband.extra.PATH", path);

        // The updater's outcome returns as an AudioCacheUpdater broadcast handled by
        // AudioCacheUpdaterReceiver.
        ContextCompat.startForegroundService(service, updateIntent);
    }

    /**
     * Returns the part after the last '/', or after the last '\' if there is no '/'; for example
     * "/data/cache/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives "b.mp3", a name with no separator is
     * returned unchanged, and null gives "".
     */
    private static String getFileName(String filename) {
        if (filename == null) {
            return "";
        }

        int
            ix = filename.lastIndexOf('/');

        if (ix < 0) {
            ix = filename.lastIndexOf('\\');
        }

        return ix < 0 ? filename : filename.substring(ix+1);
    }

    /**
     * Turns downloader broadcasts into map status, notification updates and AudioCache
     * re-broadcasts.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String
                action = intent.getAction();

            String
                intentFilename = intent.getStringExtra("fine.radio.bigband.extra.AUDIO_CACHE_FILENAME");

            // A null echoed filename counts as another file; events for other files are still
            // handled when the current map holds the URI.
            boolean
                sameFile = intentFilename != null && intentFilename.equals(currentFilename);

            if ("fine.radio.bigband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String
                    uri = intent.getStringExtra("fine.radio.bigband.extra.FROM_URI");

                // A null or empty TO_PATH is passed on as it is in the re-broadcast.
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {

                    String
                        path = intent.getStringExtra("fine.radio.bigband.extra.TO_PATH");

                    cacheMap.setStatus(uri,CacheItem.Status.DOWNLOADING);

                    // Marking the URI pending here lets the matching DOWNLOADED, CANCELLED or
                    // ERROR end it through finishDownload, even if this instance did not start it.
                    addPendingDownload(uri);

                    Intent
                        newintent = new Intent();

                    newintent.setAction("fine.radio.bigband.AudioCache.broadcast.DOWNLOADING");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);

                    newintent.putExtra("fine.radio.bigband.extra.FROM_URI", uri);
                    newintent.putExtra("fine.radio.bigband.extra.TO_PATH", path);

                    broadcaster.sendBroadcast(newintent);
                }
            }

            // An independent if rather than else-if after the DOWNLOADING block; the two actions
            // exclude each other, so at most one runs.
            if ("fine.radio.bigband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String
                    uri = intent.getStringExtra("fine.radio.bigband.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    // Setting kept before DOWNLOADED means the status listener fires with the item
                    // already marked as kept.
                    if (sameFile || cacheMap.contains(uri)) {
                        String
                            path = intent.getStringExtra("fine.radio.bigband.extra.TO_PATH");

                        cacheMap.setKept(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("fine.radio.bigband.extra.AUTOPLAY",false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("fine.radio.bigband.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before removePendingDownload, since removal would make isPending
                        // false and the counter would never be decremented.
                        boolean
                            countedHere = sameFile || isPending(uri);

                        removePendingDownload(AudioCacheService.this,uri);

                        broadcastDownloaded(uri,path);

                        if (countedHere) {
                            finishDownload(AudioCacheService.this);
                        }
                    }
                    // Runs whether or not the current map handled the URI, so the cache file that
                    // requested the download also records it through the updater.
                    if (!sameFile) {
                        String
                            path = intent.getStringExtra("fine.radio.bigband.extra.TO_PATH");
                        requestUpdate(AudioCacheService.this,intentFilename,uri,path,intent);
                    }
                }
            }
            else
            if ("fine.radio.bigband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String
                    uri = intent.getStringExtra("fine.radio.bigband.extra.FROM_URI");

                // Only ownership is checked here; the notification shows the file name from the
                // path and the byte counts.
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {
                    String
                        message = "";
                    long
                        progressBytes = intent.getLongExtra("fine.radio.bigband.extra.PROGRESS_BYTES",0);
                    long
                        totalBytes = intent.getLongExtra("fine.radio.bigband.extra.TOTAL_BYTES",0);
                    String
                        path = intent.getStringExtra("fine.radio.bigband.extra.TO_PATH");

                    if (path != null) {
                        message = getFileName(path);
                    }

                    // The byte counts are cast to int for the progress bar; when the total is
                    // unknown, both default to zero.
                    Notification notification = getNotificationBuilder().setContentText(message).setProgress((int) totalBytes,(int) progressBytes,false).build();

                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }
            else
            if ("fine.radio.bigband.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String
                    uri = intent.getStringExtra("fine.radio.bigband.extra.FROM_URI");

                // Status becomes CANCELLED for an owned URI, but the counter only drops if this
                // service counted the download.
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    // The same ownership test as for DOWNLOADED; here removal may run first
                    // because the result is not needed again.
                    if (sameFile || isPending(uri)) {
                        removePendingDownload(AudioCacheService.this, uri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
            else
            if ("fine.radio.bigband.FileDownloader.broadcast.ERROR".equals(action)) {
                String
                    uri = intent.getStringExtra("fine.radio.bigband.extra.FROM_URI");

                // A non-empty downloader message is re-broadcast without a FILE extra; otherwise
                // the generic error with an empty FILE is sent.
                if (uri != null && uri.length() > 0 && (sameFile || cacheMap.contains(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                    String
                        message = intent.getStringExtra("fine.radio.bigband.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        Intent
                            newintent = new Intent();

                        newintent.setAction("fine.radio.bigband.AudioCache.broadcast.ERROR");
                        newintent.addCategory(Intent.CATEGORY_DEFAULT);

                        newintent.putExtra("fine.radio.bigband.extra.ERROR_MESSAGE", message);

                        broadcaster.sendBroadcast(newintent);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (sameFile || isPending(uri)) {
                        removePendingDownload(AudioCacheService.this, uri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Ends a save: only broadcasts for the name in savingFilename count, then the save slot is
     * freed and any queued load starts.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String
                action = intent.getAction();

            if ("fine.radio.bigband.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String
                    filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");

                // Matching the name drops results from a save that a later saveFile has already
                // replaced.
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the save time makes hasNewerChanges false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent
                        newintent = new Intent();

                    newintent.setAction("fine.radio.bigband.AudioCache.broadcast.SAVED");
                    newintent.addCategory(Intent.CATEGORY_DEFAULT);

                    newintent.putExtra("fine.radio.bigband.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(newintent);

                    // Freed before loadCache below, so a load that follows the save is not delayed
                    // by the save guard.
                    savingFilename = "";

                    // The same clean-up runs after SAVED, CANCELLED and ERROR, so a queued load
                    // starts whatever the outcome of the save.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else
            if ("fine.radio.bigband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String
                    filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else
            if ("fine.radio.bigband.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String
                    filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The saver's error is reported without a file name or message.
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
     * Ends a cross-file download: it relays the result and gives back the counter only for URIs
     * this service marked pending.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String
                action = intent.getAction();

            if ("fine.radio.bigband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String
                    key = intent.getStringExtra("fine.radio.bigband.extra.KEY");

                if (key != null && key.length() > 0) {
                    String
                        path = intent.getStringExtra("fine.radio.bigband.extra.PATH");

                    // Sends the autoplay intent if one came back with the update; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("fine.radio.bigband.extra.AUTOPLAY",false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("fine.radio.bigband.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast on both paths; only a pending key also ends its
                    // download and may take the service out of the foreground.
                    if (isPending(key)) {
                        removePendingDownload(AudioCacheService.this,key);

                        broadcastDownloaded(key,path);

                        finishDownload(AudioCacheService.this);
                    }
                    else {
                        broadcastDownloaded(key,path);
                    }
                }
            }
            else
            if ("fine.radio.bigband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String
                    key = intent.getStringExtra("fine.radio.bigband.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR send no broadcast of their own; they only release a
                    // pending key.
                    if (isPending(key)) {
                        removePendingDownload(AudioCacheService.this,key);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
            else
            if ("fine.radio.bigband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String
                    key = intent.getStringExtra("fine.radio.bigband.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(AudioCacheService.this,key);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Ends a load and, on success, makes the loaded map current or merges it into the current one.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String
                action = intent.getAction();

            if ("fine.radio.bigband.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String
                    filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete loads are handled apart from the load in flight and never
                    // clear loadingFilename; a successful merge counts as a change, so the merged
                    // map is saved later.
                    if (intent.getBooleanExtra("fine.radio.bigband.extra.MERGE_AND_DELETE",false)) {
                        if (mergeCachedMap(AudioCacheService.this,filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFilename)) {
                        // Only a load for the current name becomes the current map; selectFile
                        // with merge true folds the map being replaced into the loaded one, so
                        // entries added while the load ran are kept.
                        selectFile(filename,true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Freed last, after the map switch and the LOADED broadcast.
                        loadingFilename = "";
                    }
                    else
                    if (filename.equals(loadingFilename)) {
                        // The loader has registered the map; only the load in flight ends here.
                        loadingFilename = "";
                    }
                }
            }
            else
            if ("fine.radio.bigband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String
                    filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");
                // A cancellation for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else
            if ("fine.radio.bigband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String
                    filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");

                // A missing file in merge-and-delete mode is only recorded in preferences; the
                // load in flight and its name are left alone.
                if (intent.getBooleanExtra("fine.radio.bigband.extra.MERGE_AND_DELETE",false)) {
                    markNotFound(AudioCacheService.this,filename);
                }
                else
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else
            if ("fine.radio.bigband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String
                    filename = intent.getStringExtra("fine.radio.bigband.extra.FILENAME");

                // Errors from merge-and-delete loads are dropped silently; only an error for the
                // load in flight is reported and frees the name.
                if (!intent.getBooleanExtra("fine.radio.bigband.extra.MERGE_AND_DELETE",false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
