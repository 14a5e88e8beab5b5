/*
 * Handles only the SET_DOWNLOADED action: it marks one key as cached at the given path with status
 * DOWNLOADED in the named cache and saves that cache. It reuses the foreground setup and send of
 * AudioCacheSaver. The cache is the one registered in AudioCacheService if there is one, else one
 * loaded from the file, else a new empty one. The SAVED answer carries the key, the path and the
 * autoplay extras passed through from the request.
 */
package com.miritix.oumousangare;

import android.content.Intent;
import android.os.Parcelable;

import com.miritix.oumousangare.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file that owns it, when that file isn't the current
 * one: the registered cache of that file, else the file itself. Answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.miritix.oumousangare.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		File file = getFileStreamPath(filename);
		Intent broadcast = new Intent().putExtra(AudioCacheService.EXTRA_KEY, key);
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// Writing into the registered map keeps memory and file in step; a map loaded here
			// lives only for this save.
			if (cache == null) {
				// A missing file starts a fresh cache, so recording the first download creates the
				// file.
				cache = file.isFile() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			}
			cache.setPath(key, path);
			cache.setCached(key, true);
			// Set last, so a listener told of DOWNLOADED already sees the path and cached flag.
			cache.setStatus(key, CacheStatus.DOWNLOADED);
			cache.save(file);
			// These extras are added only on success; an ERROR answer carries the key alone.
			broadcast.putExtra(AudioCacheService.EXTRA_PATH, path)
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		send("com.miritix.oumousangare.AudioCacheUpdater.broadcast." + result, broadcast);
	}

}
