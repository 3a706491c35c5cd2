/*
 * A started service that loads the saved audio cache map, running one pool-thread LoadTask per
 * start request. Each task is kept in tasks while it runs. When it finishes or is cancelled, it
 * removes itself and broadcasts its result along with the filename. The service stops once no task
 * is left. onDestroy cancels whatever is still running, and those tasks report CANCELLED.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Reads the cache map file named by extra.FILENAME from the app's files in the background and
 * broadcasts LOADED with the map (a new empty map when there is no file yet), ERROR, or CANCELLED
 * when the service is destroyed first.
 */
public class AudioCacheLoader extends Service {
    /**
     * Touched only on the main thread, in onStartCommand, onDestroy and the AsyncTask result
     * callbacks, so the list needs no lock.
     */
    private final ArrayList<LoadTask> tasks = new ArrayList<>();
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Remembered so that the last finishing task can stop the service with the newest start id
        // it received.
        lastStartId = startId;
        LoadTask task = new LoadTask(intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME"));
        tasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // If the process is killed, the request is not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (LoadTask task : tasks) {
            task.cancel(true);
        }
    }

    final class LoadTask extends AsyncTask<Void, Void, AudioCacheMap> {
        private final String filename;

        LoadTask(String filename) {
            this.filename = filename;
        }

        @Override
        protected AudioCacheMap doInBackground(Void... params) {
            File file = new File(getFilesDir(), filename);
            // A missing file means nothing was saved yet. It is reported as LOADED with a fresh
            // empty map, not as an error.
            if (!file.exists()) {
                return new AudioCacheMap();
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                return AudioCacheMap.readFrom(in);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AudioCacheMap map) {
            reply(map != null ? "com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.LOADED"
                    : "com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.ERROR", map);
        }

        @Override
        protected void onCancelled(AudioCacheMap map) {
            // cancel(true) from onDestroy leads here instead of onPostExecute, and any map read so
            // far is dropped.
            reply("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.AudioCacheLoader.broadcast.CANCELLED", null);
        }

        private void reply(String action, AudioCacheMap map) {
            // Removing itself first lets the empty check below see whether this was the last task.
            tasks.remove(this);
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The filename goes on every reply so receivers can match it to their request. Only
            // LOADED carries a map.
            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FILENAME", filename);
            if (map != null) {
                intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUDIO_CACHE", map);
            }
            sendBroadcast(intent);
            if (tasks.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }
}
