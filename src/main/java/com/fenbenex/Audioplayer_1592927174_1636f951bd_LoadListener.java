/*
 * Passes TrackLoader callbacks for one AudioItem to its player activity: a result goes with the
 * item to onItemLoaded, and states -3 or -1 store the name, a later one overwriting the earlier.
 */
package com.fenbenex;

final class Audioplayer_1592927174_1636f951bd_LoadListener implements TrackLoader.Listener {

	private final Audioplayer_1592927174_1636f951bd outer;
	private final AudioItem item;

	Audioplayer_1592927174_1636f951bd_LoadListener(Audioplayer_1592927174_1636f951bd activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		outer.onItemLoaded(item, result);
	}

	@Override
	public final void onStateChanged(String name, int state) {
		// Only states -3 and -1 record the name. Every other state is ignored.
		if (state == -3 || state == -1)
			outer.lastFailedName = name;
	}
}
