/*
 * Receives MediaLoader results for one AudioItem: a loaded track goes with that item to the
 * activity's showShoutcastInfo, and a load error may record its message on the activity.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class TrackLoadCallback
		implements MediaLoader.MediaLoadCallback
{

	TrackLoadCallback(Audio187777 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(LoadedTrack loadedTrack)
	{
		activity.showShoutcastInfo(item, loadedTrack);
	}

	@Override
	public final void onLoadError(String message, int code)
	{
		// The default branch comes first but still matches only codes other than -1 and -3.
		switch(code)
		{
		default:
			break;

		// Only codes -1 and -3 keep the error text in lastBadStreamUri; every other code is ignored.
		case -1: 
		case -3: 
			activity.lastBadStreamUri = message;
			break;
		}
	}

	private final Audio187777 activity;
	private final AudioItem item;
}
