/*
 * Reads the title and tags of a bundled audio asset off the main thread, then hands the result, or
 * null on failure, to the listener on the main thread.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset track. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {
    private final Listener listener;

    AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read. Both it and the retriever are closed when the block
        // ends, whether reading succeeds or not.
        try (AssetFileDescriptor fd = fds[0]; MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            // Offset and length confine reading to this asset's slice of the packed file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever, AudioItem.Type.ASSET, null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem tags) {
        listener.onTrackInfoLoaded(tags);
    }
}
