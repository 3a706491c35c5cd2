/*
 * Holds one instance, built lazily and thread-safely by the JVM's class initialisation of Holder
 * rather than by locking.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** The app's support singleton, created on the first read of Holder.INSTANCE. */
public final class SupportManager {

    private SupportManager() {
    }

    static final class Holder {
        static final SupportManager INSTANCE = new SupportManager();
    }
}
