package com.fenbenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

/**
 * The flow of the player screens. A screen opens the track in the intent that starts it (a file
 * path, a file: uri or an http or https URL), shows dialog 3 while a TrackLoader loads it, and then
 * shows the track's info in dialog 2, or a toast when the track or its tags can't be read. Each
 * screen creates its own listeners and builds the info text from its own fields.
 */
@SuppressWarnings("deprecation")
abstract class PlayerActivity extends Activity {

    /** The message of dialog 2. */
    String info;

    /** What the load handed over, kept until its info is shown. */
    LoadResult loaded;

    abstract TrackLoader.Listener newLoadListener(AudioItem item);

    abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    /** Shows the title and path only. */
    abstract Runnable newTitleAndPathTask(AudioItem item);

    /** Closes dialog 3 with a toast. */
    abstract Runnable newFailedTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        String scheme = uri.getScheme();
        AudioItem item = new AudioItem(uri.getLastPathSegment(),
                scheme == null || scheme.equals("file") ? uri.getPath() : uri.toString());
        final TrackLoader loader = new TrackLoader(item, newLoadListener(item));
        showDialog(3);
        new Thread() {
            @Override
            public void run() {
                if (!loader.load()) {
                    runOnUiThread(newFailedTask());
                }
            }
        }.start();
    }

    /** Takes what the load listener hands over, on the loader's thread. */
    final void onLoaded(final AudioItem item, LoadResult result) {
        loaded = result;
        if (!result.local) {
            runOnUiThread(newTitleAndPathTask(item));
            return;
        }
        final TrackInfo trackInfo = readTrackInfo(result.path);
        runOnUiThread(trackInfo == null ? newFailedTask() : new Runnable() {
            @Override
            public void run() {
                newTrackInfoListener(item).onTrackInfo(trackInfo);
            }
        });
    }

    /** Returns the tags of a local file, or null when they can't be read. */
    private static TrackInfo readTrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** Builds the message of dialog 2. */
    final void setInfo(String title, String artist, String album, String genre, String subtitle,
            String path) {
        info = getString(R.string.track_info, title, artist, album, genre, subtitle, path);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // A message set here keeps the message view that onPrepareDialog fills.
            return new AlertDialog.Builder(this)
                    .setMessage("")
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(info);
        }
    }
}
