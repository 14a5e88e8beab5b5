/*
 * Callback that reports a cached entry's new CacheStatus together with its key.
 */
package com.miritix.oumousangare;

import com.miritix.oumousangare.CacheItem.CacheStatus;

/**
 * Told when the status of a cached URL changes.
 */
public interface StatusListener {

	void onStatusChanged(String key, CacheStatus status);

}
