/*
 * Runs one intent at a time on the IntentService worker thread. It loads the named cache file with
 * AudioCacheMap.load, registers the map with AudioCacheService, and broadcasts a local result
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.miritix.oumousangare;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory and registers it with AudioCacheService under
 * its file name. Answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	/**
	 * Copied unchanged from the request into the result, so the receiver knows what to do with the
	 * loaded cache; this class doesn't act on it.
	 */
	static final String EXTRA_MERGE_AND_DELETE = "com.miritix.oumousangare.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		// A missing file, or a directory of that name, answers FILE_NOT_FOUND and registers
		// nothing.
		if (file.isFile()) {
			try {
				AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
				result = "LOADED";
			} catch (IOException e) {
				// An unreadable or malformed file registers nothing.
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.miritix.oumousangare.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name goes back so a receiver can tell apart the answers for several files.
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
