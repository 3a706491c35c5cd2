package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class Audio187769TrackInfoListener implements TrackInfoListener {
        final Audio187769 outer;
        final AudioItem audioItem;
        Audio187769TrackInfoListener(Audio187769 activity, AudioItem ai) {
            this.outer = activity;
            this.audioItem = ai;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            // Dialog 3 is removed and state reset before the fields are filled; a null trackInfo
            // leaves artist, album and genre empty, never null.
            this.outer.removeDialog(3);
            Audio187769.resetPlayerState(this.outer);
            this.outer.title = this.audioItem.title;
            if(trackInfo != null) {
                this.outer.artist = trackInfo.artist;
                this.outer.album = trackInfo.album;
                this.outer.genre = trackInfo.genre;
            } else {
                this.outer.artist = "";
                this.outer.album = "";
                this.outer.genre = "";
            }
this.outer.lyrics = "";
this.outer.duration = this.audioItem.duration;
Audio187769.updatePlayerDisplay(this.outer);
// ready is set only after the display update, and playback stops before dialog 2 appears.
this.outer.ready = true;
Audio187769.stopPlayback(this.outer);
this.outer.showDialog(2);
        }
    }
