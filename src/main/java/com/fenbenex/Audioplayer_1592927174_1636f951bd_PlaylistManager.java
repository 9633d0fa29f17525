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

/**
 * IntentService that runs one intent at a time on its worker thread. The status is kept in a field
 * and in shared preferences, so other components can read it through the static getters. The
 * loaded playlist is static, so it outlives each service instance.
 */
public class Audioplayer_1592927174_1636f951bd_PlaylistManager extends IntentService
{
   // Intent actions for this service
   private static final String ACTION_BASE = "com.fenbenex.Audioplayer_1592927174_1636f951bd.PlaylistManager.action.";
   /**
    * Actions, like the broadcast names, all start with PREF_TAG plus ".", the prefix that
    * getActionPrefix() returns.
    */
   private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
   private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
   private static final String ACTION_SAVE = ACTION_BASE + "SAVE";
   private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

   // Intent extras for this service
   private static final String EXTRA_BASE = "com.fenbenex.PlaylistManager.extra.";
   /**
    * Extra names use a different base, so getActionPrefix() does not match them.
    */
   private static final String EXTRA_FILE_NAME = EXTRA_BASE + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

   /**
    * Each resource id defaults to 0. An EXPAND intent must carry all four, because each is passed
    * to getStringArray.
    */
   private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

   // Intent actions and extras for broadcasts
   private static final String BROADCAST_BASE =
      "com.fenbenex.Audioplayer_1592927174_1636f951bd.PlaylistManager.broadcast.";
   /**
    * These are sent through LocalBroadcastManager, so only receivers in this process get them.
    */
   private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
      BROADCAST_BASE + "PLAYLIST_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_BASE + "PLAYLIST_EXPANDED";
   private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
   private static final String ACTION_BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

   // Preferences tag
   private static final String PREF_TAG = "com.fenbenex.Audioplayer_1592927174_1636f951bd.PlaylistManager";

   // The last loaded or expanded playlist, also the one that is expanded or saved.
   private static Playlist loadedPlaylist;

   // The status
   private volatile LoadStatus status = LoadStatus.UNKNOWN;

   // The broadcaster
   private LocalBroadcastManager broadcastManager;

   // The loader (may or may not be saving the playlist)
   private volatile Playlist.PlaylistLoader fileLoader;

   // The expander
   private volatile Playlist.PlaylistExpander expander;

   // Whether loading, expanding or saving has been cancelled
   private volatile boolean cancelled;


   public Audioplayer_1592927174_1636f951bd_PlaylistManager()
   {
      super("Audioplayer_1592927174_1636f951bd_PlaylistManager");
   }

   // Returns the status in the shared preferences, or UNKNOWN if there is none.
   static LoadStatus getStatus(ContextWrapper context)
   {
      LoadStatus status = LoadStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
      if (settings != null && settings.contains("STATUS"))
      {
         // The stored string must be the name of a LoadStatus constant, or valueOf throws.
         // Renaming a constant breaks statuses saved under the old name.
         status = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
      }
      return status;
   }

