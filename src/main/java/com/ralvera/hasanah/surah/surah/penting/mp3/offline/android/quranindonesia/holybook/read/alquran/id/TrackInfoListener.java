/*
 * A one-method callback; implementations must accept a null argument.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** Receives a track's tags; null when they could not be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
