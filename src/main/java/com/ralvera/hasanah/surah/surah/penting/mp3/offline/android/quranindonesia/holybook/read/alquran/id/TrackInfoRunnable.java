package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class TrackInfoRunnable
		implements Runnable
{

	TrackInfoRunnable(Audio187777 audio187777, AudioItem audioitem)
	{
		activity = audio187777;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's title and description; every other field is set to
		// an empty string.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio187777 activity;
	private final AudioItem item;
}
