package com.fenbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The three player screens, each opened as Android's 'open with' opens an audio file or URL. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityTest {

    @Parameters(name = "{0}")
    public static List<Object[]> players() {
        // The first two players put the file name in the Title line and keep Genre, while the
        // third puts the Title tag there, leaves Genre blank and moves the file name to Subtitle.
        return Arrays.asList(new Object[][] {
            {Audioplayer_1592927172_cde37695a8.class, "lastFailedName",
                "Title: song.mp3\nArtist: Ann\nAlbum: Best\nGenre: Jazz\nSubtitle: \n"},
            {Audioplayer_1592927174_1636f951bd.class, "lastFailedName",
                "Title: song.mp3\nArtist: Ann\nAlbum: Best\nGenre: Jazz\nSubtitle: \n"},
            {Audioplayer_1599416383_2e6e869135.class, "lastFailedName",
                "Title: Tune\nArtist: Ann\nAlbum: Best\nGenre: \nSubtitle: song.mp3\n"}});
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once per parameter row by the constructor below.
     */
    private final Class<? extends Activity> player;
    private final String failedNameField;
    private final String taggedInfo;

    public PlayerActivityTest(Class<? extends Activity> player, String failedNameField,
            String taggedInfo) {
        this.player = player;
        this.failedNameField = failedNameField;
        this.taggedInfo = taggedInfo;
    }

    /** Opens data in the player as 'open with' does and waits until the user sees an answer. */
    static Activity open(Class<? extends Activity> player, String data) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(data), "audio/*");
        Activity activity = Robolectric.buildActivity(player, view).setup().get();
        // Polls for up to about 10 seconds, in 10 ms steps, because the track info is loaded off
        // the main thread and reported through the main looper.
        for (int i = 0; i < 1000 && seen(activity) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** Dialog 2's message, or the toast's text once dialog 3 is removed, or null while loading. */
    static String seen(Activity activity) {
        // Robolectric's removeDialog forgets a dialog without dismissing it, so ask by id.
        ShadowActivity screen = shadowOf(activity);
        // Dialog 3 still being known by id means the load is still running, so there is no answer
        // yet.
        if (screen.getDialogById(3) != null) {
            return null;
        }
        if (screen.getDialogById(2) != null) {
            return shadowOf((AlertDialog) screen.getDialogById(2)).getMessage().toString();
        }
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    private String song() throws Exception {
        File file = folder.newFile("song.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file.getPath();
    }

    /** Dialog 2's message with the title and path only, the tag fields blank. */
    private String titleAndPath(String path) {
        // For the first two rows this leaves "Title: song.mp3" and empty tag lines; for the third
        // it leaves an empty Title and "Subtitle: song.mp3".
        return taggedInfo.replaceAll("Tune|Ann|Best|Jazz", "") + "Path: " + path;
    }

    @Test
    public void localFileWithTagsShowsThem() throws Exception {
        String path = song();
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        assertEquals(taggedInfo + "Path: " + path, seen(open(player, "file://" + path)));
    }

    @Test
    public void localFileWithoutTagsShowsTitleAndPath() throws Exception {
        String path = song();
        assertEquals(titleAndPath(path), seen(open(player, path)));
    }

    @Test
    public void httpUrlShowsTitleAndPath() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the same three bytes for any path, so only the URL's last segment can supply the
        // title.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/song.mp3";
            assertEquals(titleAndPath(url), seen(open(player, url)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingFileToastsAndRecordsItsName() throws Exception {
        Activity activity = open(player, folder.getRoot() + "/gone.mp3");
        assertEquals("Unable to get track info", seen(activity));
        // Reads the player's field reflectively by the name its parameter row gives.
        assertEquals("gone.mp3", player.getDeclaredField(failedNameField).get(activity));
    }

    @Test
    public void unreadableTagsToast() throws Exception {
        String path = song();
        // Makes reading this path throw as unreadable tags would, while the file itself exists.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException());
        Activity activity = open(player, path);
        assertEquals("Unable to get track info", seen(activity));
        // A file that exists but whose tags cannot be read shows the same toast, yet records no
        // failed name.
        assertNull(player.getDeclaredField(failedNameField).get(activity));
    }
}
