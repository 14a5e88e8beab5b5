/*
 * Drives AudioCacheService through Host much as the system would. Commands arrive as
 * started-service intents and results come back as local broadcasts that a Host listener collects.
 * A few calls go straight to the service object. Each test waits for a broadcast with a matching
 * action and extra before asserting, because the service's work and its broadcasts complete only
 * as Host delivers intents and idles the main looper. Cache files live in the app's files
 * directory and are written either by the service or by cacheFile.
 */
package com.miritix.oumousangare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.oumousangare.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** The audio cache, driven by intents and binding as the system does. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Every broadcast action the service sends starts with this prefix; send uses the matching
	 * action prefix for commands.
	 */
	private static final String BROADCAST = "com.miritix.oumousangare.AudioCache.broadcast.";
	private static final String URL = "http://localhost/song.mp3";
	private static final String OTHER_URL = "http://localhost/other.mp3";

	private final Host host = new Host();
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void startService() {
		service = host.service(AudioCacheService.class);
		// Registered before any test step, so no broadcast of a step is missed.
		broadcasts = host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DELETED",
				BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED");
	}

	private void send(String action, String extra, String value) {
		host.app.startService(new Intent("com.miritix.oumousangare.AudioCache.action." + action, null, host.app,
				AudioCacheService.class).putExtra(extra, value));
	}

	/** Waits for the broadcast with this extra and returns it. */
	private Intent await(String broadcast, String extra, String value) throws InterruptedException {
		// A one-element array lets the lambda hand back the match; when several broadcasts match,
		// the last one wins.
		Intent[] found = new Intent[1];
		host.await(() -> {
			for (Intent intent : broadcasts) {
				// A null extra matches any broadcast of that action.
				if ((BROADCAST + broadcast).equals(intent.getAction()) && (extra == null || value.equals(intent.getStringExtra(extra)))) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Makes the cache current, waiting until its file has been looked for. */
	private void setCurrentFile(String filename) throws InterruptedException {
		// Counts broadcasts before the call, so any new one of any kind ends the wait.
		int seen = broadcasts.size();
		service.setCurrentFile(filename);
		host.await(() -> broadcasts.size() > seen);
	}

	private File cacheFile(String filename, String cachedUrl) throws IOException {
		// The map is saved to disk as a cache file with one entry, marked cached at a path under
		// /music built from the URL's hash.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath(cachedUrl, "/music/" + cachedUrl.hashCode());
		cache.setCached(cachedUrl, true);
		File file = host.app.getFileStreamPath(filename);
		cache.save(file);
		return file;
	}

	@Test
	public void aSavedCacheLoadsBackWithItsEntries() throws Exception {
		setCurrentFile("round.cache");
		service.setCached(URL, true);
		service.setStatus(URL, CacheStatus.DOWNLOADED);
		send("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "round.cache");
		await("SAVED", AudioCacheService.EXTRA_FILENAME, "round.cache");

		// Stopping destroys the instance, so the next service call builds a fresh one that must
		// read the entries back from the file.
		host.stop(AudioCacheService.class);
		AudioCacheService.registerCache("round.cache", null);
		service = host.service(AudioCacheService.class);
		service.setCurrentFile("round.cache");
		await("LOADED", AudioCacheService.EXTRA_FILENAME, "round.cache");
		assertTrue(service.isCached(URL));
		assertEquals(CacheStatus.DOWNLOADED, service.getItem(URL).status);
	}

	@Test
	public void switchingFilesSavesTheOldAndLoadsTheNew() throws Exception {
		cacheFile("b.cache", OTHER_URL);
		setCurrentFile("a.cache");
		service.setCached(URL, true);
		// The switch first saves a.cache holding URL and then loads b.cache, which knows only
		// OTHER_URL. URL is then no longer tracked, but it stays cached in a.cache on disk.
		service.setCurrentFile("b.cache");
		await("SAVED", AudioCacheService.EXTRA_FILENAME, "a.cache");
		await("LOADED", AudioCacheService.EXTRA_FILENAME, "b.cache");
		assertTrue(service.isCached(OTHER_URL));
		assertFalse(service.isTracked(URL));
		assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("a.cache")).isCached(URL));
	}

	@Test
	public void entriesGatheredBeforeTheFirstFileAreMergedIntoIt() throws Exception {
		cacheFile("first.cache", OTHER_URL);
		// Set while no file is current yet; loading first.cache then keeps this entry beside the
		// file's own.
		service.setCached(URL, true);
		service.setCurrentFile("first.cache");
		await("LOADED", AudioCacheService.EXTRA_FILENAME, "first.cache");
		assertTrue(service.isCached(URL) && service.isCached(OTHER_URL));
	}

	@Test
	public void mergingAFileFoldsItInDeletesItAndMarksItNotFound() throws Exception {
		File merged = cacheFile("c.cache", OTHER_URL);
		setCurrentFile("m.cache");
		service.setCached(URL, true);
		// Merging keeps m.cache current and adds the entries of c.cache. The merged file is then
		// removed and recorded as not found in the service's preferences.
		service.mergeFile("c.cache");
		await("LOADED", AudioCacheService.EXTRA_FILENAME, "c.cache");
		assertTrue(service.isCached(URL) && service.isCached(OTHER_URL));
		host.await(() -> !merged.exists());
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_c.cache", false));
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		File song = host.app.getFileStreamPath("song.mp3");
		// An empty file is enough: only its removal is checked.
		new FileOutputStream(song).close();
		service.cache.setPath(URL, song.getPath());
		service.setCached(URL, true);
		send("DELETE", AudioCacheService.EXTRA_FROM_URI, URL);
		assertEquals(song.getPath(), await("DELETED", AudioCacheService.EXTRA_FROM_URI, URL).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		assertFalse(song.exists() || service.isCached(URL));
	}

	@Test
	public void aBoundClientUsesTheItemsAndHearsStatusChanges() throws Exception {
		@SuppressWarnings("unchecked")
		AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
		api.setStatus(URL, CacheStatus.QUEUED);
		api.setProgress(URL, 40);
		api.setCached(URL, true);
		// The status extra carries the enum's name.
		assertEquals("QUEUED", await("STATUS_CHANGE", AudioCacheService.EXTRA_FILE, URL).getStringExtra(AudioCacheService.EXTRA_STATUS));
		CacheItem item = api.getItem(URL);
		assertEquals(CacheStatus.QUEUED + " 40 true", item.status + " " + item.progress + " " + item.cached);
		// No path was ever set for URL, so getPath gives an empty string rather than null.
		assertTrue(api.isTracked(URL) && api.isCached(URL) && api.getPath(URL).isEmpty());
		assertFalse(api.isTracked(OTHER_URL) || api.isCached(OTHER_URL));
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception {
		setCurrentFile("current.cache");
		// Sent as the file downloader would send it, naming owner.cache instead of the current
		// file.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(
				new Intent("com.miritix.oumousangare.FileDownloader.broadcast.DOWNLOADED")
						.putExtra(AudioCacheService.EXTRA_FROM_URI, URL).putExtra(AudioCacheService.EXTRA_TO_PATH, "/music/song.mp3")
						.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "owner.cache"));
		await("DOWNLOADED", AudioCacheService.EXTRA_FROM_URI, URL);
		AudioCacheMap owner = AudioCacheMap.load(host.app.getFileStreamPath("owner.cache"));
		assertEquals("/music/song.mp3 DOWNLOADED", owner.getPath(URL) + " " + owner.getStatus(URL));
		assertTrue(owner.isCached(URL));
		// The download was recorded in owner.cache on disk; the current cache never tracked URL.
		assertFalse(service.isTracked(URL));
	}

	@Test
	public void withoutNetworkNothingIsDownloaded() {
		Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// This is a global broadcast, not a local one: the network flag follows the system
		// connectivity action, and idling the looper runs the receiver.
		host.app.sendBroadcast(connectivity.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		try {
			assertFalse(service.downloadFile(URL));
		} finally {
			// The flag is static, so it is restored in finally, even when the assertion fails, so
			// that later tests still see a network.
			host.app.sendBroadcast(connectivity.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(NetworkChecker.isAvailable());
	}

	@Test
	public void missingOrUnreadableFilesAndFailedDeletesAreErrors() throws Exception {
		setCurrentFile("errors.cache");
		send("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "missing.cache");
		await("ERROR", null, null);
		// Cleared so the second await cannot match the first error.
		broadcasts.clear();
		try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("bad.cache"))) {
			out.write("not a cache".getBytes());
		}
		send("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "bad.cache");
		await("ERROR", null, null);

		File folder = host.app.getFileStreamPath("folder");
		// File.delete cannot remove a directory with something inside, so the delete fails.
		assertTrue(new File(folder, "inside").mkdirs());
		service.cache.setPath(URL, folder.getPath());
		service.setCached(URL, true);
		send("DELETE", AudioCacheService.EXTRA_FROM_URI, URL);
		assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
				await("ERROR", AudioCacheService.EXTRA_FILE, URL).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		// A failed delete keeps the entry cached.
		assertTrue(service.isCached(URL));
	}

}
