/*
 * Runs playlist load, expand and save requests one at a time on the background thread of an
 * IntentService, and reports each outcome as a local broadcast. Every step records a LoadStatus in
 * the instance field and in private SharedPreferences, so static helpers such as getStatus and
 * isLoading can read progress from any context. The playlist held in the static currentPlaylist is
 * set whenever a load or expand broadcast succeeds, and it is the base for EXPAND and the source
 * for SAVE, so one of those must succeed before the other two can work. A CANCEL intent is handled
 * early in onStartCommand, which sets volatile flags that the worker thread checks.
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

public class Audioplayer_1599416383_2e6e869135_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with the other static accessors
     * in this class.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel it while
     * onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never reset, so later requests to this same instance are
     * treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Read by the broadcast methods to fill the STATUS extra, so setStatus has to run before each
     * broadcast.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * The max-age extra of 0 turns off the staleness check in loadPlaylist, so a playlist built by
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.action.LOAD",
                null,
                context,
                Audioplayer_1599416383_2e6e869135_PlaylistManager.class);
        intent.putExtra("com.fenbenex.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenbenex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when its status is FRESH. In every other case it returns
     * null and leaves a status that onHandleIntent reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)  {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            long startTimeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel no status is set here, and the caller reports CANCELLED_LOADING. A failure
            // sets ERROR_LOADING. Either way null is returned.
            if (!loader.isCancelled()
                    && !loader.hasFailed()) {
                // The age is measured from when loading started. For example, a start of 10,000 ms
                // and a saved timestamp of 4,000 gives an age of 6,000, which is STALE under a
                // limit of 5,000.
                long playlistAgeMillisecs = startTimeMillisecs - loader.timestamp;
                // A negative age, where the saved timestamp lies in the future, is also treated as
                // stale. A limit of 0 or less skips this check entirely.
                if (maxAgeMillisecs > 0
                        && (playlistAgeMillisecs < 0
                        || playlistAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                }
                else {
                    playlist = loader.toPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                    // The audio service gets the playlist before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // A file that does not exist is reported as NOT_FOUND rather than as a load error.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    public static String getPackagePrefix() { return "com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager."; }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reaches this point from SAVE, or after an expand that asked for a save. A null or empty
     * filename or a null playlist skips writing and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Replaces any earlier loader, so a CANCEL from now on marks this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }
            else {
                success = false;
            }
        if (success) {
            broadcastPlaylistSaved(filename);
        }
        else {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Static so that callers outside the service can poll progress. It returns UNKNOWN when
     * nothing has been stored yet.
     */
    static LoadStatus getStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // The same file and mode that putStatus writes.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name());
            // valueOf throws if the stored text is not a constant name. Only putStatus writes this
            // key, and it always stores name().
            status = LoadStatus.valueOf(statusName);
        }
        return status;
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously. That is acceptable here because callers run on the
                // worker thread, and the new value is in place before the next broadcast.
                editor.commit();
            }
        }
    }

    private void setStatus(LoadStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    /**
     * A status left over from an earlier run still counts, because the stored value survives the
     * service.
     */
    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.LOADING
                || status == LoadStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return status == LoadStatus.SAVING
                || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is not cancelled, so destroying the service does not
        // stop a save that has begun.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    public Audioplayer_1599416383_2e6e869135_PlaylistManager() {
        super(Audioplayer_1599416383_2e6e869135_PlaylistManager.class.getSimpleName());
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a LOAD, EXPAND and SAVE
     * queued in that order run in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra("com.fenbenex.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day. Intents from createLoadIntent always carry
                // 0.
                long maxAgeMillisecs = intent.getLongExtra("com.fenbenex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over a result, so a playlist that finished
                    // loading is dropped if CANCEL arrived during the load.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // The status set inside loadPlaylist, such as STALE or NOT_FOUND, travels
                        // in the broadcast so that receivers can tell why nothing was loaded.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Depends on an earlier successful load or expand, or on setCurrentPlaylist,
                // having stored a base playlist.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    // Captured before expanding so that error broadcasts can name the playlist
                    // even when the expansion fails.
                    final String playlistId = basePlaylist.id;
                    // Extract resource IDs of the track arrays
                    int filesResId = intent.getIntExtra("com.fenbenex.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.fenbenex.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.fenbenex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.fenbenex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Extract file name in case playlist should be saved after being expanded
                    String filename = intent.getStringExtra("com.fenbenex.PlaylistManager.extra.FILENAME");
                    // A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename))
                            ? intent.getBooleanExtra("com.fenbenex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            : false;
                    // Generate full playlist
                    Playlist playlist = null;
                    Resources resources = null;
                    // An earlier CANCEL stops the expansion before any work starts. In that case
                    // the status and broadcast are the same as for a cancel that arrives during
                    // expansion.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if ((basePlaylist != null) &&
                            ((resources = getResources()) != null)) {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            // Each resource ID is read with a default of 0, which names no
                            // resource, so the intent must supply all four arrays.
                            String[] path = resources.getStringArray(filesResId);
                            String[] title = resources.getStringArray(titlesResId);
                            String[] description = resources.getStringArray(descriptionsResId);
                            String[] type = resources.getStringArray(trackTypesResId);
                            // Copies the playback position and modes so that the expanded playlist
                            // resumes where the base one was.
                            expander.currentTrack = basePlaylist.currentTrack;
                            expander.shuffleMode = basePlaylist.shuffleMode;
                            expander.repeatMode = basePlaylist.repeatMode;
                            expander.currentPosition = basePlaylist.currentPosition;
                            playlist = expander.expand(path,
                                    title,
                                    description,
                                    type).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // The audio service is told first, then the broadcast updates
                        // currentPlaylist, and only then does the optional save write that same
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(LoadStatus.SAVING);
                // savePlaylist sets SAVING again itself, but only after its own checks. This
                // earlier call covers the case where those checks fail.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.fenbenex.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is marked cancelled by writing its state directly, and the
                    // expander is cancelled through cancel(). Both are checked again by
                    // onHandleIntent after the work returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing the playlist here makes it the base for any later EXPAND or SAVE.
            currentPlaylist = playlist;
            intent.putExtra("com.fenbenex.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.fenbenex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.fenbenex.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Either identifier may be null, and only the non-null ones are added, so receivers must
     * handle an error with neither a filename nor a playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenbenex.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.fenbenex.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenbenex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.fenbenex.Audioplayer_1599416383_2e6e869135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the base playlist with the expanded one, so a repeated EXPAND starts from
            // the expanded list.
            currentPlaylist = playlist;
            intent.putExtra("com.fenbenex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
