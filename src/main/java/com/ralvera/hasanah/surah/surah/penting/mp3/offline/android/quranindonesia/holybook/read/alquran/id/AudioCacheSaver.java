/*
 * A started service that saves an audio cache map to the app's private files, running one
 * pool-thread SaveTask per start request, the same way AudioCacheLoader loads one. Each task is
 * kept in tasks until it broadcasts SAVED, ERROR or CANCELLED with the filename. The service stops
 * once the list is empty, and onDestroy cancels the tasks still running.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Writes the map of extra.AUDIO_CACHE to the file named by extra.FILENAME in the app's files in the
 * background and broadcasts SAVED, ERROR, or CANCELLED when the service is destroyed first.
 */
public class AudioCacheSaver extends Service {
    private final ArrayList<SaveTask> tasks = new ArrayList<>();
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // The map arrives from the intent as an AudioCacheMap parcel. If the extra is missing the
        // map is null, and writeTo then throws inside doInBackground, which is reported as ERROR.
        SaveTask task = new SaveTask(intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME"),
                (AudioCacheMap) intent.getParcelableExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUDIO_CACHE"));
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (SaveTask task : tasks) {
            task.cancel(true);
        }
    }

    final class SaveTask extends AsyncTask<Void, Void, Boolean> {
        private final String filename;
        private final AudioCacheMap map;

        SaveTask(String filename, AudioCacheMap map) {
            this.filename = filename;
            this.map = map;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The file is opened inside the try, so a null filename or a file that cannot be
            // opened also ends as false rather than as an uncaught exception.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getFilesDir(), filename))))) {
                map.writeTo(out);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            reply(saved ? "com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.SAVED" : "com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.ERROR");
        }

        @Override
        protected void onCancelled(Boolean saved) {
            // cancel(true) from onDestroy leads here instead of onPostExecute, so a write that did
            // finish can still be reported as CANCELLED.
            reply("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheSaver.broadcast.CANCELLED");
        }

        private void reply(String action) {
            // Removing itself first lets the empty check below see whether this was the last task.
            tasks.remove(this);
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME", filename);
            sendBroadcast(intent);
            if (tasks.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }
}
