/*
 * Package-private holder of three string tags, each null until set.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** The tags of a track that TrackInfoListener receives. */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
