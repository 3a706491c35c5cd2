/*
 * Subclasses implement doInBackground and deliver their result through a Listener. readTags is the
 * shared step: it turns a MediaMetadataRetriever that already has its source into an AudioItem.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the screen's track-info fetches: they read in the background and hand the result to
 * their listener on the UI thread (not at all once cancelled).
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives the tags of a track (title, artist, album, year), or null when none could be read. */
    public interface Listener {
        void onTrackInfoLoaded(AudioItem tags);
    }

    /** The tags of the retriever's source as an item; a missing tag is null. */
    static AudioItem readTags(MediaMetadataRetriever retriever, AudioItem.Type type, String uri) {
        // The title goes into the constructor and the other tags into fields after it; the
        // retriever must already have its data source set.
        AudioItem tags = new AudioItem(type, uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
