/*
 * Checks AudioCacheMap with no service running: how it picks unique file names, how it evicts the
 * least recently used entry past its capacity, how merge and path lookup work, and how its map
 * file is written and read back. A map with capacity 2 is rebuilt before each test, and its
 * deletion listener records each deletion as one "uri path success" string. The helper stored()
 * adds an entry, marks it completed and creates its file, so the entry counts as stored.
 */
package com.fenbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private AndroidHost host;
    private final List<String> deleted = new ArrayList<>();
    private AudioCacheMap map;

    @Before
    public void setUp()
    {
        host = new AndroidHost();
        // A capacity of 2 means a third entry forces one eviction; the listener's text lets a test
        // check which entry went, where its file was, and whether the delete worked.
        map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + to + " " + success));
        new File(map.getCacheDirectory()).mkdirs();
    }

    /**
     * Asserts that createNewFile made a new file, so a name left over from another step fails the
     * test at once.
     */
    private File stored(String uri, String filename) throws IOException
    {
        map.add(uri, filename);
        map.setCompleted(uri, true);
        File file = new File(map.getCacheDirectory(), filename);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void uniqueNamesAvoidOtherEntriesAndFiles() throws IOException
    {
        stored("http://h/x/song.mp3", "song.mp3").delete();
        assertTrue(new File(map.getCacheDirectory(), "song-1.mp3").createNewFile());
        // "song.mp3" is held by the first entry, even though its file was deleted, and
        // "song-1.mp3" exists on disk, so a new URI with the same last segment gets "song-2.mp3".
        assertEquals("song-2.mp3", map.makeUniqueFilename("http://h/y/song.mp3"));
        // A URI already in the map gets its own file name back rather than a new one.
        assertEquals("song.mp3", map.makeUniqueFilename("http://h/x/song.mp3"));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedEntryAndFileGo() throws Exception
    {
        stored("http://h/one", "one.mp3");
        File two = stored("http://h/two", "two.mp3");
        // Reading "one" makes it the most recently used, so "two" becomes the eviction candidate
        // when "three" pushes the map past 2.
        map.getItem("http://h/one");
        map.add("http://h/three", "three.mp3");
        // The file is deleted and the listener called only once the host runs its pending work.
        host.run(null);
        assertEquals(Arrays.asList("http://h/two " + two.getPath() + " true"), deleted);
        assertFalse(two.exists());
        assertFalse(map.isCached("http://h/two"));
        assertTrue(map.isCached("http://h/one"));
    }

    @Test
    public void mergePutsTheOtherMapsEntriesOverOwnAndPathsLeadBackToUris()
    {
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.add("http://h/a", "mine.mp3");
        other.add("http://h/a", "theirs.mp3");
        other.add("http://h/b", "b.mp3");
        map.merge(other);
        assertEquals("theirs.mp3", map.getItem("http://h/a").filename);
        assertEquals("http://h/b", map.getCacheKey(map.getFilePath("http://h/b")));
        // A path outside the cache directory maps to no key, which comes back as the empty string.
        assertEquals("", map.getCacheKey("/elsewhere/b.mp3"));
    }

    @Test
    public void theMapFileKeepsEntriesAndRejectsOthers() throws IOException
    {
        map.add("http://h/a", "a.mp3");
        map.setCompleted("http://h/a", true);
        // An entry made through setStatus alone has a status but no completed file, so it survives
        // the round trip as cached but not stored.
        map.setStatus("http://h/b", CacheItem.Status.QUEUED);
        map.write(host.app, "round.cache");
        AudioCacheMap read = AudioCacheMap.read(host.app, "round.cache");
        assertEquals("a.mp3", read.getItem("http://h/a").filename);
        assertTrue(read.isStored("http://h/a"));
        assertEquals(CacheItem.Status.QUEUED, read.getStatus("http://h/b"));
        assertFalse(read.isStored("http://h/b"));

        try (OutputStream out = host.app.openFileOutput("bad.cache", 0)) {
            // A well-formed tab-separated line whose status field "LOST" the reader must refuse.
            out.write("http://h/a\ta.mp3\tLOST\ttrue\n".getBytes("UTF-8"));
        }
        for (String filename : new String[] {"bad.cache", "none.cache"}) {
            try {
                AudioCacheMap.read(host.app, filename);
                fail(filename);
            } catch (IOException e) {
                // A missing file must raise FileNotFoundException, while a file that exists but
                // has a bad line raises some other IOException.
                assertEquals(filename.equals("none.cache"), e instanceof FileNotFoundException);
            }
        }
    }
}
