/*
 * Takes one AudioItem's track info and fills the activity's title, artist, album, genre, subtitle
 * and URL fields. It then builds the info, sets infoReady, calls clearLoaded and shows dialog 2. A
 * null result leaves artist, album and genre empty.
 */
package com.fenbenex;

final class Audioplayer_1592927174_1636f951bd_TrackInfoListener implements TrackInfoListener {

	private final Audioplayer_1592927174_1636f951bd outer;
	private final AudioItem item;

	Audioplayer_1592927174_1636f951bd_TrackInfoListener(Audioplayer_1592927174_1636f951bd activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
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
		outer.buildInfo();
		outer.infoReady = true;
		outer.clearLoaded();
		outer.showDialog(2);
	}
}
