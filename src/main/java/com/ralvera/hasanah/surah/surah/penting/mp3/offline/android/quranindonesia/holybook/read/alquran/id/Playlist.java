/*
 * Holds an ordered list of AudioItem tracks plus a current index and play modes, and moves through
 * them with next() and previous(). In SHUFFLE order, navigation goes through shuffleOrder, a
 * permutation of track indices. It is rebuilt whenever it is missing or its length no longer
 * matches the list, and the current track is moved to its front. The constructor is private:
 * within this code, playlists come from PlaylistBuilder, which fills tracks from string arrays, or
 * from PlaylistStorage, which reads them back from a JSON file.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

/** A list of tracks with a current index, a play order (sequential or shuffled) and a repeat mode. */
public class Playlist {

    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: a playlist that the app builds from its resource arrays. */
    public enum Type { AUTOMATIC }

    /** MANUAL: the user asked for it; AUTOMATIC: the current track has ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One generator shared by all playlists for shuffling.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public Type type;
    public String ownerClassName;
    public String folder;
    public String description;
    public String artist;
    public String artwork;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as AudioService.State.Stopped. The field accepts any enum, so readers must know which
     * enum was stored.
     */
    public Enum<?> state = AudioService.State.Stopped;
    /**
     * Copied from the builder: the track count, and the arrays from its last addTracks call. None
     * of these are saved by PlaylistStorage.
     */
    public int expandedTracks;
    public String[] expandedFiles;
    public String[] expandedTitles;
    public String[] expandedTypes;

    /**
     * Owned by this playlist. build() and fromJson are the only code that fills it.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<>();
    /**
     * Not range-checked. An out-of-range value just makes getCurrentTrack() return null, and
     * next() then starts from the first track of the order.
     */
    private int currentIndex;
    /**
     * A permutation of 0..size-1 in which position p holds the track index to play p-th. Used only
     * in SHUFFLE order.
     */
    private int[] shuffleOrder;

    private Playlist() {
    }