   // Returns the last loaded or expanded playlist.
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   // Sets the loaded playlist.
   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   // Whether the stored status is EXPANDING.
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == LoadStatus.EXPANDING;
   }

   // Generates the intent for a load from the context and the filename.
   static Intent loadIntent(Context context, String fileName)
   {
      Intent newIntent =
         new Intent(ACTION_LOAD, null, context, Audioplayer_1592927174_1636f951bd_PlaylistManager.class);
      newIntent.putExtra(EXTRA_FILE_NAME, fileName);
      // 0 means the saved playlist is used whatever its age.
      newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return newIntent;
   }

   // Returns the prefix shared by this service's action and broadcast names.
   public static String getActionPrefix()
   {
      // Example: this gives PREF_TAG + ".", which matches both ACTION_BASE and BROADCAST_BASE.
      return PREF_TAG + ".";
   }

   /**
    * Reads the persisted status, not this instance's field, so it works without a running service.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      LoadStatus status = getStatus(context);
      return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      LoadStatus status = getStatus(context);
      return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Cancel any loading or expanding that is in progress; saving is left to finish.
      if (status != LoadStatus.SAVING)
      {
         // The status check above lets a save finish. Otherwise the loader is cancelled through
         // its state field.
         if (fileLoader != null)
         {
            if (fileLoader.isPending() || fileLoader.isRunning())
            {
               fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }

      if (expander != null)
      {
         if (expander.isRunning() || expander.isPending())
         {
            expander.cancel();
         }
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // Set status to loading.
            setStatus(LoadStatus.LOADING);

            final String file_name = intent.getStringExtra(EXTRA_FILE_NAME);
            // With no extra, the maximum age is 86,400,000 ms (one day).
            // loadIntent passes 0, which turns the age check off.
            final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // We complain immediately and quit if there is no file name.
            if (file_name == null || "".equals(file_name))
            {
               setStatus(LoadStatus.ERROR_LOADING);
               broadcastError(file_name, null);
            }
            else
            {
               // Load the playlist, then report a cancellation, the loaded playlist or the
               // failure.
               Playlist playlist = loadPlaylist(file_name, max_age_millis);
               // The flags are checked after loading, because a CANCEL is handled in
               // onStartCommand on another thread while the load runs.
               if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                     (expander != null && expander.isCancelled()))
               {
                  setStatus(LoadStatus.CANCELLED_LOADING);
                  broadcastError(file_name, null);
               }
               else if (playlist != null)
               {
                  // Success. Broadcast that the playlist is loaded and ready.
                  broadcastPlaylistLoaded(file_name, playlist);
               }
               else
               {
                  // Broadcast that the playlist was not loaded (there was an error or the
                  // playlist was stale).
                  broadcastPlaylistNotLoaded(file_name);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            // Mark status and get the loaded playlist.
            setStatus(LoadStatus.EXPANDING);

            Playlist loaded = getLoadedPlaylist();
            if (loaded == null)
            {
               // There is nothing to expand.
               setStatus(LoadStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // Kept so the error broadcasts below still carry the id of the playlist that was being
            // expanded.
            String id = loaded.id;

            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String file_name = intent.getStringExtra(EXTRA_FILE_NAME);
            // A null file name still passes this test. In that case savePlaylist reports
            // ERROR_SAVING.
            final boolean should_save_expanded_playlist =
               (!"".equals(file_name) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Expand the playlist.
            Playlist playlist;
            // A cancel that arrives before expansion starts skips the expander entirely.
            if (cancelled)
            {
               setStatus(LoadStatus.CANCELLED_EXPANDING);
               broadcastError(null, loaded.id);
               return;
            }
            else if (loaded != null)
            {
               Resources resources = getResources();
               if (resources != null)
               {
                  this.expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
                  if (expander != null)
                  {
                     String[] files = resources.getStringArray(files_res_id);
                     String[] titles = resources.getStringArray(titles_res_id);
                     String[] descs = resources.getStringArray(descs_res_id);
                     String[] track_types = resources.getStringArray(track_types_res_id);

                     expander.playlistFilesDir = loaded.filesDir;
                     expander.playlistFileName = loaded.fileName;
                     expander.playlistSort = loaded.sort;
                     expander.recursive = loaded.recursive;
                     playlist = (expander.expand(files, titles, descs, track_types)).build();
                  }
                  else
                  {
                     playlist = null;
                  }
               }
               else
               {
                  playlist = null;
               }
            }
            else
            {
               playlist = null;
            }

            // A cancel during expansion wins over any result that expand() returned.
            if (expander != null && expander.isCancelled())
            {
               setStatus(LoadStatus.CANCELLED_EXPANDING);

               // Report that expansion was cancelled.
               broadcastError(null, id);
            }
            else if (playlist != null)
            {
               // Mark as expanded and notify the audio service.
               setStatus(LoadStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);

               // Report success.
               broadcastPlaylistExpanded(playlist);

               // Save the expanded playlist if requested.
               if (should_save_expanded_playlist)
               {
                  // Runs in the same intent, so the status goes from EXPANDED to SAVING, then to
                  // SAVED or ERROR_SAVING.
                  savePlaylist(playlist, file_name);
               }
            }
            else
            {
               setStatus(LoadStatus.ERROR_EXPANDING);

               // Report expansion problems.
               broadcastError(null, id);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // We assume that there is a loaded playlist available, else it's an error.
            setStatus(LoadStatus.SAVING);
            // If no playlist is loaded, savePlaylist sets ERROR_SAVING and broadcasts an error.
            savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILE_NAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand().
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         // Cancel is handled here, on the main thread, because onHandleIntent would only reach it
         // after the running job ends. The intent is still queued below, where it does nothing.
         if (ACTION_CANCEL.equals(action))
         {
            // Mark as cancelled.
            cancelled = true;

            if (fileLoader != null)
            {
               // Signal the loader to stop.
               fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // Stopping the service runs onDestroy, which also cancels the loader and expander.
            stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(String file_name, long max_age_millis)
   {
      long age_millis;
      Playlist playlist = null;

      // Create the file loader.
      this.fileLoader = new Playlist.PlaylistLoader();
      if (fileLoader != null)
      {
         try
         {
            // Taken before the load, so time spent loading does not count toward the age.
            long current_system_millis = System.currentTimeMillis();

            // Load the file.
            fileLoader.load(this, file_name);

            // Take action only if the loading was neither cancelled nor failed.
            if (!fileLoader.isCancelled() && !fileLoader.hasFailed())
            {
               // A negative age (the clock was set back) counts as stale, as does one beyond
               // the maximum age when a maximum is given.
               age_millis = (current_system_millis - fileLoader.timestamp);
               // Example: max 86,400,000 and a save 25 hours old gives an age of 90,000,000, so
               // STALE. A null playlist then leads to a NOT_LOADED broadcast.
               if (max_age_millis > 0 && (age_millis < 0 || age_millis > max_age_millis))
               {
                  setStatus(LoadStatus.STALE);
               }
               else
               {
                  playlist = fileLoader.toPlaylist(this);

                  // Mark as fresh and hand the playlist to the audio service.
                  setStatus(LoadStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (fileLoader.hasFailed())
            {
               setStatus(LoadStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay above IOException, because FileNotFoundException is a subclass
            // of it.
            setStatus(LoadStatus.NOT_FOUND);
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Replaces fileLoader, so a cancel or onDestroy now acts on this saver. Setting SAVING first
    * keeps onDestroy from cancelling it.
    */
   private void savePlaylist(Playlist playlist, String file_name)
   {
      if (playlist != null && file_name != null && !"".equals(file_name))
      {
         setStatus(LoadStatus.SAVING);
         this.fileLoader = new Playlist.PlaylistLoader(playlist);
         if (fileLoader != null)
         {
            try
            {
               fileLoader.save(this, file_name);

               // The save succeeded. Mark as saved and broadcast the notification.
               setStatus(LoadStatus.SAVED);
               broadcastPlaylistSaved(file_name);
               return;
            }
            catch (IOException ioe)
            {
               ioe.printStackTrace();
            }
         }
         else
         {
            return;
         }
      }

      // The parameters were bogus or the save failed.
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(file_name, null);
   }

   /**
    * The field feeds the broadcasts, and the persisted copy feeds the static getters. Both must
    * change together.
    */
   private void setStatus(LoadStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }

   private void saveStatus(String key, LoadStatus status)
   {
      SharedPreferences settings = getSharedPreferences(PREF_TAG, MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(key, status.name());
            // commit() writes synchronously, so readers see the status before any broadcast goes
            // out. This runs on the worker thread.
            editor.commit();
         }
      }
   }

   private void broadcastError(String fileName, String playlistID)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers tell a cancel apart from a failure by this status name.
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
         broadcast.putExtra(EXTRA_FILE_NAME, fileName);
      if (playlistID != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      broadcastManager.sendBroadcast(broadcast);
   }

   private void broadcastPlaylistLoaded(String fileName, Playlist playlist)
   {
      if (playlist != null)
      {
         Intent broadcast = new Intent();
         broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         // Stored before sending, so receivers that call getLoadedPlaylist() get this playlist.
         loadedPlaylist = playlist;
         broadcast.putExtra(EXTRA_FILE_NAME, fileName);
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(broadcast);
      }
   }

   private void broadcastPlaylistExpanded(Playlist playlist)
   {
      if (playlist != null)
      {
         Intent broadcast = new Intent();
         broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         loadedPlaylist = playlist;
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(broadcast);
      }
   }

   private void broadcastPlaylistSaved(String fileName)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILE_NAME, fileName);
      broadcastManager.sendBroadcast(broadcast);
   }

   private void broadcastPlaylistNotLoaded(String fileName)
   {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the reason the load produced no playlist, for example STALE or NOT_FOUND.
      broadcast.putExtra(EXTRA_STATUS, status.name());
      broadcast.putExtra(EXTRA_FILE_NAME, fileName);
      broadcastManager.sendBroadcast(broadcast);
   }
}
