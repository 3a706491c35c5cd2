/*
 * A single value, which is also the default PodcastPreferences returns when nothing is stored.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/**
 * How podcast episodes are played: streamed from their uri.
 */
public enum StreamType {
    STREAM
}
