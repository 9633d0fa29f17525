/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a LoadStatus both in the
 * status field and in private SharedPreferences. The static readStatus and isBusy helpers can
 * therefore query progress from any ContextWrapper without a service instance. The loaded or
 * expanded playlist lives in a static field: expand reads it, replaces it on success and may then
 * save it. Cancel is caught in onStartCommand on the main thread, so it can flag the loader or
 * expander while onHandleIntent is still busy, which is why those fields are volatile.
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

public class Audioplayer_1592927172_cde37695a8_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this prefix; the Extra keys below use their own
	 * literal prefix instead.
	 */
	public static final String PACKAGE_PREFIX = "com.fenbenex.Audioplayer_1592927172_cde37695a8.PlaylistManager.";

	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * FILENAME and MAX_AGE_MILLISECS drive ACTION_LOAD, the four RES_ID keys and
	 * SAVE_AFTER_EXPANDING drive ACTION_EXPAND, and STATUS and PLAYLIST_ID are only set on
	 * outgoing broadcasts.
	 */
	public static final class Extra {
		public static final String FILENAME = "com.fenbenex.PlaylistManager.extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = "com.fenbenex.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String STATUS = "com.fenbenex.PlaylistManager.extra.STATUS";
		public static final String PLAYLIST_ID = "com.fenbenex.PlaylistManager.extra.PLAYLIST_ID";
		public static final String FILES_RES_ID = "com.fenbenex.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.fenbenex.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.fenbenex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.fenbenex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.fenbenex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	};

	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String PLAYLIST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Names the private SharedPreferences file where setStatus persists the status under the
	 * STATUS key and readStatus reads it back.
	 */
	private static final String PREFERENCE_KEY = "com.fenbenex.Audioplayer_1592927172_cde37695a8.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
	 * > 0; without this extra the default would be one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1592927172_cde37695a8_PlaylistManager.class);
		result.putExtra(Extra.FILENAME, filename);
		result.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * EXPANDING counts as busy here and in isBusySaving, so both questions answer true while an
	 * expansion runs.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	static boolean isBusySaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string always comes from
	 * value.name() in storeStatus, so valueOf maps it back to a constant.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			result = LoadStatus.valueOf(prefs.getString(STATUS, LoadStatus.UNKNOWN.name()));
		return result;
	}

	// Stores the current playlist.
	private static Playlist currentPlaylist = null;

	/**
	 * Lets callers seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
	 * thread; nothing clears it, so once set it affects every later intent of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast report this value, so setStatus must
	 * run before them.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	public Audioplayer_1592927172_cde37695a8_PlaylistManager() {
		super("Audioplayer_1592927172_cde37695a8_PlaylistManager");
	}

	private void broadcastError(String saveFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extra.STATUS, status.name());
		if (saveFilename != null)
			broadcastIntent.putExtra(Extra.FILENAME, saveFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extra.FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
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
		// While saving, the loader holds the playlist being written, so it is left alone; an
		// active expander is cancelled in every case.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		String playlistId;
		Playlist playlist;
		if (ACTION_LOAD.equals(action))
		{
			setStatus(LoadStatus.LOADING);
			final String filename = intent.getStringExtra(Extra.FILENAME);
			// defaults to one day
			final long maxAge = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty filename fails at once with ERROR_LOADING, and no loader is
			// created.
			if (filename == null || "".equals(filename))
			{
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading and wins over a result, so a playlist
				// loaded just before cancel is not stored in currentPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers calling
						// getCurrentPlaylist already see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(Extra.FILENAME, filename);
						broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(Extra.STATUS, status.name());
					broadcastIntent.putExtra(Extra.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(LoadStatus.EXPANDING);
			playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept for the PLAYLIST_ID of the error broadcasts below.
			playlistId = playlist.id;
			// Callers must supply all four IDs: getStringArray throws Resources.NotFoundException
			// for an ID naming no array.
			final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(Extra.FILENAME);
			// Only an empty FILENAME forces false; an absent one passes through. Example: FILENAME
			// absent with SAVE_AFTER_EXPANDING true still calls savePlaylist, which rejects the
			// null name with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveFilename) ? intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false) : false;
			Playlist expandedPlaylist;
			if (cancelled)
			{
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Reads the volatile field once, then copies the source playlist's URL,
						// path, extension and flags onto the expander before expanding.
						Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.sourceUrl = playlist.sourceUrl;
						currentExpander.filePath = playlist.filePath;
						currentExpander.extension = playlist.extension;
						currentExpander.flags = playlist.flags;
						expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
			}
			else
			{
				expandedPlaylist = null;
			}
			// Cancellation is tested before success, so an expansion cancelled from onStartCommand
			// reports CANCELLED_EXPANDING even if build returned a playlist.
			if (expander != null && expander.isCancelled()){
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null){
				// When a save follows, savePlaylist then moves the stored status to SAVING and
				// then SAVED or ERROR_SAVING, so EXPANDED does not remain.
				setStatus(LoadStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, saveFilename);
			} else {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(LoadStatus.SAVING);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
			// broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(Extra.FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns null if the playlist is stale, the file is missing, an IOException occurs, or the
	 * loader ends up cancelled or failed. Each case leaves its own status. The age is measured
	 * from before load(). For example, maxAge 86400000 and timestamp 90000000 ms earlier gives
	 * STALE. A negative age, meaning timestamp is later than now, is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled but not failed loader leaves the status at LOADING and returns null;
				// onHandleIntent then sees isCancelled and sets CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// maxAge 0 or below disables the check, so a createLoadIntent request is never
					// STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(LoadStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPackagePrefix(){
		return PACKAGE_PREFIX;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The expand path reaches here without SAVING set, and onDestroy relies on SAVING to leave
		// the loader uncancelled mid-save.
		setStatus(LoadStatus.SAVING);
		// The new loader wraps the playlist and replaces the field, so a cancel or onDestroy now
		// acts on this saver.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first for broadcasts in this thread; commit writes the preferences
	 * synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void storeStatus(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
}
