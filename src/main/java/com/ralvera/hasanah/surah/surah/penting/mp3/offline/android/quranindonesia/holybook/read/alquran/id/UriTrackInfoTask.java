/*
 * Runs a MediaMetadataRetriever over the first uri in the background and passes the tags, or null,
 * to the listener on the UI thread.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track given by its uri: a file path, a file uri or a URL. */
final class UriTrackInfoTask extends TrackInfoTask<String, AudioItem> {
    private final Listener listener;

    UriTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... uris) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(uris[0]);
            // Anything starting with "http", https included, is typed URL and everything else
            // FILE; e.g. "/sdcard/a.mp3" is FILE.
            return readTags(retriever, uris[0].startsWith("http") ? AudioItem.Type.URL : AudioItem.Type.FILE, uris[0]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.onTrackInfoLoaded(tags);
    }
}
