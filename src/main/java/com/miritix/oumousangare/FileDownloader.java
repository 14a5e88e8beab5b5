/*
 * Downloads a URL to a local path on the IntentService worker thread, one intent after another,
 * writing to a .part file and renaming it into place. Cancels arrive through onStartCommand on the
 * main thread and go into cancelTimes; the worker checks them before connecting and after every
 * buffer read. Each request is answered with local broadcasts under BROADCAST_PREFIX: DOWNLOADING,
 * throttled PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR, each carrying the source
 * URI, target path and cache file name. An existing target is kept unless EXTRA_OVERWRITE is set,
 * and that case still answers DOWNLOADED.
 */
package com.miritix.oumousangare;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time over HTTP into a local path, broadcasting DOWNLOADING, PROGRESS,
 * then DOWNLOADED, ERROR or CANCELLED. A response of an unacceptable type is not kept.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.miritix.oumousangare.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.miritix.oumousangare.FileDownloader.broadcast.";
	static final String EXTRA_ACCEPT_HEADER = "com.miritix.oumousangare.extra.ACCEPT_HEADER";
	/**
	 * A content type that starts with any of these prefixes fails the download; for example,
	 * "text/html" rejects "text/html; charset=utf-8".
	 */
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.miritix.oumousangare.extra.UNACCEPTABLE_MIME_TYPES";
	/**
	 * The number of bytes written so far, and the Content-Length, which is -1 when the server
	 * sends none.
	 */
	static final String EXTRA_PROGRESS_BYTES = "com.miritix.oumousangare.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.miritix.oumousangare.extra.TOTAL_BYTES";

	/** The time of the last cancel of each URL: downloads asked for until then are stopped. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A cancel is taken here, on the main thread, so that it reaches a download that is running. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded before super queues the intent, because onHandleIntent only runs after the
		// current download ends and would see the cancel too late.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Without a timestamp extra, the current time is used, which cancels every request for
			// that URL made up to now.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		// The cancel intent is still queued, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent can arrive when the service is restarted; it and queued cancels produce no
		// broadcast.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromURI = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		Intent result = new Intent()
				.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI)
				.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
				.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
		File target = new File(toPath);
		// Data goes to toPath + ".part", and the target is written only by the rename after a full
		// copy.
		File part = new File(toPath + ".part");
		String outcome = "DOWNLOADED";
		HttpURLConnection connection = null;
		try {
			// Checked before connecting, so a request cancelled while queued opens no connection
			// and sends no DOWNLOADING.
			if (isCancelled(intent)) {
				outcome = "CANCELLED";
			} else if (intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !target.exists()) {
				connection = (HttpURLConnection) new URL(fromURI).openConnection();
				connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
				// Any status other than 200, such as 206 or 404, ends as ERROR with a message like
				// "<url>: HTTP 404".
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(fromURI + ": HTTP " + connection.getResponseCode());
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// A missing list refuses no type, and a response without a Content-Type is never
				// refused.
				for (String mimeType : unacceptable != null ? unacceptable : new ArrayList<String>()) {
					if (type != null && type.startsWith(mimeType)) {
						throw new IOException(fromURI + ": " + type);
					}
				}
				// Sent only after the response is accepted, so DOWNLOADING marks a transfer that
				// is actually starting.
				send("DOWNLOADING", result);
				if (!copy(connection, part, intent, result)) {
					outcome = "CANCELLED";
				} else if (!part.renameTo(target)) {
					throw new IOException(toPath + ": not written");
				}
			}
		} catch (IOException e) {
			// The exception's message reaches the receiver in EXTRA_ERROR_MESSAGE.
			result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage());
			outcome = "ERROR";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Always deleted: after a good rename it no longer exists, and after a cancel or error
			// the partial data is dropped.
			part.delete();
		}
		// The autoplay extras are passed on only with DOWNLOADED, including when an existing file
		// was kept.
		if ("DOWNLOADED".equals(outcome)) {
			result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
		}
		send(outcome, result);
	}

	/** Copies the response into the file; false when the download was cancelled meanwhile. */
	private boolean copy(HttpURLConnection connection, File file, Intent request, Intent result) throws IOException {
		// Is -1 when the length is unknown, and receivers then get TOTAL_BYTES -1.
		long total = connection.getContentLengthLong();
		long done = 0;
		long lastProgress = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			// Checked after each read of up to 8192 bytes, so a cancel stops the copy within one
			// buffer; the finally in onHandleIntent then deletes the part file.
			for (int count; (count = in.read(buffer)) != -1; ) {
				if (isCancelled(request)) {
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				long now = SystemClock.uptimeMillis();
				// The first write always reports, and later writes report at most every 500 ms of
				// uptime. For example, writes at 1000, 1200 and 1600 report at 1000 and 1600.
				if (lastProgress == 0 || now - lastProgress >= 500) {
					lastProgress = now;
					// new Intent(result) copies the extras, so each PROGRESS carries its own
					// counts and result stays free of them.
					send("PROGRESS", new Intent(result).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
				}
			}
		}
		return true;
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// A cancel applies to requests stamped at or before it: a cancel at 5000 stops requests
		// stamped 4000 or 5000 but not one at 6000. A request without EXTRA_TIMESTAMP counts as 0,
		// so any recorded cancel of its URL stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
	}

	/** Sends a copy, as the receivers get it later on the main thread. */
	private void send(String name, Intent extras) {
		Intent broadcast = new Intent(extras).setAction(BROADCAST_PREFIX + name);
		// An intent's categories must all appear in a receiver's filter, so every receiving filter
		// must list CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

}
