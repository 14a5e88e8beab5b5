/*
 * A mutable record shared by reference between cache maps and their callers. The volatile fields
 * let service threads see each other's writes to any one field, though not a consistent set of
 * fields.
 */
package com.miritix.oumousangare;

/**
 * What the audio cache knows of one server URL: the local path, status, download progress and
 * whether the file is cached.
 */
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public volatile String path = "";
	public volatile CacheStatus status = CacheStatus.READY;
	public volatile int progress;
	public volatile boolean cached;

	/** The item of a URL that the cache doesn't track. */
	public static CacheItem empty() {
		// A fresh instance on each call, so a caller's writes to it never reach a cache.
		return new CacheItem();
	}

}
