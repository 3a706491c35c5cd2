/*
 * An interface with no methods of its own; it only nests the two-method callback that a stream
 * info load reports to.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** Holds the callback of a stream info load. */
interface MediaLoader {

    /** Receives the loaded stream info, or an error text with its code. */
    interface MediaLoadCallback {
        void onLoaded(LoadedTrack loadedTrack);

        void onLoadError(String message, int code);
    }
}
