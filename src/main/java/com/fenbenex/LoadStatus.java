package com.fenbenex;

/**
 * Status of a PlaylistManager service. The services store it by name in shared preferences, so a
 * renamed constant leaves older stored values unreadable.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
