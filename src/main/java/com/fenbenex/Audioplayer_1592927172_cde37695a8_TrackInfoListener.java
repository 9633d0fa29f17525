/*
 * Shows the tags read from a local file, on the main thread: it closes the loading dialog,
 * rebuilds the info text from the item and the tags, clears the load result and opens dialog 2.
 */
package com.fenbenex;

final class Audioplayer_1592927172_cde37695a8_TrackInfoListener implements TrackInfoListener {
    final Audioplayer_1592927172_cde37695a8 activity;
    final AudioItem item;

    Audioplayer_1592927172_cde37695a8_TrackInfoListener(Audioplayer_1592927172_cde37695a8 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1592927172_cde37695a8.clearInfo(this.activity);

        // Update fields in the class to contain the new track info
        this.activity.infoTitle = this.item.title;

        // A null trackInfo leaves artist, album and genre empty; the title is always the item's,
        // never the tag's.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1592927172_cde37695a8.buildInfo(this.activity);

        this.activity.showingTrackInfo = true;

        Audioplayer_1592927172_cde37695a8.clearLoaded(this.activity);

        // onPrepareDialog copies info into dialog 2, so buildInfo must run first.
        this.activity.showDialog(2);
    }
}
