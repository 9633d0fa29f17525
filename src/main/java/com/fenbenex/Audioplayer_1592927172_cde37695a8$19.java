package com.fenbenex;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a toast. Duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1592927172_cde37695a8$19 implements Runnable {
    final Audioplayer_1592927172_cde37695a8 this$0;

    Audioplayer_1592927172_cde37695a8$19(Audioplayer_1592927172_cde37695a8 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
