/*
 * Contract for reporting each cache item's new state, keyed by the item's key.
 */
package com.telretra.amharicaudiobible;

/**
 * Told of every change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
