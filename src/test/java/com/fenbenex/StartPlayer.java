package com.fenbenex;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Starts the app under Robolectric: opens -Dtrack (a file path, file: uri or http(s) URL) in the
 * player activity -Dplayer as Android's 'open with' does, and prints what the user then sees.
 * Robolectric's MediaMetadataRetriever returns the tags given as -Dtitle, -Dartist, -Dalbum and
 * -Dgenre. Left out of the default test run; run it with -Dtest=StartPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlayer {

    @Test
    public void start() throws Exception {
        String track = System.getProperty("track");
        String[] tags = {"title", "artist", "album", "genre"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_GENRE};
        for (int i = 0; i < tags.length; i++) {
            if (System.getProperty(tags[i]) != null) {
                ShadowMediaMetadataRetriever.addMetadata(Uri.parse(track).getPath(), keys[i],
                        System.getProperty(tags[i]));
            }
        }
        System.out.println(PlayerActivityTest.seen(PlayerActivityTest.open(
                Class.forName("com.fenbenex." + System.getProperty("player"))
                        .asSubclass(Activity.class), track)));
    }
}
