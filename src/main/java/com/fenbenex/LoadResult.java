package com.fenbenex;

/**
 * What a TrackLoader hands over: the path it loaded and whether that is a local file.
 */
final class LoadResult {
    final String path;
    final boolean local;

    LoadResult(String path, boolean local) {
        this.path = path;
        this.local = local;
    }
}
