package com.fenbenex;

import android.support.annotation.NonNull;

/**
 * One cached uri: the name of its file in the cache directory, its download status and progress,
 * and whether its download completed.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename;
    public Status status;
    public int progress;
    public boolean completed;

    CacheItem (String filename, Status status, boolean completed)
    {
        this.filename = filename;
        this.status = status;
        this.completed = completed;
    }

    // the item of a uri that a map lacks
    @NonNull
    public static CacheItem empty ()
    {
        return new CacheItem("", Status.READY, false);
    }
}
