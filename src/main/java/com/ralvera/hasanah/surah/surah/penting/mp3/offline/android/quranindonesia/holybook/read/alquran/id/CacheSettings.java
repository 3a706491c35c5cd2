/*
 * Static switches for the audio cache. Storage availability is read live from Android's
 * external-storage state on each call, while the download queue is fixed on.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.os.Environment;

/** Settings of the audio cache. */
public class CacheSettings {
    /** The cache folder lives on external storage, which can be unmounted. */
    public static boolean isStorageAvailable() {
        // Only the fully mounted state counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** FileDownloader runs its downloads one at a time; waiting ones are QUEUED. */
    public static boolean isDownloadQueueEnabled() {
        return true;
    }
}
