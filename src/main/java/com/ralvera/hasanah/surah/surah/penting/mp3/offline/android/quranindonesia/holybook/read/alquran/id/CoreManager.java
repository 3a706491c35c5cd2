/*
 * A lazily created singleton using the holder-class idiom: the JVM initializes Holder, and so
 * INSTANCE, once and in a thread-safe way.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** The app's core singleton, created on the first read of Holder.INSTANCE. */
public final class CoreManager {

    private CoreManager() {
    }

    static final class Holder {
        static final CoreManager INSTANCE = new CoreManager();
    }
}
