package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class TrackLoadCallback
		implements MediaLoader.MediaLoadCallback
{

	TrackLoadCallback(Audio187777 audio187777, AudioItem audioitem)
	{
		activity = audio187777;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadedTrack loadedtrack)
	{
		activity.showShoutcastInfo(item, loadedtrack);
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		switch(i)
		{
		default:
			break;

		// Only codes -1 and -3 keep the error text in lastBadStreamUri; every other code is ignored.
		case -1: 
		case -3: 
			activity.lastBadStreamUri = s;
			break;
		}
	}

	private final Audio187777 activity;
	private final AudioItem item;
}
