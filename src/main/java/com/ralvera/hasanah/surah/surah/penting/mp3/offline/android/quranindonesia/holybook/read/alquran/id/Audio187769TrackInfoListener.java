package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class Audio187769TrackInfoListener implements TrackInfoListener {
        final Audio187777 activity;
        final AudioItem audioItem;
        Audio187769TrackInfoListener(Audio187777 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and state reset before the fields are filled; a null trackInfo
            // leaves artist, album and year empty, never null.
            this.activity.removeDialog(3);
            this.activity.resetTrackInfoState();
            this.activity.trackInfoTitle = this.audioItem.title;
            if(trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.audioItem.description;
this.activity.resetTrackInfoScroll();
// showingTrackInfo is set only after the fields are applied, and the view is refreshed before dialog 2 appears.
this.activity.showingTrackInfo = true;
this.activity.removeTrackInfoDialog();
this.activity.showDialog(2);
        }
    }
