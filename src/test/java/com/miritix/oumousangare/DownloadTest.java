/*
 * Runs real downloads through AudioCacheService against an HTTP server started on a free local
 * port for each test. The server answers every path with 100000 zero bytes. Paths ending in .html
 * are typed text/html and all others audio/mpeg. Paths starting with /slow send the first 1000
 * bytes and hold back the rest until the rest latch opens. Host delivers the DOWNLOAD intent and
 * pumps the main looper, and the tests then check the broadcasts, the cache entries and the
 * service's foreground state.
 */
package com.miritix.oumousangare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.oumousangare.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloads into the audio cache from AudioCacheService's DOWNLOAD action, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final String BROADCAST = "com.miritix.oumousangare.AudioCache.broadcast.";
	/**
	 * All zero bytes; only the length and an exact byte-for-byte copy matter.
	 */
	private static final byte[] SONG = new byte[100000];

	private final Host host = new Host();
	/**
	 * Opened by aCancelledDownloadStopsAndKeepsNothing once the cancel is in, letting the server
	 * finish the slow answer.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
			// The full length is announced up front, so the size is known even while a slow body
			// stalls.
			exchange.sendResponseHeaders(200, SONG.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// The first 1000 bytes are flushed at once, so the client receives data before any
				// wait.
				out.write(SONG, 0, 1000);
				out.flush();
				// The slow track sends the rest only once the test lets it.
				if (exchange.getRequestURI().getPath().startsWith("/slow")) {
					// The wait lasts at most ten seconds, so the server thread still finishes if
					// the latch never opens.
					rest.await(10, TimeUnit.SECONDS);
				}
				out.write(SONG, 1000, SONG.length - 1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		server.start();
		service = host.service(AudioCacheService.class);
		broadcasts = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "ALREADY_IN_CACHE");
	}

	@After
	public void stop() {
		// Delay 0 closes the server at once, before the next test starts a fresh one.
		server.stop(0);
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private void download(String url, Intent extras) {
		// Copies the given extras into a new intent, then adds the service class, the DOWNLOAD
		// action and the URL.
		host.app.startService(new Intent(extras).setClassName(host.app, AudioCacheService.class.getName())
				.setAction("com.miritix.oumousangare.AudioCache.action.DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, url));
	}

	@Test
	public void aDownloadLandsInTheCacheWithProgressAndAutoplay() throws Exception {
		// The notification as it stands once the service has heard of the progress
		List<Notification> progress = new ArrayList<>();
		// With CATEGORY_DEFAULT on the filter, the broadcast matches whether or not it carries
		// that category.
		IntentFilter filter = new IntentFilter("com.miritix.oumousangare.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
			}
		}, filter);
		// Sending this pending intent broadcasts PLAY, which the last assertion finds among the
		// app's broadcasts.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("com.miritix.oumousangare.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		String url = url("/song.mp3");
		download(url, new Intent().putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
		host.await(() -> !broadcasts.isEmpty());

		assertEquals(BROADCAST + "DOWNLOADED", broadcasts.get(0).getAction());
		String path = broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertEquals(service.getPath(url), path);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
		// Only the first snapshot is checked: by the first progress broadcast, the notification
		// already shows a positive progress value.
		assertTrue(progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		// The service has left the foreground once the download finished.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("com.miritix.oumousangare.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void anHtmlAnswerIsAnErrorAndNothingIsCached() throws Exception {
		String url = url("/page.html");
		download(url, new Intent());
		host.await(() -> !broadcasts.isEmpty());
		assertEquals(BROADCAST + "ERROR", broadcasts.get(0).getAction());
		assertEquals(url, broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
		// The error message is the URL followed by the answer's content type.
		assertEquals(url + ": text/html", broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
		assertEquals(CacheStatus.ERROR, service.getItem(url).status);
		// Even a failed download has a path entry, and no file exists there.
		assertFalse(service.isCached(url) || new File(service.getPath(url)).exists());
	}

	@Test
	public void aCancelledDownloadStopsAndKeepsNothing() throws Exception {
		String url = url("/slow.mp3");
		download(url, new Intent());
		// The first deliver starts the download, which stalls after 1000 bytes, so the cancel
		// lands while the server holds the rest.
		host.deliver();
		service.cancelDownload(url);
		host.deliver();
		// Opening the latch lets the server thread finish before the cancelled status is awaited.
		rest.countDown();
		host.await(() -> service.getItem(url).status == CacheStatus.CANCELLED);
		assertFalse(service.isCached(url) || new File(service.getPath(url)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCachedUrlIsAlreadyInTheCache() throws Exception {
		String url = url("/song.mp3");
		File song = host.app.getFileStreamPath("song.mp3");
		new FileOutputStream(song).close();
		// Marks the URL cached at an existing file, so the DOWNLOAD intent is answered from the
		// cache.
		service.cache.setPath(url, song.getPath());
		service.setCached(url, true);
		download(url, new Intent());
		host.await(() -> !broadcasts.isEmpty());
		assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(0).getAction());
		assertEquals(song.getPath(), broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// No foreground notification was ever posted, since nothing was downloaded.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

}
