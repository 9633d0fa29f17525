/*
 * Holds a playlist and two helpers that produce one. PlaylistExpander collects metadata in public
 * fields, adds tracks from four parallel arrays and builds the Playlist. PlaylistLoader writes a
 * Playlist to a private JSON file and reads one back. Both helpers use the LoaderState values,
 * kept volatile so that a cancel written on another thread is seen by the running loop. save and
 * load must keep the same set of JSON keys, and load needs every int, long and boolean key, so a
 * file missing one fails.
 */
package com.fenbenex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, title, metadata and tracks. PlaylistExpander builds one from string arrays,
 * and PlaylistLoader saves it to and loads it from the app's private files.
 */
public class Playlist {

    public final String id;
    public final String title;
    public final List<Track> tracks;

    /**
     * Any of these strings may be null. load turns an absent key back into null.
     */
    public String description;
    public String imagePath;
    public String author;
    public String sourcePath;

    public String sourceUrl;
    public String filePath;
    public String extension;
    public int flags;

    /**
     * The expander fills these from its playlistFilesDir, playlistFileName and playlistSort
     * fields.
     */
    public String filesDir;
    public String fileName;
    public int sort;
    public boolean recursive;

    /**
     * These are saved and loaded with the rest, and no range is checked here.
     */
    public int currentTrack;
    public int shuffleMode;
    public int repeatMode;
    public long currentPosition;

    /**
     * The constructor is private, so a Playlist comes only from PlaylistExpander.build or
     * PlaylistLoader.load. The tracks list is kept as passed, not copied.
     */
    private Playlist(String id, String title, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
    }

    /**
     * One entry of the playlist, from one index of the files, titles, descriptions and track
     * types arrays.
     */
    public static class Track {

        /**
         * Any of these may be null: the expander copies array entries as they are, and load turns
         * an absent key into null.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Saves a playlist as JSON with openFileOutput, or loads one back with openFileInput. state is
     * written from the main thread to cancel a load, which checks it before each track.
     */
    public static class PlaylistLoader {

