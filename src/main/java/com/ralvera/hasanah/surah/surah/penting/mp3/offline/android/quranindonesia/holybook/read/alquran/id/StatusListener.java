/*
 * Receives the uri of the item and the CacheItem state it has moved to.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** Told when the cache state of an item changes. */
public interface StatusListener {
    void onStatusChanged(String itemUri, CacheItem.CacheState cacheState);
}
