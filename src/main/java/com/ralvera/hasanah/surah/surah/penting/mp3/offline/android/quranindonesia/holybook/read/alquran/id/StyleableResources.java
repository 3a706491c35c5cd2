/*
 * Re-exports the generated AspectRatioImageView attribute array under a holder class that cannot
 * be instantiated, so views read their attributes through it.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** Styleable attribute arrays read by the app's custom views. */
public final class StyleableResources {

    private StyleableResources() {
    }

    public static final class Styleable {

        /** The declare-styleable AspectRatioImageView of res/values/attrs.xml, in the order its constructor reads it. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
