/*
 * Runs an Android service that keeps a map of audio items for one named cache file and starts the
 * helper services that download, load, save and update cache files. Requests arrive through the
 * AudioCacheApi methods or as actions in onStartCommand. download records the item in the current
 * map and starts FileDownloader. Four local broadcast receivers, registered in onCreate, turn each
 * helper's results into status changes, pending-set updates and broadcasts under AudioCache
 * actions. The static audioCaches registry holds maps by cache file name. A counter of outstanding
 * foreground uses keeps the notification up, and when it drops to zero the current map is saved if
 * it changed after its last save.
 */
package com.fenbenex;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by forwarding to currentMap. When currentMap is null, as it is
 * after onDestroy, the methods return "" or CacheItem.empty() or false, or do nothing, instead of
 * failing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file currentMap belongs to, and the tag sent with each download so
     * receivers can recognise their own broadcasts. While it is empty, setCurrent adopts the first
     * name given without saving or replacing the existing map.
     */
    private String currentFilename = "";
    private AudioCacheMap currentMap;
    /**
     * A load put off until the running save ends: every saver outcome starts it through loadFile
     * and clears it, and loadFile or a matching LOADED also clear it once that name is being
     * loaded.
     */
    private String pendingLoadFilename = "";

    /**
     * Source URIs whose download was started or reported as downloading and has not yet finished,
     * been cancelled or failed. It is null rather than empty when there are none, so every reader
     * checks for null first. download uses it to ignore a second request for the same URI.
     */
    private @Nullable Set<String> pendingDownloads;
    /**
     * Each path that lowers it clamps it back to zero, then saves if changed and leaves the
     * foreground, so the count never stays negative.
     */
    private int activeNotifications;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update rewrites the text
     * and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional extra receiver of each status change, called by statusListener after the
     * STATUS_CHANGE broadcast when it is non-null.
     */
    private AudioCacheApi.StatusListener listener;
    private LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Also lets AudioCacheSaverReceiver ignore saver broadcasts about any other name; onCreate and
     * onDestroy reset it to empty.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is working on, or empty. loadFile skips a repeat start for
     * it. Only a LOADED for the current file and matching non-merge CANCELLED, FILE_NOT_FOUND and
     * ERROR broadcasts clear it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // monitor changes & save cache
    private long lastChangeTime;
    /**
     * Both hold System.currentTimeMillis values. lastChangeTime is stamped by each status change
     * and by completed loads and merges; lastSaveTime takes saveStartTime when SAVED arrives. At
     * start both are 0, so nothing counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Given to each map this service creates or adopts, so deletions reported by the map go out as
     * DELETED, or as ERROR carrying the unable_to_delete_file message with the target path.
     */
    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete (@NonNull String from, @NonNull String to, boolean success)
        {
            if (success)
                broadcastDeleted(from, to);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
        }
    };

    /**
     * Capacity passed to each new AudioCacheMap this service creates.
     */
    static int getDefaultCapacity ()
    {
        return 1024;
    }

    /**
     * Each call counts one outstanding foreground use. The receivers count it down when a download
     * ends, and download itself when it starts none, and the service leaves the foreground only
     * when the count reaches zero. Reusing one notification id means each call replaces the shown
     * notification instead of adding another.
     */
    private void startForegroundNotification (Notification notification)
    {
        ++activeNotifications;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Gives back one foreground use. When none is left it clamps the count at zero, saves the
     * current map if it changed, and removes the notification with stopForeground(true). The
     * receivers repeat these same steps inline when a download ends.
     */
    private void stopForegroundNotification ()
    {
        if (--activeNotifications <= 0) {
            activeNotifications = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Gives the service a map at construction, so the API methods work before any cache file is
     * chosen. The status listener is added later in onCreate, because the constructor takes only
     * the delete listener.
     */
    public AudioCacheService ()
    {
        currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    }

    /**
     * Static, so one registry is shared by every instance. It is a ConcurrentHashMap, so
     * concurrent puts, gets and removes need no extra locking. It is created on the first
     * registration.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Stores a map under a non-empty name, or removes that name when the map is null. Null or
     * empty names are ignored, so nothing is ever registered under them.
     */
    public static void registerMap (String filename, AudioCacheMap audioCacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null)
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (audioCaches != null) {
                if (audioCacheMap != null)
                    audioCaches.put(filename, audioCacheMap);
                else
                    audioCaches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, and also before the first registerMap call has
     * created the registry.
     */
    public static AudioCacheMap getMap (String filename)
    {
        if (filename != null && filename.length() > 0 && audioCaches != null)
            return audioCaches.get(filename);
        return null;
    }

    /**
     * Records a boolean under notfound_ plus the name in the private AudioCacheService
     * preferences. mergeAndDelete reads the same key and skips such files. apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound (Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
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
     * The map is registered before the saver starts so that AudioCacheSaver can look it up by name
     * with getMap. savingFilename stays set until a SAVED, CANCELLED or ERROR broadcast for that
     * name clears it. Until then, further saves of the same file are dropped. Its start time
     * becomes lastSaveTime on SAVED, so a change made while it runs still counts as unsaved. On API
     * 26 and later, a service started with startForegroundService must call startForeground
     * promptly.
     */
    private void saveCache (String filename, AudioCacheMap audioCacheMap)
    {
        // save cache to an audiocache file
        if (filename != null && filename.length() > 0 && audioCacheMap != null) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, audioCacheMap);
                saveIntent.putExtra("com.fenbenex.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no registered map for filename, the map in use (with saveOnLoad) or a fresh empty map
     * (without) becomes current, is registered under that name and the loader is started. The
     * loader's LOADED broadcast calls back here with saveOnLoad true and then finds the registered
     * map. When a map is found, both listeners are reattached. With saveOnLoad, merge(currentMap)
     * is called on it so entries of the outgoing map are kept, and it becomes the current map.
     */
    private void setCurrentFile (String filename, boolean saveOnLoad)
    {
        AudioCacheMap loadedMap = getMap(filename);
        if (loadedMap == null) {
            if (!saveOnLoad) {
                // A new map needs statusListener set by hand, because the constructor only takes
                // the delete listener.
                currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
                currentMap.statusListener = statusListener;
            }
            registerMap(filename, currentMap);
            loadFile(filename);
        } else {
            loadedMap.deleteListener = deleteListener;
            loadedMap.statusListener = statusListener;
            if (saveOnLoad && currentMap != null && loadedMap != currentMap) {
                // possibly new downloads added, save them
                loadedMap.merge(currentMap);
            }
            currentMap = loadedMap;
        }
        // Set in both branches, so a FileDownloader broadcast tagged with the new name counts as
        // the current map's even while that file is still loading.
        currentFilename = filename;
    }

    private void saveIfChanged ()
    {
        // Called when the foreground count reaches zero and from onDestroy. It saves under
        // currentFilename, so nothing is written while that name is empty, because saveCache
        // ignores empty names.
        if (hasChangedSinceSave()) {
            // current map has changed since last save, save it now
            saveCache(currentFilename, currentMap);
        }
    }

    private void broadcastAlreadyInCache (@NonNull String from, @NonNull String file)
    {
        // broadcast that the requested audio file is already in the cache
        Intent intent = new Intent();
        // Sent instead of a download when the URI is already stored and its file exists; it
        // carries the source URI and the local path.
        intent.setAction("com.fenbenex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.extra.FROM_URI", from);
        intent.putExtra("com.fenbenex.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave ()
    {
        // return true if current map has changed since last save
        return lastChangeTime > lastSaveTime;
    }

    // get the notification builder
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        // Tied to the audio_cache channel that onCreate creates on API 26 and later.
        // setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing
        // stops the user from swiping it away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // extract basename from a full file path
    @NonNull
    static String baseName (String path)
    {
        String filename = "";

        if (path != null) {
            // A backslash is looked for only when the path has no forward slash. Examples:
            // "/a/b.mp3" gives "b.mp3"; "x\y.mp3" gives "y.mp3"; "a/b\c" gives "b\c"; "c.mp3" is
            // returned unchanged; null gives an empty string.
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash < 0)
                lastSlash = path.lastIndexOf('\\');
            if (lastSlash >= 0)
                filename = path.substring(lastSlash + 1);
            else
                filename = path;
        }

        return filename;
    }

    // save current audio cache map
    private void saveCurrent (String filename)
    {
        // Writes currentMap under the given name through saveCache, so the same skip for a save
        // already running for that name applies.
        saveCache(filename, currentMap);
    }

    // keep track of pending downloads
    private void addPending (String from)
    {
        // Creates the set on first use. Adding a URI twice, as download and a later DOWNLOADING
        // broadcast both do, leaves a single entry.
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        pendingDownloads.add(from);
    }

    // load the given audio cache file
    final void loadFile (String filename)
    {
        // A repeat request for the name already loading is dropped until a loader broadcast clears
        // loadingFilename. Starting the load also clears a matching deferred load, so that load is
        // not started a second time after the next save.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.fenbenex.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if (filename.equals(pendingLoadFilename))
                    pendingLoadFilename = "";
            }
        }
    }

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which is what makes
     * hasChangedSinceSave true, then broadcasts STATUS_CHANGE and finally calls the optional
     * listener.
     */
    private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged (@NonNull String uri, @NonNull CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatus(uri, status);
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    };

    //region interface methods

    public final void setProgress (@NonNull String from, int progress)
    {
        // This setter and the next three pass straight to the current map and are ignored once
        // onDestroy has cleared it.
        if (currentMap != null)
            currentMap.setProgress(from, progress);
    }

    public final void setProgressWithStatus (@NonNull String from, int progress, CacheItem.Status status)
    {
        if (currentMap != null)
            currentMap.setProgressWithStatus(from, progress, status);
    }

    public final void setStatus (@NonNull String uri, CacheItem.Status status)
    {
        if (currentMap != null)
            currentMap.setStatus(uri, status);
    }

    public final void setCompleted (@NonNull String from, boolean completed)
    {
        if (currentMap != null)
            currentMap.setCompleted(from, completed);
    }

    /**
     * Returns true when the URI is already pending, is already stored with an existing file, or a
     * download was started. It returns false for a null or empty URI, a cleared map, or no
     * network. Example: a first call for a new URI raises the foreground count to 1 and adds the
     * URI to pendingDownloads; a second call before that download ends returns true at once and
     * leaves the count at 1.
     */
    public final boolean download (String from, boolean overwrite, boolean startPlayer, PendingIntent autoplayIntent)
    {
        if (isPending(from))
            return true;

        // mandatory foreground notification, even though we don't have a file name yet
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentMap != null && from != null && from.length() > 0) {
            // With overwrite false, a stored item whose file still exists is marked READY and the
            // foreground use just taken is given back. A stored item whose file has gone falls
            // through and is downloaded again.
            if (!overwrite && currentMap.isStored(from)) {
                // desired file already present
                String file = currentMap.getFilePath(from);
                if (new File(file).exists()) {
                    currentMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, file);
                    stopForegroundNotification();
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                // ok to download desired audio file
                currentMap.setStatus(from, CacheItem.Status.QUEUED);
                // ensure directory exists
                new File(currentMap.getCacheDirectory()).mkdirs();
                // add file to cache map
                String uniqueFilename = currentMap.makeUniqueFilename(from);
                // The target name is added to the map before the downloader starts, so getFilePath
                // below returns the path the downloader is told to write to.
                currentMap.add(from, uniqueFilename);
                // start downloading target file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.fenbenex.extra.FROM_URI", from);
                intent.putExtra("com.fenbenex.extra.TO_PATH", currentMap.getFilePath(from));
                intent.putExtra("com.fenbenex.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.fenbenex.extra.AUTOPLAY", startPlayer);
                // let downloader know which audio cache file wants to be updated
                intent.putExtra("com.fenbenex.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.fenbenex.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.fenbenex.extra.AUTOPLAY_INTENT", autoplayIntent);
                // don't clobber existing file
                intent.putExtra("com.fenbenex.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.fenbenex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI becomes pending only after the request is sent. The foreground use taken
                // above stays counted until a receiver sees this download end.
                addPending(from);
                return true;
            }
        }
        // Reached for an empty URI, a cleared map, or no network; gives back the foreground use
        // taken at the start.
        stopForegroundNotification();
        return false;
    }

    public final @NonNull String getCacheDirectory ()
    {
        if (currentMap != null)
            return currentMap.getCacheDirectory();
        return "";
    }

    /**
     * A plain download: an existing stored file is kept and no player is started.
     */
    public final boolean queueDownload (String from)
    {
        return download(from, false, false, null);
    }

    public final void cancelDownload (String from)
    {
        // Only QUEUED or DOWNLOADING items are cancelled, and the request to FileDownloader is
        // tagged with currentFilename. The item's status and the foreground count change only when
        // the CANCELLED broadcast comes back. Other statuses and empty URIs do nothing.
        if (currentMap != null && from != null && from.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // cancel downloader if mapped to audioCacheFile
                Intent dlIntent = new Intent("com.fenbenex.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                dlIntent.putExtra("com.fenbenex.extra.FROM_URI", from);
                dlIntent.putExtra("com.fenbenex.extra.TIMESTAMP", System.currentTimeMillis());
                dlIntent.putExtra("com.fenbenex.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(dlIntent);
                return;
            }
        }
    }

    public final boolean delete (final String from)
    {
        // Returns true as soon as a stored item is found, before any file deletion finishes; the
        // outcome arrives later as DELETED or ERROR broadcasts. It returns false for an empty URI,
        // a cleared map, no network, or an item not stored. A stored item with an empty path also
        // returns true and changes nothing.
        if (currentMap != null && from != null && from.length() > 0 && NetworkUtil.isAvailable() && currentMap.isStored(from)) {
            final String file = currentMap.getFilePath(from);
            if (file != null && file.length() > 0) {
                if (new File(file).exists()) {
                    // delete the associated audio file; the map may be gone from the field by then
                    final AudioCacheMap map = currentMap;
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onResult (boolean success)
                        {
                            if (success) {
                                // clear file path
                                map.setCompleted(from, false);
                                // set the status
                                map.setStatus(from, CacheItem.Status.READY);
                                // broadcast that audio file was deleted
                                broadcastDeleted(from, file);
                            } else {
                                // unable to delete file
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, file));
                            }
                        }
                    }).execute(file);
                } else {
                    // file has already been deleted, just clear file path
                    currentMap.setCompleted(from, false);
                    // Unlike the branch that deletes the file, this one sends no DELETED
                    // broadcast.
                    currentMap.setStatus(from, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @NonNull
    public final CacheItem getItem (String from)
    {
        // Falls back to CacheItem.empty(), so callers never receive null.
        if (currentMap != null)
            return currentMap.getItem(from);
        return CacheItem.empty();
    }

    public final boolean isCached (String from)
    {
        // isCached and isStored come from the map: download and delete test isStored, while the
        // receivers test isCached to decide whether a broadcast concerns the current map.
        if (currentMap != null)
            return currentMap.isCached(from);
        return false;
    }

    public final boolean isStored (String from)
    {
        if (currentMap != null)
            return currentMap.isStored(from);
        return false;
    }

    @NonNull
    public final String getFilePath (String from)
    {
        if (currentMap != null)
            return currentMap.getFilePath(from);
        return "";
    }

    @NonNull
    public final String getCacheKey (String to)
    {
        if (currentMap != null)
            return currentMap.getCacheKey(to);
        return "";
    }

    //endregion interface methods

    //region broadcasting

    // broadcast that a file was downloaded
    final void broadcastDownloaded (String from, String file)
    {
        // Sent by the downloader receiver for the current map and by the updater receiver for
        // other cache files, always with the source URI and the local path.
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.extra.FROM_URI", from);
        intent.putExtra("com.fenbenex.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast that a file was loaded
    final void broadcastLoaded (String filename)
    {
        // Sent after a normal load of the current file and after a merge-and-delete. In both cases
        // it carries the name of the loaded file, which after a merge is not currentFilename.
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast loading cancelled
    final void broadcastCancelled (final @NonNull String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast that a file was deleted
    final void broadcastDeleted (@NonNull String from, @NonNull String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.extra.FROM_URI", from);
        intent.putExtra("com.fenbenex.extra.TO_PATH", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast a general error
    final void broadcastError ()
    {
        // Carries FILE as an empty string and no ERROR_MESSAGE, so receivers cannot tell which
        // item or file failed.
        Intent intent = new Intent("com.fenbenex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast an error that occurred during deletion
    final void broadcastErrorMessage (@NonNull String from, @NonNull String errorMessage)
    {
        // Here FILE holds the source URI and the text goes in ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.fenbenex.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcast a change in status
    final void broadcastStatus (@NonNull String uri, @NonNull CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, which the SET_ITEM action of onStartCommand turns
        // back into a Status with valueOf.
        intent.putExtra("com.fenbenex.extra.STATUS", status.name());
        intent.putExtra("com.fenbenex.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    //endregion broadcasting

    public final void setCurrent (@NonNull String filename)
    {
        // Example: with current file a and map M, setCurrent(b) registers M under a, saves it as
        // a, then switches to the map registered for b, or to a new empty map loaded from b. With
        // no current name yet, the existing map is kept and becomes b's, so items added before any
        // file was chosen stay. An equal name or an empty name does nothing.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    // NOOP
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                registerMap(currentFilename, currentMap);
                // save previous contents of cache
                saveCurrent(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    // merge the given audio cache file into the current map and delete it
    public final void mergeAndDelete (@NonNull String filename)
    {
        // Asks the loader for the named file with MERGE_AND_DELETE set; AudioCacheLoaderReceiver
        // then completes the merge and deletes the file. Names flagged by markNotFound and the
        // current file itself are skipped.
        if (filename.length() > 0) {
            // check if file marked as not found
            boolean marked = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    marked = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!marked && !filename.equals(currentFilename)) {
                Intent merge = new Intent(this, AudioCacheLoader.class);
                merge.putExtra("com.fenbenex.extra.FILENAME", filename);
                merge.putExtra("com.fenbenex.extra.MERGE_AND_DELETE", true);
                startService(merge);
            }
        }
    }

    final boolean isPending (String from)
    {
        return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
    }

    /**
     * LocalBroadcastManager delivers these broadcasts on the main thread. A broadcast concerns the
     * current map when it is tagged with currentFilename or its URI is cached there. Only then
     * does the item's status change, and only a tagged or pending URI releases a foreground use.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.fenbenex.extra.AUDIO_CACHE_FILENAME");
            boolean isKnownFile = audioCacheFileName != null && audioCacheFileName.equals(currentFilename);

            if ("com.fenbenex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.fenbenex.extra.FROM_URI");
                // Marks the item DOWNLOADING, adds the URI to the pending set in case it was not
                // started here, and passes the event on under the AudioCache DOWNLOADING action.
                if (from != null && from.length() > 0 &&
                        (isKnownFile || currentMap.isCached(from))) {
                    String file = intent.getStringExtra("com.fenbenex.extra.TO_PATH");
                    currentMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPending(from);
                    Intent downloading = new Intent();
                    downloading.setAction("com.fenbenex.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.fenbenex.extra.FROM_URI", from);
                    downloading.putExtra("com.fenbenex.extra.TO_PATH", file);
                    localBroadcastManager.sendBroadcast(downloading);
                }
            }

            if ("com.fenbenex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // audio cache item has finished downloading
                final String from = intent.getStringExtra("com.fenbenex.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isKnownFile || currentMap.isCached(from)) {
                        String file = intent.getStringExtra("com.fenbenex.extra.TO_PATH");

                        currentMap.setCompleted(from, true);
                        currentMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // autoplay audio file if necessary
                        boolean decremented = false;
                        // A CanceledException from the player intent is ignored, so the download
                        // is still recorded and broadcast.
                        if (intent.getBooleanExtra("com.fenbenex.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenbenex.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Checked before the URI is removed from the pending set below; doing it
                        // afterwards would make an untagged download never release its foreground
                        // use.
                        if (isKnownFile || isPending(from)) {
                            decremented = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(from, file);

                        // Same release steps as stopForegroundNotification: clamp at zero, save if
                        // changed, leave the foreground.
                        if (decremented) {
                            --activeNotifications;

                            if (activeNotifications <= 0) {
                                activeNotifications = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // also update the non-current audio cache file maps
                    if (!isKnownFile) {
                        // For a download tagged with another cache file, AudioCacheUpdater is
                        // asked to record it there. It receives all of the downloader's extras
                        // plus the file name, key and path. Its SAVED, CANCELLED or ERROR
                        // broadcast later reaches AudioCacheUpdaterReceiver, which releases the
                        // foreground use if the URI is still pending.
                        String file = intent.getStringExtra("com.fenbenex.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                from != null && !from.isEmpty() && file != null && !file.isEmpty()) {
                            Intent updateIntent = new Intent("com.fenbenex.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.fenbenex.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.fenbenex.extra.KEY", from);
                            updateIntent.putExtra("com.fenbenex.extra.PATH", file);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.fenbenex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.fenbenex.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (isKnownFile || currentMap.isCached(from))) {
                    // Received bytes and total bytes are read as longs, defaulting to 0 when
                    // missing, and passed as ints. Reusing the startForeground id makes notify
                    // replace the foreground notification in place.
                    long progress = intent.getLongExtra("com.fenbenex.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.fenbenex.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.fenbenex.extra.TO_PATH");
                    if (filename != null)
                        filename = baseName(filename);
                    else
                        filename = "";

                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int)contentLength, (int)progress, false)
                                    .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.fenbenex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.fenbenex.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (isKnownFile || currentMap.isCached(from))) {
                    // Marks the item CANCELLED. For a tagged or pending URI it then drops the URI
                    // from the pending set and releases one foreground use.
                    currentMap.setStatus(from, CacheItem.Status.CANCELLED);
                    if (isKnownFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeNotifications;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenbenex.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.fenbenex.extra.FROM_URI");
                if (from != null && from.length() > 0 &&
                        (isKnownFile || currentMap.isCached(from))) {
                    currentMap.setStatus(from, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on in the FILE extra; without one,
                    // broadcastError sends an empty FILE. Either way a tagged or pending URI then
                    // releases its foreground use.
                    String localizedError = intent.getStringExtra("com.fenbenex.extra.ERROR_MESSAGE");
                    if (localizedError != null && localizedError.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.fenbenex.AudioCache.broadcast.ERROR");
                        error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.fenbenex.extra.FILE", localizedError);
                        localBroadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                    if (isKnownFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeNotifications;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            // MERGE_AND_DELETE picks one of two modes. A normal load completes only when it names
            // the current file. A merge folds currentMap into the loaded map, adopts that map,
            // deletes the loaded file and flags its name.
            if ("com.fenbenex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.fenbenex.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge loaded map into current map and delete the loaded file
                        boolean okToDelete = false;
                        // The map registered under the merged file's name replaces currentMap and
                        // is registered again under currentFilename, so entries from both end up
                        // in one map kept for the current file.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // get merging map
                            AudioCacheMap audioCacheMap = getMap(filename);
                            if (audioCacheMap != null) {
                                // merge maps
                                if (audioCacheMap != null) {
                                    audioCacheMap.deleteListener = deleteListener;
                                    audioCacheMap.statusListener = statusListener;
                                    // possibly new downloads added, save them
                                    if (audioCacheMap != currentMap && currentMap != null)
                                        audioCacheMap.merge(currentMap);
                                    currentMap = audioCacheMap;
                                    registerMap(currentFilename, currentMap);
                                }
                                // delete unused file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override public void onResult (boolean success) {
                                            // the result of deleting the unused file is not needed
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // remove from cache
                                if (filename != null && filename.length() > 0 && audioCaches != null)
                                    audioCaches.remove(filename);
                                okToDelete = true;
                            }
                        }
                        if (okToDelete) {
                            // Stamping a change marks the merged map as unsaved, so the next time
                            // the foreground count reaches zero, or onDestroy, writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // setCurrentFile with saveOnLoad lets the loaded map take over, and
                        // merge(currentMap) keeps downloads added while the load ran.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFilename))
                            pendingLoadFilename = "";
                        // The loaded contents count as a change, so the merged result is saved at
                        // the next save point.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenbenex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
                // Only a cancellation for the file being loaded is passed on; any other
                // cancellation is dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenbenex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenbenex.extra.MERGE_AND_DELETE", false);
                // For a merge load the name is flagged, so mergeAndDelete will not ask for it
                // again. For a normal load of the file being loaded it becomes a general ERROR
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenbenex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenbenex.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without flagging, so a later mergeAndDelete may
                // ask for the same file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A saver broadcast is handled only for the file currently being saved. Every outcome clears
     * savingFilename, so the same file can be saved again, and starts any deferred load.
     * lastSaveTime moves only on SAVED, to the time that save started, so after a cancelled or
     * failed save, or a change made during the save, hasChangedSinceSave stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenbenex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save started at 2000 and SAVED handled at 3000 set lastSaveTime
                    // to 2000, so a status change stamped at 2500 still makes hasChangedSinceSave
                    // true.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.fenbenex.AudioCache.broadcast.SAVED");
                    saved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.fenbenex.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFilename = "";
                    // loadFile skips a name equal to loadingFilename without clearing the deferred
                    // name, so it is cleared here as well.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // finally load the pending filename
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.fenbenex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // finally load the pending filename
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.fenbenex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // finally load the pending filename
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater requests sent for downloads tagged with a non-current
     * cache file. A SAVED broadcast always reports DOWNLOADED and may start the player. A pending
     * URI also leaves the pending set and releases one foreground use on SAVED, CANCELLED or
     * ERROR; a URI that is not pending does neither.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenbenex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.fenbenex.extra.KEY");
                if (from != null && from.length() > 0) {
                    String path = intent.getStringExtra("com.fenbenex.extra.PATH");
                    // auto-play if necessary
                    boolean autoPlay = intent.getBooleanExtra("com.fenbenex.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenbenex.extra.AUTOPLAY_INTENT");
                        // As in the downloader receiver, a CanceledException is ignored so the
                        // download is still reported.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, path);
                        --activeNotifications;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, path);
                    }
                }
            } else if ("com.fenbenex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.fenbenex.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeNotifications;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenbenex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.fenbenex.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        --activeNotifications;
                        if (activeNotifications <= 0) {
                            activeNotifications = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    //region AudioCacheService Overrides

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Set up before any request can reach download or delete, which both ask
        // NetworkUtil.isAvailable.
        NetworkUtil.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // The channel id matches the one used in getNotificationBuilder. It has low
            // importance, no badge, lights or vibration, and is hidden on the lock screen.
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // cache service should have a map to use, even if not current
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        currentMap.statusListener = statusListener;
        // listen to downloader broadcasts
        if (downloaderReceiver == null) {
            // Each receiver is created only once. LocalBroadcastManager only delivers broadcasts
            // sent inside this process, so the helper services must send theirs through it.
            IntentFilter intentFilter = new IntentFilter("com.fenbenex.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.fenbenex.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.fenbenex.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.fenbenex.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenbenex.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        // listen to AudioCacheSaver broadcasts
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenbenex.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.fenbenex.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.fenbenex.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save marked as running, so the first save of any name goes ahead.
                savingFilename = "";
            }
        }
        // listen to AudioCacheLoader broadcasts
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenbenex.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.fenbenex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.fenbenex.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.fenbenex.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise starts with no load running, so loadFile accepts the first name it is
                // given.
                loadingFilename = "";
            }
        }
        // listen to AudioCacheUpdater broadcasts
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenbenex.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.fenbenex.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.fenbenex.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy ()
    {
        // Receivers are unregistered first, so no later helper broadcast reaches this instance
        // while its map is being saved and detached.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save starts after the saver receiver is gone, so its SAVED broadcast is not handled
        // here and lastSaveTime does not move.
        saveIfChanged();
        // The map may still be in the static registry. Detaching both listeners stops it calling
        // back into this service, and afterwards the API methods see a null map.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory ()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Every path returns START_NOT_STICKY, so the system does not restart the service with a
        // null intent after killing it.
        final String action = intent.getAction();
        // START does nothing more than start the service, which runs onCreate the first time.
        if (action.equals("com.fenbenex.AudioCache.action.START")) {
        } else if (action.equals("com.fenbenex.AudioCache.action.DOWNLOAD")) {
            // download
            String from = intent.getStringExtra("com.fenbenex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenbenex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenbenex.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenbenex.extra.AUTOPLAY_INTENT");
            // The boolean result is ignored here; outcomes are reported only through broadcasts.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.fenbenex.AudioCache.action.DELETE")) {
            // delete
            String from = intent.getStringExtra("com.fenbenex.extra.FROM_URI");
            delete(from);
        } else if (action.equals("com.fenbenex.AudioCache.action.SAVE_CACHE")) {
            // save audio cache
            String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. ONLY_IF_CHANGED skips the
            // save when nothing changed after the last successful one.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            if (intent.getBooleanExtra("com.fenbenex.extra.ONLY_IF_CHANGED", false) && !hasChangedSinceSave())
                return START_NOT_STICKY;
            saveCurrent(filename);
        } else if (action.equals("com.fenbenex.AudioCache.action.LOAD_CACHE")) {
            // load audio cache
            String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
            // Same fallback as SAVE_CACHE; if both names are empty, loadFile does nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.fenbenex.AudioCache.action.SET_ITEM")) {
            // set item in current map
            setStatus(intent.getStringExtra("com.fenbenex.extra.FROM_URI"),
                    CacheItem.Status.valueOf(intent.getStringExtra("com.fenbenex.extra.STATUS")));
        }
        return START_NOT_STICKY;
    }

    @Override public void onTaskRemoved (Intent rootIntent)
    {
        //called when user swipes app off the screen, for example
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again. A started service
     * keeps running after every client has unbound.
     */
    @Override
    public boolean onUnbind (Intent intent)
    {
        // All clients have unbound with unbindService()
        return true;
    }

    //endregion AudioCacheService Overrides
}
