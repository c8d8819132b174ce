package com.telretra.amharicaudiobible;

/**
 * The view of the cache service that the list adapters get.
 */
public interface ServiceHandle {
    /**
     * Saved playback position of the key in ms, or -1 when there is none.
     */
    int getProgress(String key);

    /**
     * Status of the key, NONE when there is none.
     */
    CacheItem.CacheState getStatus(String key);

    /**
     * The listener is told of every status change in the cache; null removes it.
     */
    void setStatusListener(StatusListener listener);
}