    /**
     * Playlists are built on a manager's worker thread and read on the main thread: build() and
     * createPlaylist() pass through here after writing, and readers before comparing.
     */
    public static synchronized void sync() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getTrack(int index) {
        // Returns null rather than throwing for a negative or too-large index.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any int is accepted, including -1 or a value past the end.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Returns the first track that AudioItem.equalItems reports as equal, or -1 when none is.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (AudioItem.equalItems(tracks.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null uri never matches, so it always yields -1.
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random order that starts with the current track. */
    public void shuffle() {
        int count = tracks.size();
        shuffleOrder = new int[count];
        for (int i = 0; i < count; i++) {
            // Inside-out Fisher–Yates: index i goes to a random slot j ≤ i, and the value already
            // there moves to slot i, so every permutation is equally likely. For two tracks, j = 0
            // gives [1, 0] and j = 1 gives [0, 1].
            int j = RANDOM.nextInt(i + 1);
            shuffleOrder[i] = shuffleOrder[j];
            shuffleOrder[j] = i;
        }
        // Swaps the current track to position 0. For example, with currentIndex 2 and order [1, 2,
        // 0], it is found at position 1 and the order becomes [2, 1, 0]. An out-of-range current
        // index leaves the order unswapped.
        for (int i = 0; i < count; i++) {
            if (shuffleOrder[i] == currentIndex) {
                shuffleOrder[i] = shuffleOrder[0];
                shuffleOrder[0] = currentIndex;
                break;
            }
        }
    }

    private int trackAt(int position) {
        if (order != Order.SHUFFLE) {
            return position;
        }
        // A shuffle order of the wrong length, such as after tracks were added, is rebuilt here,
        // which also moves the current track to the front.
        if (shuffleOrder == null || shuffleOrder.length != tracks.size()) {
            shuffle();
        }
        return shuffleOrder[position];
    }

    private int positionOfCurrent() {
        // A linear search through the order. It returns -1 when the current index is not in the
        // list, and callers turn that into the first or last position.
        for (int position = 0; position < tracks.size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the order. At the end of a track (AUTOMATIC) ONE_TRACK stays on
     * it, OFF stops at the end of the order and ALL_TRACKS wraps; MANUAL always wraps.
     */
    public boolean next(AdvanceType advanceType) {
        int count = tracks.size();
        if (count == 0) {
            return false;
        }
        boolean automatic = advanceType == AdvanceType.AUTOMATIC;
        // Repeat-one keeps the current track, but only when it is valid; otherwise the advance
        // proceeds normally.
        if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // For example, in SEQUENTIAL order with 3 tracks and current index 2, position becomes 3.
        int position = positionOfCurrent() + 1;
        if (position >= count) {
            // In the example, AUTOMATIC with OFF or ONE_TRACK returns false and leaves the index
            // at 2, while ALL_TRACKS or MANUAL wraps to position 0.
            if (automatic && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves to the previous track of the order, wrapping at the start. */
    public boolean previous() {
        int count = tracks.size();
        if (count == 0) {
            return false;
        }
        int position = positionOfCurrent() - 1;
        // Moving from position 0, or from -1 when the current track is missing, wraps to the last
        // position of the order.
        currentIndex = trackAt(position < 0 ? count - 1 : position);
        return true;
    }

    /** True when both are the same playlist: the same object or the same id. */
    public boolean matches(Playlist other) {
        // Two different playlists with the same non-null id match even if their tracks differ;
        // null ids match only by identity.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * Identity only, unlike matches().
     */
    public boolean isSame(Playlist other) {
        return other == this;
    }

    /** True when other is this playlist with the same tracks and the same current index. */
    public boolean isEqualTo(Playlist other) {
        // Order, repeat mode and the other fields are not compared.
        if (!matches(other) || other.currentIndex != currentIndex || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.equalItems(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both arrays exist, hold entries and are of the same length. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = getStrings(context, typesResId);
        String[] files = getStrings(context, filesResId);
        // For example, a types array of 3 entries and a files array of 3 entries pass; no files,
        // or 2 types for 3 files, fail. Titles are not checked.
        return types != null && files != null && files.length > 0 && types.length == files.length;
    }

    private static String[] getStrings(Context context, int resId) {
        try {
            return context.getResources().getStringArray(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String at(String[] strings, int index) {
        // A null or shorter array gives null for that entry, so titles, descriptions and types may
        // be shorter than files, or missing.
        return strings != null && index < strings.length ? strings[index] : null;
    }

    /** Collects a playlist's fields and tracks; a manager may cancel it while it runs. */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public Type type;
        public String ownerClassName;
        public String folder;
        public String description;
        public String artist;
        public String artwork;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int expandedTracks;
        public String[] expandedFiles;
        public String[] expandedTitles;
        public String[] expandedTypes;

        private final ArrayList<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the loop in addTracks before its
         * next track.
         */
        private volatile PlaylistStorage.StoreState state = PlaylistStorage.StoreState.PENDING;

        /** A playlist owned by the given context; its id is its name. */
        public PlaylistBuilder(Context context) {
            // Only the owner's class name is recorded. id and name stay null until they are set
            // through the public fields.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays; missing arrays add nothing. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            return addTracks(getStrings(context, filesResId), getStrings(context, titlesResId),
                    getStrings(context, descriptionsResId), getStrings(context, typesResId));
        }

        /** Adds one track per file, with the title, description and type word of the same entry. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Moves only PENDING to RUNNING. A builder cancelled before this call stays CANCELLED,
            // and its loop adds nothing.
            if (state == PlaylistStorage.StoreState.PENDING) {
                state = PlaylistStorage.StoreState.RUNNING;
            }
            // A null files array adds no tracks.
            int count = files != null ? files.length : 0;
            // Cancellation is checked before each track, so a cancel keeps the tracks added so
            // far.
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new AudioItem(AudioItem.Type.fromWord(at(types, i)), files[i], at(titles, i),
                        at(descriptions, i)));
            }
            // Counts every track held, including those from earlier calls, while the three arrays
            // are those of this call only.
            expandedTracks = tracks.size();
            expandedFiles = files;
            expandedTitles = titles;
            expandedTypes = types;
            // Reaches DONE only from RUNNING, so a cancel during the loop stays CANCELLED, and a
            // repeated call after DONE leaves it DONE.
            if (state == PlaylistStorage.StoreState.RUNNING) {
                state = PlaylistStorage.StoreState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // With no id set, the name serves as the id, which is what matches() compares.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.type = type;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = folder;
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.expandedTracks = expandedTracks;
            playlist.expandedFiles = expandedFiles;
            playlist.expandedTitles = expandedTitles;
            playlist.expandedTypes = expandedTypes;
            // Copied into the playlist's own list, so later addTracks calls on the builder do not
            // change a built playlist. The AudioItem objects themselves are shared.
            playlist.tracks.addAll(tracks);
            // Releasing the class lock after all the writes above lets a thread that then calls
            // sync() see them.
            sync();
            return playlist;
        }

        public void cancel() {
            // Only flags the builder; addTracks and load notice it at their next check.
            state = PlaylistStorage.StoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStorage.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.StoreState.RUNNING;
        }
    }

    /** Saves a playlist as a JSON file in the app's files and loads it back with its save time. */
    public static class PlaylistStorage {

        public enum StoreState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Volatile and public, so another thread can write CANCELLED and load() will see it.
         * load() checks it only once the whole file has been read.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * Set to the current time by save() and stored in the same JSON object; load() reads it
         * back.
         */
        public long savedTimeMillis;
        /**
         * The playlist given to the constructor for save(), replaced by the one load() reads.
         */
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasError() {
            return state == StoreState.ERROR;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when it is unreadable. */
        public void load(Context context, String name) throws IOException {
            state = StoreState.RUNNING;
            // The file lives in the app's private files folder under the given name. A missing
            // file throws FileNotFoundException, which is an IOException and is rethrown
            // unchanged.
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), name))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load returns with its state still CANCELLED and playlist unchanged.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing key throws JSONException, so the load fails with state ERROR.
                savedTimeMillis = json.getLong("savedTimeMillis");
                playlist = fromJson(json);
                state = StoreState.DONE;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // An unknown enum name from valueOf arrives here as IllegalArgumentException. Like
                // a JSON error, it is wrapped so callers handle only IOException.
                throw fail(e);
            }
        }

        /** The playlist that load() read. */
        public Playlist createPlaylist(Context context) {
            sync();
            return playlist;
        }

        public void save(Context context, String name) throws IOException {
            state = StoreState.RUNNING;
            try {
                savedTimeMillis = System.currentTimeMillis();
                // The save time shares the top-level object with the playlist's fields. Null
                // values are left out of the file because org.json drops a key put with null.
                byte[] data = toJson(playlist).put("savedTimeMillis", savedTimeMillis).toString()
                        .getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
                    out.write(data);
                }
                // DONE only after the file is closed. Any failure above goes to fail() instead and
                // leaves the state ERROR.
                state = StoreState.DONE;
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
        }

        private IOException fail(Exception e) {
            state = StoreState.ERROR;
            // Marks the failure before returning, so hasError() is true for every path that
            // throws.
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // The current index, state and expanded fields are not written, so a loaded playlist
            // starts at index 0 with their defaults.
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("type", nameOf(item.type)).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("type", nameOf(playlist.type)).put("ownerClassName", playlist.ownerClassName)
                    .put("folder", playlist.folder).put("description", playlist.description)
                    .put("artist", playlist.artist).put("artwork", playlist.artwork)
                    .put("order", nameOf(playlist.order)).put("repeatMode", nameOf(playlist.repeatMode))
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            // Absent means null. A present but unknown name throws IllegalArgumentException, which
            // fails the load.
            playlist.type = json.has("type") ? Type.valueOf(json.getString("type")) : null;
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.artist = json.optString("artist", null);
            playlist.artwork = json.optString("artwork", null);
            // Missing keys fall back to SEQUENTIAL and OFF, but an unknown stored name throws,
            // just as for the type.
            playlist.order = Order.valueOf(json.optString("order", Order.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // Unlike the other fields, tracks is required; a file without it fails to load.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.fromWord(track.optString("type")),
                        track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null));
                // Artist, album and year are restored after construction, since the four-argument
                // constructor call does not receive them.
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.tracks.add(item);
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            // Maps a null enum to null, so the key is left out of the JSON.
            return value != null ? value.name() : null;
        }
    }
}
