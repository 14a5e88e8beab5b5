/*
 * Each call is keyed by the server URL, and the set matches the same-named methods of
 * AudioCacheMap, from getItem through setCached.
 */
package com.miritix.oumousangare;

import com.miritix.oumousangare.CacheItem.CacheStatus;

/**
 * The item calls that a client bound to AudioCacheService makes.
 */
public interface AudioCacheApi {

	CacheItem getItem(String serverURL);

	/**
	 * Tells an untracked URL apart from one tracked with default values, which getItem alone can't
	 * do.
	 */
	boolean isTracked(String serverURL);

	boolean isCached(String serverURL);

	String getPath(String serverURL);

	void setStatus(String serverURL, CacheStatus status);

	void setProgress(String serverURL, int progress);

	void setCached(String serverURL, boolean cached);

}
