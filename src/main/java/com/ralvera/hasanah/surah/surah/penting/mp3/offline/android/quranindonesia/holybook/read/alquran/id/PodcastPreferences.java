/*
 * Reads the stream type from the default shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, kept in the default shared preferences.
 */
public class PodcastPreferences {
    private static final String STREAM_TYPE = "stream_type";

    public static StreamType getStreamType(Context context) {
        // valueOf throws IllegalArgumentException if the stored text names no StreamType constant.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(STREAM_TYPE, StreamType.STREAM.name()));
    }
}
