/*
 * Saves a registered AudioCacheMap on the IntentService worker thread and answers with a local
 * broadcast ending in SAVED or ERROR that carries the file name. onCreate puts the service in the
 * foreground with a notification on the "audio_cache" channel. send, shared with
 * AudioCacheUpdater, adds the action and CATEGORY_DEFAULT to each answer.
 */
package com.miritix.oumousangare;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a file name to that file in the app's files directory.
 * Answers SAVED or ERROR. It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	/**
	 * Lets a subclass run under its own worker thread name.
	 */
	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Called in onCreate, before any intent is handled, with a resource id as the notification
		// id.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// When no cache is registered under the name, the answer is ERROR and nothing is written,
		// so the file is never replaced by an empty map.
		if (cache != null) {
			try {
				cache.save(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				// A failed save is logged and the answer stays ERROR.
				e.printStackTrace();
			}
		}
		send("com.miritix.oumousangare.AudioCacheSaver.broadcast." + result,
				new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}

	final void send(String action, Intent broadcast) {
		broadcast.setAction(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
