package com.fenbenex;

/**
 * A track to open: its title and its file path or URL.
 */
final class AudioItem {
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
