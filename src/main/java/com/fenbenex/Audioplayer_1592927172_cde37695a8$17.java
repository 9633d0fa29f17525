package com.fenbenex;

/**
 * Receives track info for one item, closes dialog 3, fills the info fields and then shows dialog
 * 2.
 */
final class Audioplayer_1592927172_cde37695a8$17 implements TrackInfoListener {
    final Audioplayer_1592927172_cde37695a8 this$0;
    final AudioItem val$item;

    Audioplayer_1592927172_cde37695a8$17(Audioplayer_1592927172_cde37695a8 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1592927172_cde37695a8.access$5300(this.this$0);

        // Update fields in the class to contain the new track info
        this.this$0.infoTitle = this.val$item.title;

        // Null track info leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // Always cleared, because the comment is not taken from TrackInfo.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1592927172_cde37695a8.access$5100(this.this$0);

        this.this$0.showingTrackInfo = true;

        Audioplayer_1592927172_cde37695a8.access$5500(this.this$0);

        this.this$0.showDialog(2);
    }
}
