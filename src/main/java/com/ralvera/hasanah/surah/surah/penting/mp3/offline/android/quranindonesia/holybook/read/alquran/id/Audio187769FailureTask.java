/*
 * Runnable that removes dialog 3 from the audio activity and shows a long toast saying that track
 * info could not be obtained.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.widget.Toast;

final class Audio187769FailureTask implements Runnable {
        final Audio187777 activity;
        Audio187769FailureTask(Audio187777 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Dialog 3 is dismissed first.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
