package com.fenbenex;

/**
 * The tags of a track. A missing tag is an empty string.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
