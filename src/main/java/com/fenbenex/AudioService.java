package com.fenbenex;

/**
 * Receives the playlist that a PlaylistManager service has loaded or expanded, and keeps it.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
