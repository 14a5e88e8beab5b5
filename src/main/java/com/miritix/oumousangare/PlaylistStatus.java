/*
 * Names the states a playlist manager reports while loading, expanding and saving, from running
 * through done, error and cancelled.
 */
package com.miritix.oumousangare;

/**
 * The state of a playlist manager, stored by name in its SharedPreferences.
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
