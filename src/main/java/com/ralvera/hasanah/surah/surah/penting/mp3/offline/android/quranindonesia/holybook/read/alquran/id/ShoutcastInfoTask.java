/*
 * Runs off the UI thread. doInBackground builds the 7.html address on the stream's own host and
 * port, fetches it with 5-second timeouts and hands the capped body to parse. onPostExecute then
 * passes the result to the listener on the UI thread.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast stream's status from its server's 7.html page, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". Any failure gives
 * LoadedTrack.empty().
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, LoadedTrack> {

    public interface Listener {
        void onMetadataLoaded(LoadedTrack metadata);
    }

    private final Listener listener;

    ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Shoutcast servers answer 7.html only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return LoadedTrack.empty();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Reading stops once 16384 bytes are held; the chunk read at that point is
                // dropped, so the body stays under 17408 bytes.
                for (int n; (n = in.read(buffer)) != -1 && body.size() < 16384; ) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(body.toString("UTF-8"));
        } catch (Exception e) {
            return LoadedTrack.empty();
        } finally {
            if (connection != null) {
                // The finally block releases the connection on every path, including the early
                // non-200 return.
                connection.disconnect();
            }
        }
    }

    /** The figures inside the page's body; LoadedTrack.empty() when it does not hold them. */
    private static LoadedTrack parse(String page) {
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        // The search starts at start; when start is -1, indexOf treats it as 0, and the check
        // below still rejects the page.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return LoadedTrack.empty();
        }
        // Skips the 6 characters of "<body>"; the limit 7 keeps later commas in the title, e.g.
        // "12,1,40,100,9,128,A, B" gives the title "A, B".
        String[] f = page.substring(start + 6, end).split(",", 7);
        if (f.length < 7) {
            return LoadedTrack.empty();
        }
        try {
            return new LoadedTrack(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                    Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6].trim());
        } catch (NumberFormatException e) {
            return LoadedTrack.empty();
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
