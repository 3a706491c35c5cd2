package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class TrackInfoCallback
		implements TrackInfoListener
{

	TrackInfoCallback(Audio187777 audio187777, AudioItem audioitem)
	{
		activity = audio187777;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		// A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings.
		if(trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);
	}

	private final Audio187777 activity;
	private final AudioItem item;
}
