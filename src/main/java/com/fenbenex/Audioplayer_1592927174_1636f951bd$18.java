package com.fenbenex;

final class Audioplayer_1592927174_1636f951bd$18 implements Runnable {

	private final Audioplayer_1592927174_1636f951bd outer;
	private final AudioItem item;

	Audioplayer_1592927174_1636f951bd$18(Audioplayer_1592927174_1636f951bd audioplayer_1592927174_1636f951bd, AudioItem audioItem)
	{
		this.outer = audioplayer_1592927174_1636f951bd;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This is the same update as on track info, with all track fields blank. clearLastUrl runs
		// here before the fields are set.
		outer.removeDialog(3);
		outer.clearTrackInfoError();
		outer.clearLastUrl();
		outer.itemTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.subtitle = "";
		outer.itemUrl = item.path;
		outer.saveArt();
		outer.infoReady = true;
		outer.showDialog(2);
	}
}
