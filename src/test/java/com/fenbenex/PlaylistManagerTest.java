/*
 * Drives each of four PlaylistManager services through their LOAD, EXPAND, SAVE and CANCEL
 * commands and checks the broadcasts they send and the playlist they leave current. A Manager
 * record bundles a service's class, its action prefix, the fields its EXPAND must keep, and its
 * static calls for the current playlist and the stored status, so one set of tests runs against
 * all four. Each test starts a fresh service with buildService, which runs the work on the
 * service's thread, then polls the main looper until the expected number of broadcasts has
 * arrived. The current playlist and AudioService.playlist are static, so setUp clears both before
 * every test.
 */
package com.fenbenex;

import static com.fenbenex.PlaylistTest.assertSameFields;
import static com.fenbenex.PlaylistTest.base;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Drives each of the four PlaylistManager services as Android does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the services read and write.
     */
    private static final String EXTRA = "com.fenbenex.PlaylistManager.extra.";

    /** One service: its class, prefix, the fields its EXPAND copies, and its static calls. */
    record Manager(Class<? extends IntentService> type, String prefix, String copied,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current,
            Function<ContextWrapper, LoadStatus> status, Predicate<ContextWrapper> loading,
            Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
        /**
         * Gives each parameterized run the service's simple class name.
         */
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    /**
     * Each row pairs a service with its own static method names, since the four expose the same
     * calls under different names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
            {new Manager(Audioplayer_1592927166_046fecdf28_PlaylistManager.class,
                    Audioplayer_1592927166_046fecdf28_PlaylistManager.getActionPrefix(),
                    "description imagePath author sourcePath",
                    Audioplayer_1592927166_046fecdf28_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1592927166_046fecdf28_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1592927166_046fecdf28_PlaylistManager::readStatus,
                    Audioplayer_1592927166_046fecdf28_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1592927166_046fecdf28_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1592927166_046fecdf28_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1592927172_cde37695a8_PlaylistManager.class,
                    Audioplayer_1592927172_cde37695a8_PlaylistManager.getPackagePrefix(),
                    "sourceUrl filePath extension flags",
                    Audioplayer_1592927172_cde37695a8_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1592927172_cde37695a8_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1592927172_cde37695a8_PlaylistManager::readStatus,
                    Audioplayer_1592927172_cde37695a8_PlaylistManager::isBusyLoading,
                    Audioplayer_1592927172_cde37695a8_PlaylistManager::isBusySaving,
                    Audioplayer_1592927172_cde37695a8_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1592927174_1636f951bd_PlaylistManager.class,
                    Audioplayer_1592927174_1636f951bd_PlaylistManager.getActionPrefix(),
                    "filesDir fileName sort recursive",
                    Audioplayer_1592927174_1636f951bd_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1592927174_1636f951bd_PlaylistManager::getLoadedPlaylist,
                    Audioplayer_1592927174_1636f951bd_PlaylistManager::getStatus,
                    Audioplayer_1592927174_1636f951bd_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1592927174_1636f951bd_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1592927174_1636f951bd_PlaylistManager::isExpanding)},
            {new Manager(Audioplayer_1599416383_2e6e869135_PlaylistManager.class,
                    Audioplayer_1599416383_2e6e869135_PlaylistManager.getPackagePrefix(),
                    "currentTrack shuffleMode repeatMode currentPosition",
                    Audioplayer_1599416383_2e6e869135_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1599416383_2e6e869135_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1599416383_2e6e869135_PlaylistManager::getStatus,
                    Audioplayer_1599416383_2e6e869135_PlaylistManager::isLoading,
                    Audioplayer_1599416383_2e6e869135_PlaylistManager::isSaving,
                    Audioplayer_1599416383_2e6e869135_PlaylistManager::isExpanding)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; run() clears the list before each command.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    public PlaylistManagerTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // The current playlist is static and would otherwise carry over from an earlier test.
        manager.setCurrent().accept(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        String names = "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR";
        for (String name : names.split(" ")) {
            // Each service broadcasts under its own prefix, so the filter is built from the
            // parameter's prefix.
            filter.addAction(manager.prefix() + "broadcast." + name);
        }
        // The filter also carries the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent naming the service class, so no resolution through the manifest is
        // needed.
        return new Intent(manager.prefix() + "action." + action, null, app, manager.type())
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String filename) {
        // EXPAND reads its new tracks from four parallel string arrays in resources, passed by id.
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Starts a new service with the intent, as Android does, and waits for its broadcasts. */
    private void run(Intent intent, int count) throws InterruptedException {
        received.clear();
        // A new service instance every time, started with flags 0 and start id 1.
        Robolectric.buildService(manager.type(), intent).create().startCommand(0, 1);
        await(count);
    }

    // The work runs on the service's own thread; its broadcasts arrive on the main looper.
    private void await(int count) throws InterruptedException {
        // Gives up after 10 seconds; the assertion below then fails if too few broadcasts came.
        for (long end = System.currentTimeMillis() + 10000; received.size() < count
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At least count, because the cancel test checks separately that no further broadcasts
        // follow.
        assertTrue(received.size() >= count);
    }

    private Intent assertBroadcast(int index, String name, String status) {
        Intent broadcast = received.get(index);
        assertEquals(manager.prefix() + "broadcast." + name, broadcast.getAction());
        // Success broadcasts carry no STATUS extra, so callers pass null for them.
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
        return broadcast;
    }

    private void assertLoadsBack(String filename) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, filename);
        // Reads the file back with a separate loader and compares it field by field with the
        // service's current playlist.
        assertSameFields(manager.current().get(), loader.toPlaylist(app));
    }

    @Test
    public void loadMakesSavedPlaylistCurrent() throws Exception {
        Playlist saved = base();
        // base() gives a playlist with id "p1" and title "Base", the values the tests below check.
        new Playlist.PlaylistLoader(saved).save(app, "saved.json");
        run(intent("LOAD", "saved.json"), 1);
        Intent loaded = assertBroadcast(0, "PLAYLIST_LOADED", null);
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        // The loaded broadcast names both the file and the playlist's id.
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSameFields(saved, manager.current().get());
        assertSame(manager.current().get(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        run(intent("LOAD", "missing.json"), 1);
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        new Playlist.PlaylistLoader(base()).save(app, "old.json");
        // Waits 20 ms so the file is older than the 1 ms maximum age passed next, which must
        // report STALE.
        Thread.sleep(20);
        run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 1);
        assertBroadcast(0, "PLAYLIST_NOT_LOADED", "STALE");
        // A LOAD with no file name ends in a general ERROR with ERROR_LOADING, not in
        // PLAYLIST_NOT_LOADED.
        run(intent("LOAD", null), 1);
        assertBroadcast(0, "ERROR", "ERROR_LOADING");
        // None of the three failed loads set a current playlist.
        assertNull(manager.current().get());
    }

    @Test
    public void expandAddsArrayTracksAndKeepsBase() throws Exception {
        Playlist base = base();
        manager.setCurrent().accept(base);
        run(expandIntent(null), 1);
        Intent expanded = assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = manager.current().get();
        assertEquals("Base", playlist.title);
        // Each service keeps a different set of four fields across EXPAND, named in its Manager
        // row.
        for (String name : manager.copied().split(" ")) {
            Field field = Playlist.class.getField(name);
            assertEquals(name, field.get(base), field.get(playlist));
        }
        // The base playlist's one track plus one from the arrays, with the added track at index 1.
        assertEquals(2, playlist.tracks.size());
        assertSameFields(new Playlist.Track("evening.mp3", "Evening", "The evening track", "audio"),
                playlist.tracks.get(1));
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void expandThenSaveWritesExpandedPlaylist() throws Exception {
        manager.setCurrent().accept(base());
        // With SAVE_AFTER_EXPANDING and a file name, one command must send both broadcasts,
        // EXPANDED first.
        run(expandIntent("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
        assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        assertLoadsBack("expanded.json");
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        manager.setCurrent().accept(base());
        run(intent("SAVE", "saved.json"), 1);
        Intent saved = assertBroadcast(0, "PLAYLIST_SAVED", null);
        assertEquals("saved.json", saved.getStringExtra(EXTRA + "FILENAME"));
        assertLoadsBack("saved.json");
    }

    @Test
    public void expandAndSaveReportErrors() throws Exception {
        // EXPAND with no current playlist reports ERROR_EXPANDING.
        run(expandIntent(null), 1);
        assertBroadcast(0, "ERROR", "ERROR_EXPANDING");
        // SAVE with no current playlist fails even though the name is one no file uses yet.
        run(intent("SAVE", "dir"), 1);
        assertBroadcast(0, "ERROR", "ERROR_SAVING");
        manager.setCurrent().accept(base());
        // With a current playlist, a null file name still fails to save.
        run(intent("SAVE", null), 1);
        assertBroadcast(0, "ERROR", "ERROR_SAVING");
        new File(app.getFilesDir(), "dir").mkdirs();
        // The name now belongs to a directory, so the file cannot be written.
        run(intent("SAVE", "dir"), 1);
        assertBroadcast(0, "ERROR", "ERROR_SAVING");
    }

    @Test
    public void cancelStopsRunningLoadAndQueuedExpand() throws Exception {
        new Playlist.PlaylistLoader(base()).save(app, "saved.json");
        manager.setCurrent().accept(base());
        File fifo = new File(app.getFilesDir(), "fifo.json");
        // A named pipe makes the LOAD block on reading until the test writes to it; the test needs
        // a working mkfifo command.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // One controller, so the EXPAND and CANCEL below go to the same service instance as the
        // LOAD.
        var controller = Robolectric.buildService(manager.type(), intent("LOAD", "fifo.json"));
        controller.create().startCommand(0, 1);
        // Opening the pipe returns once the load has opened it, and the load then waits for data.
        try (OutputStream out = new FileOutputStream(fifo)) {
            // Queued behind the LOAD, which is still blocked on the pipe.
            controller.withIntent(expandIntent(null)).startCommand(0, 2);
            // CANCEL arrives while the LOAD is still waiting for data, so both the LOAD and the
            // EXPAND queued behind it end cancelled.
            controller.withIntent(intent("CANCEL", null)).startCommand(0, 3);
            // The saved playlist is written only after the cancel, and closing the stream ends the
            // pipe so the blocked read can return.
            out.write(Files.readAllBytes(new File(app.getFilesDir(), "saved.json").toPath()));
        }
        await(2);
        assertBroadcast(0, "ERROR", "CANCELLED_LOADING");
        assertBroadcast(1, "ERROR", "CANCELLED_EXPANDING");
        // The cancelled EXPAND ends there: no second report, and its status stays.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
        // The stored status is that of the last command cancelled, the EXPAND.
        assertEquals(LoadStatus.CANCELLED_EXPANDING, manager.status().apply(app));
        // The cancelled LOAD never published its playlist to AudioService.
        assertNull(AudioService.playlist);
    }

    @Test
    public void statusQueriesAnswerFromStoredStatus() {
        // With nothing stored under the key, the status reads as UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, manager.status().apply(app));
        // The preferences file is named after the prefix minus its last character.
        String name = manager.prefix().replaceAll(".$", "");
        SharedPreferences preferences = app.getSharedPreferences(name, Context.MODE_PRIVATE);
        for (LoadStatus status : LoadStatus.values()) {
            // commit() writes at once, so the queries below see this value.
            preferences.edit().putString("STATUS", status.name()).commit();
            boolean expanding = status == LoadStatus.EXPANDING;
            assertEquals(status, manager.status().apply(app));
            // EXPANDING counts as both loading and saving, while LOADING and SAVING each count
            // only for their own query.
            assertEquals(expanding || status == LoadStatus.LOADING, manager.loading().test(app));
            assertEquals(expanding || status == LoadStatus.SAVING, manager.saving().test(app));
            assertEquals(expanding, manager.expanding().test(app));
        }
    }
}
