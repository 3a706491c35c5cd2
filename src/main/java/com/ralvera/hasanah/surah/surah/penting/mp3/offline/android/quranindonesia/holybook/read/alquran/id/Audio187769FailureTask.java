package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.widget.Toast;

final class Audio187769FailureTask implements Runnable {
        final Audio187777 outer;
        Audio187769FailureTask(Audio187777 activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Dialog 3 is dismissed first.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
