/*
 * Passes a TrackLoader's reports for one item to its player screen. A successful load goes on to
 * PlayerActivity.onLoaded, and a failed load records the item's name.
 */
package com.fenbenex;

final class Audioplayer_1592927172_cde37695a8_LoadListener implements TrackLoader.Listener {
    final Audioplayer_1592927172_cde37695a8 activity;
    final AudioItem item;

    Audioplayer_1592927172_cde37695a8_LoadListener(Audioplayer_1592927172_cde37695a8 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStateChanged(String name, int state) {
        // TrackLoader reports -1 when the file or URL is not found and -3 on an I/O error.
        if (state == -3 || state == -1) {
            this.activity.lastFailedName = name;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audioplayer_1592927172_cde37695a8.onItemLoaded(this.activity, this.item, result);
    }
}
