/*
 * Declares the audio cache's operations as an interface, with nearly every call keyed by a uri
 * string, and a nested listener that is handed a uri with its new CacheItem.Status.
 */
package com.fenbenex;

import android.app.PendingIntent;
import android.support.annotation.NonNull;

/**
 * What a bound client of AudioCacheService calls: downloads into the audio cache and the state of
 * its items.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged (@NonNull String uri, @NonNull CacheItem.Status status);
    }

    void setProgress (@NonNull String from, int progress);

    void setProgressWithStatus (@NonNull String from, int progress, CacheItem.Status status);

    void setStatus (@NonNull String uri, CacheItem.Status status);

    void setCompleted (@NonNull String from, boolean completed);

    boolean download (String from, boolean overwrite, boolean startPlayer, PendingIntent autoplayIntent);

    @NonNull String getCacheDirectory ();

    boolean queueDownload (String from);

    void cancelDownload (String from);

    boolean delete (String from);

    @NonNull CacheItem getItem (String from);

    boolean isCached (String from);

    boolean isStored (String from);

    @NonNull String getFilePath (String from);

    @NonNull String getCacheKey (String to);
}
