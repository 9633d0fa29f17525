package com.fenbenex;

/**
 * Player screen that opens a track and shows its info.
 */
public class Audioplayer_1592927172_cde37695a8 extends PlayerActivity {

    String lastFailedName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    boolean showingTrackInfo;

    static void onItemLoaded(Audioplayer_1592927172_cde37695a8 activity, AudioItem item,
            LoadResult result) {
        activity.onLoaded(item, result);
    }

    /** Clears the name a failed load recorded and the old info. */
    static void clearInfo(Audioplayer_1592927172_cde37695a8 activity) {
        activity.lastFailedName = null;
        activity.info = null;
    }

    /** Builds the info text from the info fields. */
    static void buildInfo(Audioplayer_1592927172_cde37695a8 activity) {
        activity.setInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoComment, activity.infoPath);
    }

    /** Drops what the load handed over. */
    static void clearLoaded(Audioplayer_1592927172_cde37695a8 activity) {
        activity.loaded = null;
    }

    @Override
    TrackLoader.Listener newLoadListener(AudioItem item) {
        return new Audioplayer_1592927172_cde37695a8_LoadListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audioplayer_1592927172_cde37695a8_TrackInfoListener(this, item);
    }

    @Override
    Runnable newTitleAndPathTask(AudioItem item) {
        return new Audioplayer_1592927172_cde37695a8_TitleAndPathTask(this, item);
    }

    @Override
    Runnable newFailedTask() {
        return new Audioplayer_1592927172_cde37695a8_FailedTask(this);
    }
}
