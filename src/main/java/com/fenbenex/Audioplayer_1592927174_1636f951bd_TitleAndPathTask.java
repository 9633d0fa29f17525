package com.fenbenex;

final class Audioplayer_1592927174_1636f951bd_TitleAndPathTask implements Runnable {

	private final Audioplayer_1592927174_1636f951bd outer;
	private final AudioItem item;

	Audioplayer_1592927174_1636f951bd_TitleAndPathTask(Audioplayer_1592927174_1636f951bd activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is the same update as on track info, with all track fields blank. clearLoaded runs
		// here before the fields are set.
		outer.removeDialog(3);
		outer.clearTrackInfoError();
		outer.clearLoaded();
		outer.itemTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.subtitle = "";
		outer.itemUrl = item.path;
		outer.buildInfo();
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
