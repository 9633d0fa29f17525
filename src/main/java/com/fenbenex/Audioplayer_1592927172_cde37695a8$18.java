package com.fenbenex;

/**
 * Shows the same info dialog with only the item's title and path, leaving every other field blank.
 */
final class Audioplayer_1592927172_cde37695a8$18 implements Runnable {
    final Audioplayer_1592927172_cde37695a8 this$0;
    final AudioItem val$item;

    Audioplayer_1592927172_cde37695a8$18(Audioplayer_1592927172_cde37695a8 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1592927172_cde37695a8.access$5300(this.this$0);

        Audioplayer_1592927172_cde37695a8.access$5500(this.this$0);

        // Update fields in the class to contain the current track info
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1592927172_cde37695a8.access$5100(this.this$0);

        // Set just before dialog 2 is shown, as in the track-info listener.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
