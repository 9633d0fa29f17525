/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenbenex;

import android.widget.Toast;

final class Audioplayer_1592927174_1636f951bd_FailedTask implements Runnable {

	private final Audioplayer_1592927174_1636f951bd outer;

	Audioplayer_1592927174_1636f951bd_FailedTask(Audioplayer_1592927174_1636f951bd activity)
	{
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
