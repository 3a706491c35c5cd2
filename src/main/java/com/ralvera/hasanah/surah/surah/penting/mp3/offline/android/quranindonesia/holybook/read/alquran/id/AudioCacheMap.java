/*
 * Tracks download state per audio uri. Each uri has a CacheItem with a file path, downloaded flag,
 * state and progress, and items sit in a hash map next to the folder that downloads go to. Every
 * public method locks the map, so threads see one consistent view. The fields travel two ways, as
 * a Parcel inside intents and as a data-stream file. readFrom and the Parcel constructor must read
 * exactly what writeTo and writeToParcel write, in the same order: path, count, then per item uri,
 * file path, flag, state name and progress.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: CacheItems by uri and the folder their files are downloaded to. Status changes
 * go to the listener. AudioCacheSaver and AudioCacheLoader write and read it as a file.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Null until first needed. getCachePath fills it in lazily, and readFrom sets it from the
     * file.
     */
    private String cachePath;
    private StatusListener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        cachePath = in.readString();
        for (int i = in.readInt(); i > 0; i--) {
            // item() creates and stores the entry, so a uri repeated in the data keeps only its
            // last values.
            CacheItem item = item(in.readString());
            item.filePath = in.readString();
            item.downloaded = in.readInt() != 0;
            item.state = CacheItem.CacheState.valueOf(in.readString());
            item.progress = in.readInt();
        }
    }

    /**
     * Reads the layout writeTo writes. An unknown state name makes valueOf throw
     * IllegalArgumentException, which is not an IOException.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.cachePath = in.readUTF();
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    /**
     * writeUTF throws on a null string, so a null key or file path fails the whole write. Calling
     * getCachePath ensures the folder itself is never null.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(getCachePath());
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The flag goes as an int (1 or 0) because this Parcel API has no boolean writer.
        dest.writeString(getCachePath());
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Get-or-create: the setters go through it, so writing to an unknown uri adds an item, while
     * the getters use getItem and never add one.
     */
    private CacheItem item(String itemUri) {
        CacheItem item = items.get(itemUri);
        if (item == null) {
            item = new CacheItem();
            items.put(itemUri, item);
        }
        return item;
    }

    @Override
    public synchronized boolean containsItem(String itemUri) {
        return items.containsKey(itemUri);
    }

    @Override
    public synchronized boolean isCached(String itemUri) {
        CacheItem item = items.get(itemUri);
        return item != null && item.downloaded;
    }

    /** The AudioCache folder of the app's external files, or of its internal files while there is no external storage. */
    @Override
    public synchronized String getCachePath() {
        // Resolved once and then kept, so the folder does not move if external storage comes or
        // goes later.
        if (cachePath == null) {
            Context context = AndromoApplication.getAppContext();
            File dir = context.getExternalFilesDir(null);
            cachePath = new File(dir != null ? dir : context.getFilesDir(), "AudioCache").getPath();
        }
        return cachePath;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String itemUri) {
        return getItem(itemUri).state;
    }

    @Override
    public synchronized String getFilePath(String itemUri) {
        return getItem(itemUri).filePath;
    }

    @Override
    public synchronized void setFilePath(String itemUri, String filePath) {
        item(itemUri).filePath = filePath;
    }

    @Override
    public synchronized void setDownloaded(String itemUri, boolean downloaded) {
        item(itemUri).downloaded = downloaded;
    }

    /** The listener hears only real changes. */
    @Override
    public synchronized void setStatus(String itemUri, CacheItem.CacheState cacheState) {
        CacheItem item = item(itemUri);
        if (item.state != cacheState) {
            item.state = cacheState;
            if (listener != null) {
                // The listener is called on the caller's thread while the map's lock is still
                // held.
                listener.onStatusChanged(itemUri, cacheState);
            }
        }
    }

    @Override
    public synchronized void setProgress(String itemUri, int progress) {
        item(itemUri).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String itemUri, int progress, CacheItem.CacheState cacheState) {
        // Progress is set before the state, so a listener told of the new state already sees the
        // new progress.
        setProgress(itemUri, progress);
        setStatus(itemUri, cacheState);
    }

    @Override
    public synchronized String getFileName(String itemUri) {
        // Keeps only the last part of the stored path; ".../AudioCache/0_b.mp3" gives "0_b.mp3".
        return new File(getFilePath(itemUri)).getName();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /** A path in the cache folder that no file and no item uses yet: a number, then the last segment of the uri. */
    @Override
    public synchronized String generateFilePath(String itemUri) {
        // Example: a uri ending in b.mp3, with 0_b.mp3 already on disk, skips n=0 and returns
        // AudioCache/1_b.mp3. A uri without a path segment gives null, so "audio" is used instead.
        // The loop has no bound and returns the first free number.
        String name = Uri.parse(itemUri).getLastPathSegment();
        for (int n = 0; ; n++) {
            File file = new File(getCachePath(), n + "_" + (name != null ? name : "audio"));
            if (!file.exists() && !isPathInUse(file.getPath())) {
                return file.getPath();
            }
        }
    }

    /**
     * Also checks paths reserved by items whose files have not been written yet, which
     * file.exists() alone would miss.
     */
    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /** The item itself, or an empty one for a uri not in the map. */
    @Override
    public synchronized CacheItem getItem(String itemUri) {
        CacheItem item = items.get(itemUri);
        // The empty item is not put into the map, so changing its fields leaves the map as it was.
        return item != null ? item : CacheItem.empty();
    }
}
