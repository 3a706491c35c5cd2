/*
 * Media load callback bound to one audio item. A loaded track goes to the activity's shoutcast
 * info display. Error codes -3 and -1 store the error message as the activity's last bad stream
 * URI, and other codes are ignored.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

final class Audio187769LoadCallback implements MediaLoader.MediaLoadCallback {
        final Audio187777 activity;
        final AudioItem audioItem;
        Audio187769LoadCallback(Audio187777 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public final void onLoaded(LoadedTrack loadedTrack) {
            this.activity.showShoutcastInfo(this.audioItem, loadedTrack);
        }

        @Override
        public final void onLoadError(String errorMessage, int statusCode) {
            switch(statusCode) {
                case -3:
                case -1:
                    activity.lastBadStreamUri = errorMessage;
                    break;
            }
        }
    }
