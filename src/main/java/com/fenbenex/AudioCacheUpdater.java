package com.fenbenex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Started in the foreground with SET_DOWNLOADED: marks KEY downloaded in the map of the audio
 * cache file AUDIO_CACHE_FILENAME (the registered map, else the one in the file), writes that
 * file and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater ()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // started with startForegroundService, so enter the foreground at once
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        String filename = intent.getStringExtra("com.fenbenex.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenbenex.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null)
                map = AudioCacheMap.read(this, filename);
            map.setCompleted(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException ignored) {
        }
        // the extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
        Intent broadcast = new Intent("com.fenbenex.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
