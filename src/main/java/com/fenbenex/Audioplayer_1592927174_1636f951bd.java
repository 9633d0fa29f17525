package com.fenbenex;

/**
 * Player screen that opens a track and shows its info.
 */
public class Audioplayer_1592927174_1636f951bd extends PlayerActivity {

    String errorMessage;
    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String subtitle;
    String itemUrl;
    boolean infoReady;

    void setUrlInfo(AudioItem item, LoadResult result) {
        onLoaded(item, result);
    }

    /** Clears the message a failed load recorded and the old info. */
    void clearTrackInfoError() {
        errorMessage = null;
        info = null;
    }

    /** Builds the info text from the item and track fields. */
    void saveArt() {
        setInfo(itemTitle, trackArtist, trackAlbum, trackGenre, subtitle, itemUrl);
    }

    /** Drops what the load handed over. */
    void clearLastUrl() {
        loaded = null;
    }

    @Override
    TrackLoader.Listener newLoadListener(AudioItem item) {
        return new Audioplayer_1592927174_1636f951bd$16(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1592927174_1636f951bd$17(this, item);
    }

    @Override
    Runnable newTitleAndPathTask(AudioItem item) {
        return new Audioplayer_1592927174_1636f951bd$18(this, item);
    }

    @Override
    Runnable newFailedTask() {
        return new Audioplayer_1592927174_1636f951bd$19(this);
    }
}
