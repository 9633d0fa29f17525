package com.fenbenex;

/**
 * Player screen that opens a track and shows its info.
 */
public class Audioplayer_1592927174_1636f951bd extends PlayerActivity {

    String lastFailedName;
    String itemTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String subtitle;
    String itemUrl;
    boolean infoReady;

    void onItemLoaded(AudioItem item, LoadResult result) {
        onLoaded(item, result);
    }

    /** Clears the name a failed load recorded and the old info. */
    void clearTrackInfoError() {
        lastFailedName = null;
        info = null;
    }

    /** Builds the info text from the item and track fields. */
    void buildInfo() {
        setInfo(itemTitle, trackArtist, trackAlbum, trackGenre, subtitle, itemUrl);
    }

    /** Drops what the load handed over. */
    void clearLoaded() {
        loaded = null;
    }

    @Override
    TrackLoader.Listener newLoadListener(AudioItem item) {
        return new Audioplayer_1592927174_1636f951bd_LoadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1592927174_1636f951bd_TrackInfoListener(this, item);
    }

    @Override
    Runnable newTitleAndPathTask(AudioItem item) {
        return new Audioplayer_1592927174_1636f951bd_TitleAndPathTask(this, item);
    }

    @Override
    Runnable newFailedTask() {
        return new Audioplayer_1592927174_1636f951bd_FailedTask(this);
    }
}
