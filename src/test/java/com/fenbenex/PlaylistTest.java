/*
 * Checks that a Playlist survives a save and load through PlaylistLoader, that unreadable files
 * fail the right way, and that cancelling stops both the loader and the expander. base() builds a
 * playlist with every metadata field set and one track. assertSameFields compares playlists by
 * reflection, so the check needs no equals on Playlist or its tracks. Each round trip writes the
 * app's private file and then reads it back with a new loader.
 */
package com.fenbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application whose private files directory is where save writes and load
     * reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A playlist "p1" titled "Base" with every metadata field set and one track. */
    static Playlist base() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p1", "Base");
        e.description = "d";
        e.imagePath = "i";
        e.author = "a";
        e.sourcePath = "sp";
        e.sourceUrl = "su";
        e.filePath = "fp";
        e.extension = "e";
        e.flags = 1;
        e.playlistFilesDir = "fd";
        e.playlistFileName = "fn";
        e.playlistSort = 2;
        e.recursive = true;
        e.currentTrack = 3;
        e.shuffleMode = 4;
        e.repeatMode = 5;
        e.currentPosition = 6;
        return e.expand(new String[] {"f.mp3"}, new String[] {"t"}, new String[] {"d"},
                new String[] {"audio"}).build();
    }

    /** Compares every public field, and the elements of list fields field by field. */
    static void assertSameFields(Object expected, Object actual) throws IllegalAccessException {
        // getFields gives only public fields, and each value is read from actual by the same
        // Field, so actual must be an instance of expected's class.
        for (Field field : expected.getClass().getFields()) {
            Object value = field.get(expected);
            // A list is checked by size and then element by element with this same method, so
            // tracks are compared field by field rather than by equals.
            if (value instanceof List) {
                List<?> list = (List<?>) value;
                assertEquals(list.size(), ((List<?>) field.get(actual)).size());
                for (int i = 0; i < list.size(); i++) {
                    assertSameFields(list.get(i), ((List<?>) field.get(actual)).get(i));
                }
            } else {
                assertEquals(field.getName(), value, field.get(actual));
            }
        }
    }

    @Test
    public void saveThenLoadKeepsEveryFieldAndTrack() throws Exception {
        // Has a null title and no tracks, so the round trip also has to keep nulls and an empty
        // track list.
        Playlist bare = new Playlist.PlaylistExpander("p2", null).build();
        for (Playlist playlist : new Playlist[] {base(), bare}) {
            // The loaded timestamp must fall between this time and the time after toPlaylist,
            // which covers both the save and the load.
            long before = System.currentTimeMillis();
            // Both playlists use the same file name, so the second save overwrites the first.
            new Playlist.PlaylistLoader(playlist).save(app, "p.json");
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "p.json");
            assertSameFields(playlist, loader.toPlaylist(app));
            long after = System.currentTimeMillis();
            assertTrue(loader.timestamp >= before && loader.timestamp <= after);
        }
    }

    @Test
    public void fileThatSaveDidNotWriteGivesIOException() throws Exception {
        // One text is not JSON and the other is valid JSON with no playlist in it. Both must give
        // a plain IOException rather than FileNotFoundException, which keeps a corrupt file apart
        // from a missing one.
        for (String text : new String[] {"not json", "{}"}) {
            try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write(text.getBytes());
            }
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            IOException e = assertThrows(IOException.class, () -> loader.load(app, "bad.json"));
            assertFalse(e instanceof FileNotFoundException);
            // The loader keeps its failed state after load throws.
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void cancelledLoaderAndExpanderStop() throws Exception {
        new Playlist.PlaylistLoader(base()).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The state is set before load, so load has to check it and read nothing. toPlaylist then
        // returns null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, "p.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.toPlaylist(app));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Base");
        // The expander is cancelled before expand, so expand adds no tracks even when it gets one
        // of each value.
        expander.cancel();
        String[] one = {"x"};
        assertTrue(expander.expand(one, one, one, one).build().tracks.isEmpty());
        assertTrue(expander.isCancelled());
    }
}
