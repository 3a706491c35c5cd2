package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class Audio187769TrackInfoListener implements TrackInfoListener {
        final Audio187777 outer;
        final AudioItem audioItem;
        Audio187769TrackInfoListener(Audio187777 activity, AudioItem ai) {
            this.outer = activity;
            this.audioItem = ai;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and state reset before the fields are filled; a null trackInfo
            // leaves artist, album and year empty, never null.
            this.outer.removeDialog(3);
            this.outer.resetTrackInfoState();
            this.outer.trackInfoTitle = this.audioItem.title;
            if(trackInfo != null) {
                this.outer.trackInfoArtist = trackInfo.artist;
                this.outer.trackInfoAlbum = trackInfo.album;
                this.outer.trackInfoYear = trackInfo.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }
this.outer.trackInfoShoutcast = "";
this.outer.trackInfoDescription = this.audioItem.description;
this.outer.applyTrackInfoFields();
// showingTrackInfo is set only after the fields are applied, and the view is refreshed before dialog 2 appears.
this.outer.showingTrackInfo = true;
this.outer.refreshTrackInfoView();
this.outer.showDialog(2);
        }
    }
