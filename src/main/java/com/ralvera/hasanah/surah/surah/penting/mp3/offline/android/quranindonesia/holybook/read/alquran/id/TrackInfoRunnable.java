/*
 * Runnable that fills the activity's track-info fields for one AudioItem with no fetched details,
 * then shows dialog 2.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class TrackInfoRunnable
		implements Runnable
{

	TrackInfoRunnable(Audio187777 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast text are always cleared here, unlike
		// TrackInfoCallback, which copies fetched values when it has them.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio187777 activity;
	private final AudioItem item;
}
