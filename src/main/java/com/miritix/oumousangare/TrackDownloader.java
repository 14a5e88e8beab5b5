/*
 * Turns an AudioItem into a LoadedTrack on a background thread. Items whose track type is not pls
 * or m3u, ignoring case, pass through unchanged without touching the network; a null type counts
 * as neither. The others are fetched over HTTP and scanned for their first entry. Failures are
 * left in the content and result fields for onPostExecute to pass to onFileError on the main
 * thread.
 */
package com.miritix.oumousangare;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves a track off the main thread. A playlist file (track type pls or m3u) is fetched and
 * its first entry becomes a live stream; any other track is loaded as it is. The callback hears
 * the result on the main thread.
 */
public class TrackDownloader extends AsyncTask<AudioItem, Void, LoadedTrack> {

	public interface DownloadCallback {
		void onItemLoaded(LoadedTrack loadedTrack);

		/** content is what was fetched, or the failure; result is one of the negative codes below. */
		void onFileError(String content, int result);
	}

	/** The server answered with an HTML page instead of a playlist. */
	public static final int RESULT_HTML = -1;
	/** The playlist file couldn't be fetched. */
	public static final int RESULT_IO_ERROR = -2;
	/** The playlist file names no entry. */
	public static final int RESULT_NO_ENTRY = -3;

	private final DownloadCallback callback;
	/**
	 * Written in doInBackground and read in onPostExecute; it holds the fetched text, or the
	 * exception's text after an I/O failure.
	 */
	private String content;
	private int result;

	public TrackDownloader(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected LoadedTrack doInBackground(AudioItem... items) {
		AudioItem item = items[0];
		boolean pls = "pls".equalsIgnoreCase(item.trackType);
		if (!pls && !"m3u".equalsIgnoreCase(item.trackType)) {
			return new LoadedTrack(item.file, false);
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.file).openConnection();
			try (InputStream in = connection.getInputStream()) {
				content = Playlist.PlaylistLoader.readText(in);
				String type = connection.getContentType();
				// This check comes after the body is read, so content holds the page that
				// onFileError receives.
				if (type != null && type.startsWith("text/html")) {
					result = RESULT_HTML;
					return null;
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			content = e.toString();
			result = RESULT_IO_ERROR;
			return null;
		}
		// A pls entry reads File1=url; an m3u entry is any line that isn't a comment.
		for (String line : content.split("\n")) {
			line = line.trim();
			String entry = pls ? (line.matches("(?i)file\\d+=.*") ? line.substring(line.indexOf('=') + 1) : "")
					: (line.startsWith("#") ? "" : line);
			if (!entry.isEmpty()) {
				return new LoadedTrack(entry, true);
			}
		}
		result = RESULT_NO_ENTRY;
		return null;
	}

	@Override
	protected void onPostExecute(LoadedTrack loadedTrack) {
		if (loadedTrack != null) {
			callback.onItemLoaded(loadedTrack);
		} else {
			callback.onFileError(content, result);
		}
	}

}
