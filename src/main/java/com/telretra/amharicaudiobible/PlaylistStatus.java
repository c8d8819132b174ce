/*
 * Labels for each stage of a manager's load, expand and save work; renaming a constant breaks
 * statuses already stored.
 */
package com.telretra.amharicaudiobible;

/**
 * What a playlist manager is doing or last did. The managers persist name() under "STATUS" and
 * read it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
