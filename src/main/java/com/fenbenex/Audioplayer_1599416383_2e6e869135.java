package com.fenbenex;

/**
 * Player screen that opens a track and shows its info. It keeps no genre, so dialog 2 leaves the
 * genre blank; the item's title is its subtitle.
 */
public class Audioplayer_1599416383_2e6e869135 extends PlayerActivity {

    String lastFailedName;
    String subtitle;
    String prepareDialog_track_artist;
    String prepareDialog_track_title;
    String prepareDialog_track_album;
    String prepareDialog_track_relatedurl;
    String prepareDialog_track_path;
    boolean trackLoadComplete;

    void onDownloadComplete(AudioItem item, LoadResult result) {
        onLoaded(item, result);
    }

    /** Clears the name a failed load recorded and the old info. */
    void clearInfoFields() {
        lastFailedName = null;
        info = null;
    }

    /** Builds the info text from the display fields. */
    void setDisplayInfo() {
        setInfo(prepareDialog_track_title, prepareDialog_track_artist, prepareDialog_track_album,
                "", subtitle, prepareDialog_track_path);
    }

    /** Drops what the load handed over. */
    void afterTrackLoad() {
        loaded = null;
    }

    @Override
    TrackLoader.Listener newLoadListener(AudioItem item) {
        return new Audioplayer_1599416383_2e6e869135_LoadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1599416383_2e6e869135_TrackInfoListener(this, item);
    }

    @Override
    Runnable newTitleAndPathTask(AudioItem item) {
        return new Audioplayer_1599416383_2e6e869135_TitleAndPathTask(this, item);
    }

    @Override
    Runnable newFailedTask() {
        return new Audioplayer_1599416383_2e6e869135_FailedTask(this);
    }
}
