/*
 * An immutable value holding six integer figures and a stream name. empty() returns the same
 * shared instance every time, with every figure zero and an empty name.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** A stream server's status (its 7.html figures and the stream title); empty() means none. */
final class LoadedTrack {
    /**
     * One shared instance is enough because every field is final and is set only in the
     * constructor.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the stream is up. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamName;

    LoadedTrack(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
                int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    static LoadedTrack empty() {
        return EMPTY;
    }

    String getStreamName() {
        return streamName;
    }
}
