/*
 * Reports a failed track-info lookup on the player screen, leaving its info fields and loaded
 * state untouched.
 */
package com.fenbenex;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a toast.
 */
final class Audioplayer_1592927172_cde37695a8_FailedTask implements Runnable {
    final Audioplayer_1592927172_cde37695a8 activity;

    Audioplayer_1592927172_cde37695a8_FailedTask(Audioplayer_1592927172_cde37695a8 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards dialog 3's saved state, so a later showDialog(3) builds it anew.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
