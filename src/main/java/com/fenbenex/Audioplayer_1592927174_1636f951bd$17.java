package com.fenbenex;

final class Audioplayer_1592927174_1636f951bd$17 implements TrackInfoListener {

	private final Audioplayer_1592927174_1636f951bd outer;
	private final AudioItem item;

	Audioplayer_1592927174_1636f951bd$17(Audioplayer_1592927174_1636f951bd audioplayer_1592927174_1636f951bd, AudioItem audioItem)
	{
		this.outer = audioplayer_1592927174_1636f951bd;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed first. A null result blanks artist, album and genre. infoReady is
		// set before dialog 2 is shown.
		outer.removeDialog(3);
		outer.clearTrackInfoError();
		outer.itemTitle = item.title;
		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackGenre = result.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.subtitle = "";
		outer.itemUrl = item.path;
		outer.saveArt();
		outer.infoReady = true;
		outer.clearLastUrl();
		outer.showDialog(2);
	}
}