        /**
         * PlaylistExpander shares this enum, but it never sets FAILED.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * There is no cancel method here, so a caller writes CANCELLED to this field directly.
         * volatile lets the load loop on another thread see that write.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * This is set by the one-argument constructor, or by load only once every key is read. A
         * failed or cancelled load leaves the earlier value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Use this constructor for save. Use the no-argument one for load.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The playlist read by load, or null if it did not complete. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A missing file throws FileNotFoundException, and a file that save did not write throws
         * IOException. A cancelled load returns early and leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel set before the call leaves state CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            // RUNNING overwrites any earlier DONE or FAILED, so one loader can be used again. A
            // cancel written after this point is seen only by the track loop.
            state = LoaderState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                // FileNotFoundException is an IOException, so the catch below marks the load
                // FAILED before rethrowing it.
                try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                        StandardCharsets.UTF_8)) {
                    char[] buffer = new char[4096];
                    for (int n; (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                }
                // Malformed text, or a missing tracks key, raises JSONException, which the catch
                // wraps in IOException.
                JSONObject json = new JSONObject(text.toString());
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // A cancel found here returns with state still CANCELLED and drops the tracks
                    // read so far. A cancel that arrives after the last track is not checked
                    // again, and DONE then replaces it.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(string(track, "file"), string(track, "title"),
                            string(track, "description"), string(track, "type")));
                }
                Playlist read = new Playlist(string(json, "id"), string(json, "title"), tracks);
                read.description = string(json, "description");
                read.imagePath = string(json, "imagePath");
                read.author = string(json, "author");
                read.sourcePath = string(json, "sourcePath");
                read.sourceUrl = string(json, "sourceUrl");
                read.filePath = string(json, "filePath");
                read.extension = string(json, "extension");
                // getInt, getBoolean and getLong have no default, so a file lacking any of these
                // keys fails with JSONException.
                read.flags = json.getInt("flags");
                read.filesDir = string(json, "filesDir");
                read.fileName = string(json, "fileName");
                read.sort = json.getInt("sort");
                read.recursive = json.getBoolean("recursive");
                read.currentTrack = json.getInt("currentTrack");
                read.shuffleMode = json.getInt("shuffleMode");
                read.repeatMode = json.getInt("repeatMode");
                read.currentPosition = json.getLong("currentPosition");
                // This is the time stored by the save that wrote the file, not the time of this
                // load.
                timestamp = json.getLong("timestamp");
                // playlist is assigned only after every key is read, so a failure on any key
                // leaves the previous value.
                playlist = read;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist, stamped with the current time, replacing any file of that name. */
        public void save(Context context, String filename) throws IOException {
            // save has no cancel check, so a CANCELLED state is simply overwritten.
            state = LoaderState.RUNNING;
            // The same value goes into the file and this field, so a later load of that file sets
            // timestamp back to it.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray tracks = new JSONArray();
                // This requires playlist to be set, by the one-argument constructor or a completed
                // load.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // Every key written here is read back by load under the same name. Renaming one on
                // either side makes files from the other side lose a string value, or fail to load
                // for an int, long or boolean key.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("imagePath", playlist.imagePath)
                        .put("author", playlist.author)
                        .put("sourcePath", playlist.sourcePath)
                        .put("sourceUrl", playlist.sourceUrl)
                        .put("filePath", playlist.filePath)
                        .put("extension", playlist.extension)
                        .put("flags", playlist.flags)
                        .put("filesDir", playlist.filesDir)
                        .put("fileName", playlist.fileName)
                        .put("sort", playlist.sort)
                        .put("recursive", playlist.recursive)
                        .put("currentTrack", playlist.currentTrack)
                        .put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode)
                        .put("currentPosition", playlist.currentPosition)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content of the file, and try-with-resources
                // closes the stream before state becomes DONE.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        // A null string is saved as an absent key, so an absent key reads back as null.
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for an absent key and for an explicit JSON null, so either reads
            // as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the metadata set in its fields and the tracks that expand makes.
     * cancel() may be called from the main thread while expand runs on another.
     */
    public static class PlaylistExpander {

        public String description;
        public String imagePath;
        public String author;
        public String sourcePath;

        public String sourceUrl;
        public String filePath;
        public String extension;
        public int flags;

        /**
         * build copies these into the Playlist's filesDir, fileName and sort.
         */
        public String playlistFilesDir;
        public String playlistFileName;
        public int playlistSort;
        public boolean recursive;

        public int currentTrack;
        public int shuffleMode;
        public int repeatMode;
        public long currentPosition;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();
        /**
         * This is volatile because cancel writes it from the main thread while expand loops on
         * another.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /**
         * Cancelling before expand means expand adds nothing: state is no longer PENDING, so it
         * never becomes RUNNING and the loop doesn't run.
         */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        /** Adds one track per index of the four arrays, stopping early once cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Only a PENDING expander starts, so a second expand after DONE or CANCELLED adds
            // nothing.
            if (isPending()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // isRunning is read on every pass, so a cancel stops the loop before the next track.
            // With three files and a cancel after the first track, one track is kept. The other
            // three arrays need at least files.length entries.
            for (int i = 0; i < files.length && isRunning(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // DONE is set only when no cancel came, so a cancelled expander stays CANCELLED and
            // keeps the tracks added before the cancel.
            if (isRunning()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * build checks no state, so a cancelled expander builds a playlist of the tracks added so
         * far. Each build hands over the same tracks list.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.description = description;
            playlist.imagePath = imagePath;
            playlist.author = author;
            playlist.sourcePath = sourcePath;
            playlist.sourceUrl = sourceUrl;
            playlist.filePath = filePath;
            playlist.extension = extension;
            playlist.flags = flags;
            playlist.filesDir = playlistFilesDir;
            playlist.fileName = playlistFileName;
            playlist.sort = playlistSort;
            playlist.recursive = recursive;
            playlist.currentTrack = currentTrack;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentPosition = currentPosition;
            return playlist;
        }
    }
}
