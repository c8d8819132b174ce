/*
 * Holds one track's cache record as plain public fields, and a CacheState enum that maps each
 * state to a status-line string resource, with 0 meaning no text.
 */
package com.telretra.amharicaudiobible;

import android.content.Context;

/**
 * What the cache knows of one track: its status, whether its file is downloaded (pinned), the
 * name of that file in the cache directory and the saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE(0), QUEUED(R.string.cache_state_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.cache_state_downloaded), READY(0), PLAYING(R.string.cache_state_playing),
        STREAMING(R.string.cache_state_streaming), PAUSED(R.string.cache_state_paused), STOPPED(0),
        CANCELLED(R.string.cache_state_cancelled), ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int aLabelId) {
            labelId = aLabelId;
        }

        /**
         * The text of the status line; empty for the states that show none.
         */
        public String getLabel(Context aContext) {
            // NONE, READY and STOPPED carry 0, so their label is the empty string.
            return (labelId != 0 ? aContext.getString(labelId) : "");
        }
    }

    /**
     * One instance serves every missing key, so a change to its fields would show for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public CacheState status = CacheState.NONE;
    public String fileName = "";
    /**
     * Starts at -1, below any saved position.
     */
    int progress = -1;

    /**
     * A shared placeholder for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
