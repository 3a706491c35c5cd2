/*
 * A started service, never bound, that downloads files over HTTP. Each start intent either queues
 * a DownloadTask keyed by its source URI or, with the cancel action, cancels that URI's task.
 * Tasks run one after another on a single-thread executor. Their progress and results go out as
 * broadcasts built by reply(), which always carry the source URI and target path. When the last
 * task finishes or is cancelled, finish() stops the service.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads extra.FROM_URI over HTTP to extra.TO_PATH, one download at a time, and broadcasts
 * DOWNLOADING (with the percent done), DOWNLOADED, CANCELLED or ERROR with extra.ERROR_MESSAGE.
 * A response of an unacceptable MIME type is refused. FileDownloader.action.CANCEL with
 * extra.FROM_URI cancels that download.
 */
public class FileDownloader extends Service {
    /**
     * A single worker thread, so a second download's doInBackground starts only after the first
     * one has returned.
     */
    private final Executor queue = Executors.newSingleThreadExecutor();
    /**
     * Live tasks by source URI. The map is only touched on the main thread (onStartCommand,
     * onPostExecute, onCancelled), so it needs no locking.
     */
    private final HashMap<String, DownloadTask> tasks = new HashMap<>();
    /**
     * The newest start id seen. finish() passes it to stopSelf so that stopping matches the most
     * recent start.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI");
        if ("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            DownloadTask task = tasks.get(fromUri);
            // A cancel for a URI with no live task stops the service only when nothing else is
            // running; otherwise it is ignored.
            if (task != null) {
                task.cancel(true);
            } else if (tasks.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            DownloadTask task = new DownloadTask(intent, fromUri);
            // Starting the same URI again replaces the map entry while the older task keeps
            // running. finish() removes only the entry a task still owns.
            tasks.put(fromUri, task);
            task.executeOnExecutor(queue);
        }
        // If the process is killed the service is not restarted, so lost downloads are not
        // retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Iterates over a copy. Each cancelled task later ends in onCancelled, which removes its
        // partial file and broadcasts CANCELLED.
        for (DownloadTask task : new ArrayList<>(tasks.values())) {
            task.cancel(true);
        }
    }

    /**
     * Reads all its settings from the start intent once, on the main thread. Every field is final
     * except written.
     */
    final class DownloadTask extends AsyncTask<Void, Integer, String> {
        private final String fromUri;
        private final String toPath;
        private final String accept;
        private final boolean autoPlay;
        private final boolean overwrite;
        private final List<String> unacceptableTypes;
        /**
         * Set just before the target file is opened for writing, and only then may
         * removePartialFile() delete toPath. So an existing file refused at the overwrite check,
         * or a failed HTTP request, leaves the disk untouched.
         */
        private boolean written;

        DownloadTask(Intent intent, String fromUri) {
            this.fromUri = fromUri;
            toPath = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH");
            accept = intent.getStringExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ACCEPT_HEADER");
            autoPlay = intent.getBooleanExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", false);
            overwrite = intent.getBooleanExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.OVERWRITE", false);
            unacceptableTypes = intent.getStringArrayListExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.UNACCEPTABLE_MIME_TYPES");
        }

        /** Returns null when the file is downloaded, else the error message. */
        @Override
        protected String doInBackground(Void... params) {
            // An initial 0 goes out before any network work, so listeners see the download begin
            // even when its size turns out unknown.
            publishProgress(0);
            File file = new File(toPath);
            // With overwrite off, an existing file ends the task as an error. The file itself is
            // kept because written is still false.
            if (file.exists() && !overwrite) {
                return getString(R.string.download_file_exists, toPath);
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // 15 s to connect and 30 s per read. A timeout surfaces as an IOException and ends
                // as download_failed.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Integer division keeps only the hundreds digit: 200 and 206 pass, while 304 or
                // 404 give 3 or 4 and end with the status code in the message.
                if (code / 100 != 2) {
                    return getString(R.string.download_http_error, fromUri, code);
                }
                String type = connection.getContentType();
                // Parameters are dropped and the case is folded before the lookup, so "Audio/MPEG;
                // charset=x" is compared as "audio/mpeg".
                type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes != null && unacceptableTypes.contains(type)) {
                    return getString(R.string.download_refused_type, fromUri, type);
                }
                // getContentLength() returns -1 when the size is unknown; progress then stays at
                // the initial 0 until the end.
                long length = connection.getContentLength();
                long done = 0;
                int percent = 0;
                written = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked before each read, so cancel(true) stops the copy
                    // within one 8192-byte buffer.
                    for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Computed in long arithmetic and published only when the whole percent
                        // changes. With a length of 40000, the first 8192 bytes give 819200 /
                        // 40000 = 20, so 20 is sent once.
                        if (length > 0 && done * 100 / length != percent) {
                            percent = (int) (done * 100 / length);
                            publishProgress(percent);
                        }
                    }
                }
                // Also reached when the loop stopped because of a cancel. AsyncTask then calls
                // onCancelled instead of onPostExecute, so this null is not taken as success.
                return null;
            } catch (IOException e) {
                // Connect, read and write failures all end here as error text; onPostExecute then
                // deletes whatever was written.
                return getString(R.string.download_failed, fromUri, e.getMessage());
            } finally {
                // Runs on every path, including the early error returns.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread; each published percent becomes one DOWNLOADING broadcast.
            Intent intent = reply("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.DOWNLOADING");
            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.PROGRESS", progress[0]);
            sendBroadcast(intent);
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            Intent intent;
            // A null result means success, and only then is the AUTOPLAY flag from the start
            // intent passed on.
            if (errorMessage == null) {
                intent = reply("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.DOWNLOADED");
                intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.AUTOPLAY", autoPlay);
            } else {
                // Deleted before ERROR is broadcast, so a receiver of it finds no half-written
                // file at toPath.
                removePartialFile();
                intent = reply("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.ERROR");
                intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.ERROR_MESSAGE", errorMessage);
            }
            finish(intent);
        }

        @Override
        protected void onCancelled(String errorMessage) {
            // The cancel path also deletes anything written, then broadcasts CANCELLED through the
            // same finish() bookkeeping.
            removePartialFile();
            finish(reply("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.FileDownloader.broadcast.CANCELLED"));
        }

        private void removePartialFile() {
            if (written) {
                new File(toPath).delete();
            }
        }

        private Intent reply(String action) {
            Intent intent = new Intent(action);
            // An intent's categories must all appear in a receiver's filter, so receivers must
            // declare CATEGORY_DEFAULT to get these broadcasts.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.FROM_URI", fromUri);
            intent.putExtra("com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.extra.TO_PATH", toPath);
            return intent;
        }

        private void finish(Intent intent) {
            // A newer task for the same URI may own the entry. Removing it only when it is this
            // task keeps the newer one cancellable.
            if (tasks.get(fromUri) == this) {
                tasks.remove(fromUri);
            }
            sendBroadcast(intent);
            // The service stops only when no task is left, whether the last one succeeded, failed
            // or was cancelled.
            if (tasks.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }
}
