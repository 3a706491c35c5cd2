/*
 * Checks the two playlist manager services through the broadcasts they send, then checks Playlist
 * rules directly. A receiver registered before each test collects every manager broadcast. send
 * starts a manager with one action, waits for it to stop itself and for the expected number of
 * broadcasts, and heardAndClear renders them as NAME or NAME:STATUS so a whole exchange compares
 * as one string. The first test drives a manager through the screen's lifecycle and refresh item
 * and shows that the saved JSON file is read back on later starts. Later tests cover loading,
 * staleness, expanding from resource arrays, saving and cancelling, then advance, shuffle and
 * cancelled builds.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.Audio187777_PlaylistManager.readStatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playlist load, expand and save through the screen and its manager service, then through the other manager, then the playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String ID = "surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id";
    /**
     * Prefix for each manager. Actions are base + ".PlaylistManager.action." + name and broadcasts
     * are base + ".PlaylistManager.broadcast." + name, while extras use base without its last
     * segment.
     */
    private static final String M77 = "com.example.dev." + ID + ".Audio187777";
    private static final String M69 = "com.example.publisher." + ID + ".Audio187769";
    /**
     * Saved playlist file in the app's files directory. Both managers read and write the same name
     * in these tests.
     */
    private static final String FILE = "Audio187777_playlist.json";
    /**
     * One day in milliseconds, the load age limit the tests probe one minute either side of.
     */
    private static final long DAY = 86400000L;
    /**
     * The receiver adds to this list while tests read and clear it, so it is synchronized.
     * Iteration in heardAndClear also holds its lock.
     */
    private final List<Intent> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Registers for all five broadcast names of both managers. An intent matches only if the
     * filter lists every category it carries, so CATEGORY_DEFAULT is added.
     */
    @Before
    public void listen() {
        TestHost.install();
        IntentFilter filter = new IntentFilter();
        for (String base : new String[] {M77, M69}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(base + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        TestHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /**
     * On the first start there is no file, so loading reports NOT_FOUND and the manager expands
     * from resources and saves. Destroying the screen saves again. The file is then edited so
     * Recording 2 becomes Saved 2, and the next start shows the edit, which proves it loaded the
     * file. Refresh expands again and overwrites the edit in both the list and the file.
     */
    @Test
    public void screenExpandsAndSavesOnFirstStartThenLoadsTheSavedFileAndRefreshes() throws Exception {
        ActivityController<Audio187777> first = start();
        TestHost.until(() -> heard.size() >= 3);
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heardAndClear());
        assertEquals(Arrays.asList("Recording 1", "Recording 2", "Recording 3"), TestHost.rowTitles(first.get()));
        first.pause().stop().destroy();
        TestHost.until(() -> heard.size() >= 1);
        assertEquals("[PLAYLIST_SAVED]", heardAndClear());

        File file = new File(TestHost.app().getFilesDir(), FILE);
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace("Recording 2", "Saved 2"));
        TestHost.install();
        ActivityController<Audio187777> second = start();
        TestHost.until(() -> heard.size() >= 2);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heardAndClear());
        assertEquals(Arrays.asList("Recording 1", "Saved 2", "Recording 3"), TestHost.rowTitles(second.get()));

        assertTrue(shadowOf(second.get()).clickMenuItem(R.id.refresh));
        TestHost.until(() -> heard.size() >= 2);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heardAndClear());
        assertEquals(Arrays.asList("Recording 1", "Recording 2", "Recording 3"), TestHost.rowTitles(second.get()));
        assertTrue(Files.readString(file.toPath()).contains("Recording 2"));

        second.pause().stop();
        TestHost.until(() -> heard.size() >= 1);
        // The save sent on stop is discarded unchecked, so only the restart's broadcasts are
        // compared.
        heard.clear();
        second.restart().resume();
        TestHost.until(() -> heard.size() >= 2);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heardAndClear());
    }

    /**
     * An empty filename gives an ERROR broadcast, not PLAYLIST_NOT_LOADED. Expanding with no
     * current playlist gives ERROR_EXPANDING. readStatus reads the status the manager last
     * recorded.
     */
    @Test
    public void manager187777AnswersLoadExpandSaveAndCancel() throws Exception {
        Class<?> c = Audio187777_PlaylistManager.class;
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", send(M77, c, "LOAD", 1, "FILENAME", FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(TestHost.app()));
        assertEquals("[ERROR:ERROR_LOADING]", send(M77, c, "LOAD", 1, "FILENAME", ""));
        Audio187777_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR:ERROR_EXPANDING]", send(M77, c, "EXPAND", 1));

        // Loading after the expand-and-save creates a new Playlist object. That object keeps the
        // template's folder and the descriptions taken from the resource arrays. The recorded
        // status moves from SAVED to FRESH.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder("list", "Recordings");
        template.folder = "music";
        Audio187777_PlaylistManager.setCurrentPlaylist(template.build());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", expand(M77, c, 2));
        assertEquals(PlaylistStatus.SAVED, readStatus(TestHost.app()));
        Playlist expanded = Audio187777_PlaylistManager.getCurrentPlaylist();
        assertEquals("[PLAYLIST_LOADED]", send(M77, c, "LOAD", 1, "FILENAME", FILE));
        assertEquals(PlaylistStatus.FRESH, readStatus(TestHost.app()));
        Playlist loaded = Audio187777_PlaylistManager.getCurrentPlaylist();
        assertNotSame(expanded, loaded);
        assertEquals("music", loaded.folder);
        assertEquals("Placeholder tone at 659 Hz.", loaded.getTrack(2).description);

        // A file one minute younger than a day loads, and one minute older is STALE.
        // MAX_AGE_MILLISECS 0 loads it anyway. A saved time one minute in the future also counts
        // as STALE, and truncated JSON reports ERROR_LOADING as a PLAYLIST_NOT_LOADED.
        savedAgo(FILE, DAY - 60000);
        assertEquals("[PLAYLIST_LOADED]", send(M77, c, "LOAD", 1, "FILENAME", FILE));
        savedAgo(FILE, DAY + 60000);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", send(M77, c, "LOAD", 1, "FILENAME", FILE));
        assertEquals("[PLAYLIST_LOADED]", send(M77, c, "LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L));
        savedAgo(FILE, -60000);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", send(M77, c, "LOAD", 1, "FILENAME", FILE));
        Files.writeString(new File(TestHost.app().getFilesDir(), FILE).toPath(), "{\"tracks\": [");
        assertEquals("[PLAYLIST_NOT_LOADED:ERROR_LOADING]", send(M77, c, "LOAD", 1, "FILENAME", FILE));

        // Saving the current playlist under another name creates that file. An empty name answers
        // ERROR_SAVING.
        assertEquals("[PLAYLIST_SAVED]", send(M77, c, "SAVE", 1, "FILENAME", "copy.json"));
        assertTrue(new File(TestHost.app().getFilesDir(), "copy.json").exists());
        assertEquals("[ERROR:ERROR_SAVING]", send(M77, c, "SAVE", 1, "FILENAME", ""));

        // CANCEL sends nothing, hence a count of 0. After it, later LOAD and EXPAND requests
        // answer with CANCELLED errors, and the recorded status shows the cancellation.
        assertEquals("[]", send(M77, c, "CANCEL", 0));
        assertEquals("[ERROR:CANCELLED_LOADING]", send(M77, c, "LOAD", 1, "FILENAME", "copy.json"));
        assertEquals("[ERROR:CANCELLED_EXPANDING]", expand(M77, c, 1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(TestHost.app()));
    }

    /**
     * The second manager follows the same protocol under its own prefix. It expands from the same
     * resource arrays, so track 2 loads as Recording 3.
     */
    @Test
    public void manager187769AnswersUnderItsOwnNames() throws Exception {
        Class<?> c = Audio187769_PlaylistManager.class;
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", send(M69, c, "LOAD", 1, "FILENAME", FILE));
        Audio187769_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("list", "Recordings").build());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", expand(M69, c, 2));
        savedAgo(FILE, DAY + 60000);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", send(M69, c, "LOAD", 1, "FILENAME", FILE));
        assertEquals("[PLAYLIST_LOADED]", send(M69, c, "LOAD", 1, "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L));
        assertEquals("Recording 3", Audio187769_PlaylistManager.getCurrentPlaylist().getTrack(2).title);
        assertEquals("[PLAYLIST_SAVED]", send(M69, c, "SAVE", 1, "FILENAME", "copy.json"));
        send(M69, c, "CANCEL", 0);
        assertEquals("[ERROR:CANCELLED_LOADING]", send(M69, c, "LOAD", 1, "FILENAME", "copy.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio187769_PlaylistManager.getStatus(TestHost.app()));
        assertEquals("[ERROR:CANCELLED_EXPANDING]", expand(M69, c, 1));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio187769_PlaylistManager.getStatus(TestHost.app()));
    }

    /**
     * From index 1, an automatic next reaches 2 and then returns false and stays at the end. Under
     * ONE_TRACK an automatic next returns true on the same track. A manual next wraps to 0, and
     * previous from 0 wraps to 2. Under ALL_TRACKS an automatic next wraps to 0.
     */
    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatModeAndAdvanceType() {
        Playlist p = tracks(3);
        p.setCurrentIndex(1);
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
    }

    /**
     * For each of 8 starts, the walk of automatic nexts sees every index exactly once, so the
     * shuffle is a permutation beginning at the start index. A manual next then wraps to the
     * start, and previous returns to the last index of the order. reordered proves at least one
     * step across all runs was not i + 1 mod 8.
     */
    @Test
    public void shuffleIsAPermutationThatStartsAtTheCurrentTrack() {
        boolean reordered = false;
        for (int start = 0; start < 8; start++) {
            Playlist p = tracks(8);
            p.order = Playlist.Order.SHUFFLE;
            p.setCurrentIndex(start);
            p.shuffle();
            Set<Integer> seen = new HashSet<>(Collections.singleton(start));
            int last = start;
            while (p.next(Playlist.AdvanceType.AUTOMATIC)) {
                assertTrue(seen.add(p.getCurrentIndex()));
                reordered |= p.getCurrentIndex() != (last + 1) % 8;
                last = p.getCurrentIndex();
            }
            assertEquals(8, seen.size());
            assertTrue(p.next(Playlist.AdvanceType.MANUAL));
            assertEquals(start, p.getCurrentIndex());
            assertTrue(p.previous());
            assertEquals(last, p.getCurrentIndex());
        }
        assertTrue(reordered);
    }

    /**
     * The builder is cancelled before addTracks, so the build holds no tracks and the builder
     * reports only the cancelled state.
     */
    @Test
    public void cancelledBuildAddsNoTracksAndStaysCancelled() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Recordings");
        builder.cancel();
        assertEquals(0, builder.addTracks(new String[] {"a.wav", "b.wav"}, null, null, null).build().size());
        assertTrue(builder.isCancelled());
        assertFalse(builder.isRunning() || builder.isPending());
    }

    /**
     * Pumping after setup lets the manager work the screen starts get under way before the test
     * begins waiting for broadcasts.
     */
    private ActivityController<Audio187777> start() {
        ActivityController<Audio187777> controller = Robolectric.buildActivity(Audio187777.class).setup();
        TestHost.pump();
        return controller;
    }

    /**
     * Passes the first manager's four resource arrays to either manager, with
     * SAVE_AFTER_EXPANDING. A successful run therefore sends EXPANDED and then SAVED. count is 2
     * for that case and 1 when only a cancellation error is expected.
     */
    private String expand(String base, Class<?> cls, int count) {
        return send(base, cls, "EXPAND", count, "FILES_RES_ID", R.array.Audio187777_track_files,
                "TITLES_RES_ID", R.array.Audio187777_track_titles, "DESCRIPTIONS_RES_ID", R.array.Audio187777_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio187777_track_types, "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with one action and its extras (name, value pairs), waits until it has handled it, and reads its count broadcasts. */
    private String send(String base, Class<?> cls, String action, int count, Object... extras) {
        // Clears earlier broadcasts so they cannot satisfy this request's count.
        heard.clear();
        Intent intent = new Intent(base + ".PlaylistManager.action." + action, null, TestHost.app(), cls);
        // For a base ending ".id.Audio187777", this prefix ends ".id.PlaylistManager.extra.".
        String prefix = base.substring(0, base.lastIndexOf('.')) + ".PlaylistManager.extra.";
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            // Each extra uses the primitive overload for its boxed type, so MAX_AGE_MILLISECS must
            // be passed as 0L and resource ids as ints. Any other type is cast to String, and a
            // non-String value fails there.
            if (value instanceof Long) {
                intent.putExtra(prefix + extras[i], (long) (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(prefix + extras[i], (int) (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(prefix + extras[i], (boolean) (Boolean) value);
            } else {
                intent.putExtra(prefix + extras[i], (String) value);
            }
        }
        // Records the stop-self id before the request, so the wait can tell when this request has
        // been handled.
        ShadowService worker = shadowOf(TestHost.service(cls.asSubclass(Service.class)));
        int handled = worker.getStopSelfId();
        TestHost.app().startService(intent);
        // The manager stops itself after each request, so every answer to this one has been sent by then.
        TestHost.until(() -> worker.getStopSelfId() != handled);
        // With count 0 this wait passes at once, and whatever has arrived so far is returned.
        TestHost.until(() -> heard.size() >= count);
        return heardAndClear();
    }

    /** The broadcasts heard so far as NAME or NAME:STATUS. */
    private String heardAndClear() {
        List<String> names = new ArrayList<>();
        synchronized (heard) {
            for (Intent intent : heard) {
                String action = intent.getAction();
                // The status key is the action's text before ".Audio1877" plus
                // ".PlaylistManager.extra.STATUS", so one rule serves both managers. A missing
                // status gives a bare NAME.
                String status = intent.getStringExtra(action.substring(0, action.indexOf(".Audio1877")) + ".PlaylistManager.extra.STATUS");
                names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
            heard.clear();
        }
        return names.toString();
    }

    /**
     * Sets savedTimeMillis to now minus ageMillis, so a negative age lies in the future. The
     * pattern needs no space after the colon; if it does not match, the file is left unchanged.
     */
    private static void savedAgo(String name, long ageMillis) throws Exception {
        File file = new File(TestHost.app().getFilesDir(), name);
        Files.writeString(file.toPath(), Files.readString(file.toPath())
                .replaceAll("\"savedTimeMillis\":\\d+", "\"savedTimeMillis\":" + (System.currentTimeMillis() - ageMillis)));
    }

    /**
     * The same t0.wav, t1.wav and so on serve as files, titles and descriptions, with null for the
     * fourth argument.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.PlaylistBuilder("list", "Recordings").addTracks(files, files, files, null).build();
    }
}
