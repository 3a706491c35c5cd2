package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/**
 * Same end state as the track info path with no metadata, but the view is refreshed before the fields are
 * filled.
 */
final class Audio187769FallbackTask implements Runnable {
        final Audio187777 outer;
        final AudioItem audioItem;
        Audio187769FallbackTask(Audio187777 activity, AudioItem ai) {
            this.outer = activity;
            this.audioItem = ai;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            this.outer.resetTrackInfoState();
            this.outer.refreshTrackInfoView();
            this.outer.trackInfoTitle = this.audioItem.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoShoutcast = "";
this.outer.trackInfoDescription = this.audioItem.description;
this.outer.applyTrackInfoFields();
this.outer.showingTrackInfo = true;
this.outer.showDialog(2);
        }
    }
