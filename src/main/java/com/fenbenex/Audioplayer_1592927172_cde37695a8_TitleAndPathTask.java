/*
 * Runs on the main thread when the loaded path is a URL, so no tags were read: it closes the
 * loading dialog and shows dialog 2 with only the item's title and path.
 */
package com.fenbenex;

final class Audioplayer_1592927172_cde37695a8_TitleAndPathTask implements Runnable {
    final Audioplayer_1592927172_cde37695a8 activity;
    final AudioItem item;

    Audioplayer_1592927172_cde37695a8_TitleAndPathTask(Audioplayer_1592927172_cde37695a8 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1592927172_cde37695a8.clearInfo(this.activity);

        Audioplayer_1592927172_cde37695a8.clearLoaded(this.activity);

        // Update fields in the class to contain the current track info
        this.activity.infoTitle = this.item.title;
        // Empty strings keep these parts of the formatted message blank.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audioplayer_1592927172_cde37695a8.buildInfo(this.activity);

        this.activity.showingTrackInfo = true;
        // showDialog leads to onPrepareDialog, which copies info into the dialog, so buildInfo
        // must run before it.
        this.activity.showDialog(2);
    }
}
