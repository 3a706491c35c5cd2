/*
 * Declares the per-item operations of the audio cache, each keyed by the item's URI string. There
 * are lookups for presence, cached state, status, file name and path, and setters for status,
 * progress, path and the downloaded flag. It also registers one StatusListener and builds a file
 * path for a URI.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** The audio cache operations: kept by AudioCacheMap, forwarded by AudioCacheService. */
public interface CacheLoadTask {
    boolean containsItem(String itemUri);

    boolean isCached(String itemUri);

    String getCachePath();

    CacheItem.CacheState getStatus(String itemUri);

    String getFilePath(String itemUri);

    void setFilePath(String itemUri, String filePath);

    void setDownloaded(String itemUri, boolean downloaded);

    void setStatus(String itemUri, CacheItem.CacheState cacheState);

    void setProgress(String itemUri, int progress);

    void setProgressAndStatus(String itemUri, int progress, CacheItem.CacheState cacheState);

    String getFileName(String itemUri);

    void setListener(StatusListener listener);

    String generateFilePath(String itemUri);

    CacheItem getItem(String itemUri);
}
