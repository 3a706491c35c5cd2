/*
 * Drives AudioCacheService against a local HttpServer serving fixed bytes, an HTML page, a slow
 * 100 KB stream and 404s, and reads its behaviour from the broadcasts Robolectric records. Helpers
 * name actions and extras by the package prefix P, turn recorded AudioCache broadcasts into short
 * labels, send fake helper replies and pick the screen's context items. The tests cover
 * downloading bound and unbound, cancelling and deleting, errors, saving and switching cache
 * files, and ignoring foreign replies. @After resets the static playlist so it does not leak into
 * the next test.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The audio cache through AudioCacheService, its helper services and the screen's context groups 11, 12, 13, 19. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package name with a trailing dot, prefixed to every action and extra name the test
     * builds.
     */
    private static final String P = "com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.";
    /**
     * The package name without the dot plus _cache.dat, the file the default cache is saved to
     * under the files directory.
     */
    private static final String DEFAULT_CACHE = P.substring(0, P.length() - 1) + "_cache.dat";
    private static final byte[] AUDIO = new byte[20000];
    private HttpServer server;
    private ExecutorService pool;
    /**
     * Set on a server thread and read on the test thread, hence volatile; holds the Accept header
     * of the last /a.mp3 request.
     */
    private volatile String accept;

    @Before
    public void serve() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by longest path prefix, so any path without its own context, such as
        // /missing.mp3, gets a bodiless 404.
        server.createContext("/", ex -> answer(ex, 404, null, new byte[0]));
        server.createContext("/a.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            answer(ex, 200, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.mp3", ex -> answer(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 100 × 1000 bytes, sent 1000 at a time 50 ms apart, about 5 s in all, long
            // enough to cancel midway; a client that hangs up makes the write throw and the
            // exchange is closed.
            ex.sendResponseHeaders(200, 100 * 1000);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                ex.close();
            }
        });
        // A cached pool lets the slow response run while other requests are served.
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
        TestHost.install();
    }

    @After
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        // open() installs a static playlist; clearing it keeps it from reaching the next test.
        Audio187777_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type);
        }
        // A length of -1 means no body and 0 would mean chunked, so an empty body is sent as -1.
        ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The AudioCache broadcasts sent so far, STATUS_CHANGE with its state. */
    private static List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent intent : TestHost.broadcasts()) {
            String action = intent.getAction();
            if (action != null && action.startsWith(P + "AudioCache.broadcast.")) {
                String status = intent.getStringExtra(P + "extra.STATUS");
                // 21 is the length of "AudioCache.broadcast.", so e.g. STATUS_CHANGE with status
                // QUEUED becomes "STATUS_CHANGE:QUEUED".
                names.add(action.substring(P.length() + 21) + (status != null ? ":" + status : ""));
            }
        }
        return names;
    }

    private static Intent last(String name) {
        return TestHost.lastBroadcast(P + "AudioCache.broadcast." + name);
    }

    private static void clear() {
        // Forgets recorded broadcasts, so sent() and last() see only what follows.
        shadowOf(TestHost.app()).clearBroadcastIntents();
    }

    private static void send(String action, String extra, String value) {
        // Fakes a helper's reply with one extra, then pumps so receivers run before any assertion.
        TestHost.app().sendBroadcast(new Intent(P + action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + extra, value));
        TestHost.pump();
    }

    private static void start(String action) {
        TestHost.app().startService(new Intent(P + "AudioCache.action." + action, null, TestHost.app(), AudioCacheService.class));
        TestHost.pump();
    }

    /** The screen, launched, showing a URL playlist installed the way the manager hands one over (PLAYLIST_LOADED). */
    private Audio187777 open() {
        Audio187777 screen = (Audio187777) TestHost.launch();
        // Waits for the screen's own first rows, so the playlist set next replaces rows already
        // shown.
        TestHost.until(() -> !TestHost.rowTitles(screen).isEmpty());
        Audio187777_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("web", "Web").addTracks(
                new String[] {url("/a.mp3"), url("/slow.mp3")}, new String[] {"A", "Slow"}, new String[] {"", ""},
                new String[] {"url", "url"}).build());
        // Rows become A and Slow only after this broadcast is handled.
        TestHost.app().sendBroadcast(new Intent("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        TestHost.until(() -> TestHost.rowTitles(screen).equals(Arrays.asList("A", "Slow")));
        return screen;
    }

    /** Picks a context group on a row; the next started service shows which way the request went. */
    private static String select(Audio187777 screen, int group, int position) {
        // The item id is the row position and the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        // peek leaves the start in place; null means the choice started no service.
        Intent next = shadowOf(TestHost.app()).peekNextStartedService();
        return next == null ? null : next.getComponent().getShortClassName() + " " + next.getAction();
    }

    @Test
    public void downloadFromTheScreenPutsTheFileInTheCacheWithoutABoundService() throws IOException {
        // With the service unbindable the screen cannot bind, so group 11 has to start
        // AudioCacheService with DOWNLOAD.
        shadowOf(TestHost.app()).declareComponentUnbindable(new ComponentName(TestHost.app(), AudioCacheService.class));
        Audio187777 screen = open();
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        String a = url("/a.mp3");

        assertEquals(".AudioCacheService " + P + "AudioCache.action.DOWNLOAD", select(screen, 11, 0));
        TestHost.until(() -> sent().contains("DOWNLOADED"));
        File file = new File(cache.getFilePath(a));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(a));
        assertTrue(sent().containsAll(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE:DOWNLOADED")));
        // Group 11 asks for autoplay; group 12 below does not.
        assertTrue(last("DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));

        assertEquals(".AudioCacheService " + P + "AudioCache.action.DELETE", select(screen, 19, 0));
        TestHost.until(() -> sent().contains("DELETED"));
        assertFalse(file.exists());
        // Deleting returns the item to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(a));
        assertFalse(cache.isCached(a));

        clear();
        assertEquals(".AudioCacheService " + P + "AudioCache.action.DOWNLOAD", select(screen, 12, 0));
        TestHost.until(() -> sent().contains("DOWNLOADED"));
        assertFalse(last("DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", true));
    }

    @Test
    public void boundScreenDownloadsSaysAlreadyInCacheCancelsAndDeletes() {
        Audio187777 screen = open();
        // Bound: the screen's cache map is loaded before any choice is made.
        TestHost.until(() -> sent().contains("LOADED"));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        String a = url("/a.mp3");
        String slow = url("/slow.mp3");

        // Bound, the request goes straight to FileDownloader with no action.
        assertEquals(".FileDownloader null", select(screen, 12, 0));
        TestHost.until(() -> sent().contains("DOWNLOADED"));
        assertFalse(last("DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", true));
        clear();
        assertEquals(null, select(screen, 12, 0));
        TestHost.pump();
        // An item already cached starts nothing and reports READY, then ALREADY_IN_CACHE.
        assertEquals(Arrays.asList("STATUS_CHANGE:READY", "ALREADY_IN_CACHE"), sent());

        assertEquals(".FileDownloader null", select(screen, 11, 1));
        // Waits until part of the slow file is on disk, so the cancel interrupts a running
        // transfer.
        TestHost.until(() -> new File(cache.getFilePath(slow)).length() > 0 && cache.getStatus(slow) == CacheItem.CacheState.DOWNLOADING);
        assertEquals(".FileDownloader " + P + "FileDownloader.action.CANCEL", select(screen, 13, 1));
        TestHost.until(() -> cache.getStatus(slow) == CacheItem.CacheState.CANCELLED);
        // Cancelling deletes the partial file.
        assertFalse(new File(cache.getFilePath(slow)).exists());

        String path = cache.getFilePath(a);
        // Bound, deleting starts no service.
        assertEquals(null, select(screen, 19, 0));
        TestHost.until(() -> sent().contains("DELETED"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(a));
    }

    @Test
    public void notFoundHtmlAndDeadServerEndInError() throws IOException {
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        // Binding and then closing a socket leaves a local port that refuses connections.
        ServerSocket dead = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        dead.close();
        // Three failures: a 404, a 200 with an HTML content type, and a refused connection.
        for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3"), "http://127.0.0.1:" + dead.getLocalPort() + "/a.mp3"}) {
            clear();
            // download returns true on accepting the request; the failure arrives later as ERROR.
            assertTrue(cache.download(uri, false, false));
            TestHost.until(() -> sent().contains("ERROR"));
            assertEquals(uri, CacheItem.CacheState.ERROR, cache.getStatus(uri));
            assertFalse(uri, new File(cache.getFilePath(uri)).exists());
            assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
            // Each ERROR carries the uri as FILE and a non-empty message, and no file is left
            // behind.
            assertFalse(uri, last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
        }
    }

    @Test
    public void saveThenLoadAndSwitchingCachesBringTheMapBack() {
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        String a = url("/a.mp3");
        cache.download(a, false, false);
        TestHost.until(() -> cache.isCached(a));
        String path = cache.getFilePath(a);
        // SAVE_CACHE writes the current map to the default file checked next.
        start("SAVE_CACHE");
        TestHost.until(() -> sent().contains("SAVED"));
        assertTrue(new File(TestHost.app().getFilesDir(), DEFAULT_CACHE).exists());
        // Switching to a new file loads a map without the item.
        cache.selectCache("other.dat");
        TestHost.until(() -> sent().contains("LOADED"));
        assertFalse(cache.containsItem(a));

        clear();
        // LOAD_CACHE brings the saved entry back with the same path.
        start("LOAD_CACHE");
        TestHost.until(() -> sent().contains("LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(a));
        assertEquals(path, cache.getFilePath(a));
        // A change made after loading, to show whether switching away saves it.
        cache.setProgress(a, 42);

        for (String name : new String[] {"two.dat", DEFAULT_CACHE}) {
            clear();
            cache.selectCache(name);
            TestHost.until(() -> sent().contains("LOADED"));
            // Each switch saves the map being left, then loads the new one.
            assertEquals(Arrays.asList("SAVED", "LOADED"), sent());
            assertEquals(!name.equals("two.dat"), cache.containsItem(a));
        }
        assertTrue(cache.isCached(a));
        // Progress 42, set before the first switch, survives the round trip, so it was saved on
        // leaving.
        assertEquals(42, cache.getItem(a).progress);
    }

    @Test
    public void repliesForOtherFilesAreIgnored() {
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        String a = url("/a.mp3");
        // The cache is on one.dat, and its LOADED has been seen before the fakes are sent.
        cache.selectCache("one.dat");
        TestHost.until(() -> sent().contains("LOADED"));
        cache.download(a, false, false);
        TestHost.until(() -> cache.isCached(a));
        clear();

        // Replies for another uri or file, or for one.dat after its load and with no save asked,
        // must yield no AudioCache broadcast and change no item.
        send("FileDownloader.broadcast.DOWNLOADED", "extra.FROM_URI", url("/other.mp3"));
        send("FileDownloader.broadcast.ERROR", "extra.FROM_URI", url("/other.mp3"));
        send("FileDownloader.broadcast.CANCELLED", "extra.FROM_URI", url("/other.mp3"));
        send("AudioCacheLoader.broadcast.LOADED", "extra.FILENAME", "one.dat");
        send("AudioCacheLoader.broadcast.ERROR", "extra.FILENAME", "two.dat");
        send("AudioCacheSaver.broadcast.SAVED", "extra.FILENAME", "one.dat");
        send("AudioCacheSaver.broadcast.ERROR", "extra.FILENAME", "one.dat");
        assertEquals(new ArrayList<String>(), sent());
        assertFalse(cache.containsItem(url("/other.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(a));
    }
}
