package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/**
 * Same end state as the track info path with no metadata, but the dialog is removed before the fields are
 * filled.
 */
final class Audio187769FallbackTask implements Runnable {
        final Audio187777 activity;
        final AudioItem audioItem;
        Audio187769FallbackTask(Audio187777 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.resetTrackInfoState();
            this.activity.removeTrackInfoDialog();
            this.activity.trackInfoTitle = this.audioItem.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
this.activity.trackInfoDescription = this.audioItem.description;
this.activity.resetTrackInfoScroll();
this.activity.showingTrackInfo = true;
this.activity.showDialog(2);
        }
    }
