/*
 * Loads a saved cache map on the IntentService worker thread, registers it with AudioCacheService
 * under its file name, and reports the outcome in a local broadcast. The request's
 * MERGE_AND_DELETE flag is echoed back unchanged, defaulting to false.
 */
package com.fenbenex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME of the app, registers its map with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader ()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        String filename = intent.getStringExtra("com.fenbenex.extra.FILENAME");
        String result;
        try {
            // registerMap runs only if read finishes, so a malformed line, which read turns into
            // an IOException, leaves nothing registered.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For a missing file the action becomes
        // com.fenbenex.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.fenbenex.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenbenex.extra.FILENAME", filename);
        broadcast.putExtra("com.fenbenex.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.fenbenex.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
