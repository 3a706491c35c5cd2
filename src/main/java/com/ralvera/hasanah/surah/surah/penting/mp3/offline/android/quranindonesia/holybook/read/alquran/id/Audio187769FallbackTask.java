package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/**
 * Same end state as the track info path with no metadata, but playback stops before the fields are
 * filled.
 */
final class Audio187769FallbackTask implements Runnable {
        final Audio187769 outer;
        final AudioItem audioItem;
        Audio187769FallbackTask(Audio187769 activity, AudioItem ai) {
            this.outer = activity;
            this.audioItem = ai;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audio187769.resetPlayerState(this.outer);
            Audio187769.stopPlayback(this.outer);
            this.outer.title = this.audioItem.title;
            this.outer.artist = "";
            this.outer.album = "";
            this.outer.genre = "";
            this.outer.lyrics = "";
this.outer.duration = this.audioItem.duration;
Audio187769.updatePlayerDisplay(this.outer);
this.outer.ready = true;
this.outer.showDialog(2);
        }
    }
