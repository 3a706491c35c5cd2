/*
 * Holds the app's start-up hook. init() is empty, so calling it changes nothing.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** Start-up step that AndromoApplication runs between the core and support singletons; this app has nothing to set up there. */
public final class AppInit {

    private AppInit() {
    }

    public static void init() {
    }
}
