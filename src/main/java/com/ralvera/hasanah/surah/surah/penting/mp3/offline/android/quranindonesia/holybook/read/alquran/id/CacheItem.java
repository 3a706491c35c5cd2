/*
 * A plain mutable record for one audio cache entry. empty() gives a new instance in state NONE,
 * not downloaded, with an empty file path and zero progress.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** One entry of the audio cache: its state, whether its file is downloaded, the file path and a progress value. */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
