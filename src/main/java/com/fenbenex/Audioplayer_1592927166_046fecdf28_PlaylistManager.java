/*
 * Runs playlist load, expand and save jobs one at a time on a background worker and reports each
 * outcome through local broadcasts. The intent's action picks the branch in onHandleIntent.
 * Loading reads a file through a PlaylistLoader and may reject it as stale. Expanding appends
 * string-array resources to the current playlist through a PlaylistExpander and may then save it,
 * and saving writes the current playlist to a file. The last loaded or expanded playlist sits in a
 * static field shared with other code, and each stage records a LoadStatus both in memory and in
 * shared preferences so the static query helpers can check progress from any context.
 */
package com.fenbenex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592927166_046fecdf28_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.fenbenex.Audioplayer_1592927166_046fecdf28.PlaylistManager.";

    private static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";

    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String PREFS_NAME = "com.fenbenex.Audioplayer_1592927166_046fecdf28.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";

    /**
     * Shared by every instance and by callers of the static accessors. It is replaced only when a
     * load or expansion succeeds, and it is the input for EXPAND and SAVE, so those actions need a
     * prior load or setCurrentPlaylist call or they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;

    public static final String EXTRA_FILES_RES_ID = "com.fenbenex.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.fenbenex.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenbenex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenbenex.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_BASE = "com.fenbenex.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so onDestroy and onStartCommand can mark
     * whichever one is active as cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by onStartCommand and read by the worker between steps of a job.
     */
    private volatile boolean cancelled = false;

    public Audioplayer_1592927166_046fecdf28_PlaylistManager() {

        super("Audioplayer_1592927166_046fecdf28_PlaylistManager");
    }

    /**
     * These helpers read the persisted status, not the instance field, so they need no running
     * service and report the last status written even after the service has stopped.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        LoadStatus status = readStatus(contextWrapper);

        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        LoadStatus status = readStatus(contextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        LoadStatus status = readStatus(contextWrapper);

        return (status == LoadStatus.EXPANDING);
    }

    /**
     * The max age of zero set here means the loaded file is accepted however old it is; an intent
     * built without this extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audioplayer_1592927166_046fecdf28_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * IntentService hands intents to onHandleIntent one at a time, so a CANCEL queued behind a
     * running load would arrive only after that load finished. It is handled here on the main
     * thread instead, setting the flag and marking the loader and expander cancelled so the
     * running job sees this when it next checks. The intent is still passed to super, so it is
     * also queued and later reaches the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while status is SAVING, because during a save the field holds the
     * save loader and cancelling it could interrupt the write; pending or running loads and
     * expansions are cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()){
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in the order the intents were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                updateStatus(LoadStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day, so the file counts as stale
                // once its timestamp is more than a day old.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {

                    updateStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                // replacing whatever status loadPlaylist set, and any playlist it returned is
                // neither broadcast nor stored.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    updateStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // At this point status is STALE, NOT_FOUND or ERROR_LOADING. Its name is sent so
                // receivers can tell these cases apart.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    broadcastPlaylistLoaded(playlist, filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(LoadStatus.EXPANDING);

                boolean saveAfter = false;

                // Read into a local once so the job works on one playlist even if
                // setCurrentPlaylist is called from elsewhere during the expansion.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {


                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Only a non-empty filename enables saving afterwards. A null filename also
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    Playlist playlist = null;

                    if (cancelled) {
                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expander gets the base id and title here and the other metadata
                            // below, before expand runs, so the built playlist keeps the base
                            // playlist's details.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            // Load the resources
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.imagePath = basePlaylist.imagePath;
                            playlistExpander.author = basePlaylist.author;
                            playlistExpander.sourcePath = basePlaylist.sourcePath;

                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();

                        }
                    }

                    // onStartCommand may cancel the expander while expand runs, so this is checked
                    // before the result is treated as a success.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        updateStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);

                    } else {

                        if (playlist == null) {
                            updateStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, basePlaylist.id);
                        } else {

                            updateStatus(LoadStatus.EXPANDED);

                            // AudioService is notified before receivers hear of the expansion.
                            AudioService.onPlaylistExpanded(playlist);

                            broadcastPlaylistExpanded(playlist);
                            // Saving moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING; the expansion broadcast has already gone out either
                            // way.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        }
                    }

                } else {
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(LoadStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds at this moment; if nothing has been loaded
                // or set, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, ends the save at once with ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(LoadStatus.SAVING);

        // Replacing the shared loader means onDestroy now sees this save loader and, while status
        // is SAVING, does not cancel it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(LoadStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load; the status it leaves behind
     * tells the caller which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time the load itself takes is not added
                // to the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader matches neither branch and leaves the status at LOADING until
                // onHandleIntent sets CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // The check applies only when maxAgeMillis > 0. Example: with max 86400000, now
                    // = 100000000 and timestamp 10000000, the age is 90000000, which exceeds the
                    // max, so the result is STALE. A timestamp later than now gives a negative age,
                    // which is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        updateStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        updateStatus(LoadStatus.FRESH);
                        // AudioService hears of the new playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    updateStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The static playlist is replaced only when a loaded broadcast is actually sent, that
            // is, for a non-null playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1592927166_046fecdf28_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The status name is always included so receivers can tell which stage failed; the filename
     * and playlist id are added only when known, so an expansion error carries the id and a load
     * or save error carries the filename.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The field serves this instance, and the preference copy serves the static helpers. commit
     * writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void updateStatus(LoadStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when the key is absent, which is the case until the service has recorded a
     * status at least once.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {

        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String statusString = preferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusString);
        }
        return status;
    }

    private void saveStatus(String key, LoadStatus status) {

        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

}
