package com.fenbenex;

final class Audioplayer_1592927174_1636f951bd$16 implements TrackLoader.Listener {

	private final Audioplayer_1592927174_1636f951bd outer;
	private final AudioItem item;

	Audioplayer_1592927174_1636f951bd$16(Audioplayer_1592927174_1636f951bd audioplayer_1592927174_1636f951bd, AudioItem audioItem)
	{
		this.outer = audioplayer_1592927174_1636f951bd;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		outer.setUrlInfo(item, result);
	}

	@Override
	public final void onStateChanged(String errorMsg, int statusCode) {
		// Only status codes -3 and -1 record the message. Every other code is ignored.
		if (statusCode == -3 || statusCode
				== -1)
			outer.errorMessage = errorMsg;
	}
}
