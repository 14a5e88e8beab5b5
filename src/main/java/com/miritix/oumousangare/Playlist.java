/*
 * Holds a playlist in memory and moves it to and from disk, or builds it from parallel arrays.
 * PlaylistLoader keeps a volatile state that a caller on another thread can set to INTERRUPTED,
 * and readInfo must run before readPlaylist because it locates the file that readPlaylist opens.
 * writePlaylist serialises the owned playlist to JSON with the same keys readPlaylist expects, so
 * a written file reads back as the same fields and tracks. PlaylistExpander gathers AudioItems
 * into a private list and copies them into a fresh Playlist in toPlaylist.
 */
package com.miritix.oumousangare;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader keeps it in a JSON file in the app's
 * files directory; PlaylistExpander builds one from string arrays.
 */
public class Playlist {

	public final String id;
	public final String title;
	public String creator;
	public String location;
	public String annotation;
	public String image;
	/**
	 * The field is final but the list is mutable: loaders and expanders fill it after
	 * construction.
	 */
	public final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * Reads and writes one playlist file. The manager may set state to INTERRUPTED from another
	 * thread; a read in progress then stops and returns null.
	 */
	public static class PlaylistLoader {

		public enum State { IDLE, LOADING, STORING, INTERRUPTED, FAILED, DONE }

		/**
		 * Public and volatile so another thread can write INTERRUPTED and a running read sees it
		 * at its next track.
		 */
		public volatile State state = State.IDLE;
		/** The file's modification time, set by readInfo. */
		public long lastModified;

		/**
		 * The no-argument constructor leaves this null, which suits reading only; writePlaylist
		 * reads its fields and tracks.
		 */
		private final Playlist playlist;
		/**
		 * Set by readInfo; readPlaylist opens it, so calling readPlaylist first leaves it null.
		 */
		private File file;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isStoring() {
			return state == State.STORING;
		}

		public boolean isInterrupted() {
			return state == State.INTERRUPTED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/** Finds the file and its modification time; readPlaylist then reads it. */
		public void readInfo(Context context, String fileName) throws IOException {
			// getFileStreamPath resolves the name inside the app's private files directory.
			file = context.getFileStreamPath(fileName);
			if (!file.isFile()) {
				throw new FileNotFoundException(file.getPath());
			}
			lastModified = file.lastModified();
			// The state moves to LOADING only after the file is known to exist, so a missing file
			// throws with the state unchanged.
			changeState(State.LOADING);
		}

		public Playlist readPlaylist(Context context) throws IOException {
			try (InputStream in = new FileInputStream(file)) {
				JSONObject json = new JSONObject(readText(in));
				// The null fallbacks turn an absent key back into null, which matches
				// writePlaylist, where putting a null value leaves the key out.
				Playlist result = new Playlist(json.optString("id", null), json.optString("title", null));
				result.creator = json.optString("creator", null);
				result.location = json.optString("location", null);
				result.annotation = json.optString("annotation", null);
				result.image = json.optString("image", null);
				// Unlike the metadata, tracks is required: a file without it throws JSONException,
				// which ends as FAILED and an IOException.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// The check runs before each track, so an interrupt during a long list drops
					// the partial result and the state stays INTERRUPTED. With an empty tracks
					// array the check never runs, and an earlier interrupt still returns the
					// playlist while the state stays INTERRUPTED.
					if (isInterrupted()) {
						return null;
					}
					JSONObject track = tracks.getJSONObject(i);
					result.tracks.add(new AudioItem(track.optString("file", null), track.optString("title", null),
							track.optString("description", null), track.optString("trackType", null)));
				}
				changeState(State.DONE);
				return result;
			} catch (IOException | JSONException e) {
				// Both read and parse errors leave the loader FAILED, unless it is already
				// INTERRUPTED, and surface as IOException.
				throw failed(e);
			}
		}

		public void writePlaylist(Context context, String fileName) throws IOException {
			// Set before the JSON is built, so isStoring holds for the whole write.
			changeState(State.STORING);
			try {
				JSONArray tracks = new JSONArray();
				// A track with null fields gets those keys left out, because putting null removes
				// the key.
				for (AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("creator", playlist.creator).put("location", playlist.location)
						.put("annotation", playlist.annotation).put("image", playlist.image)
						.put("tracks", tracks);
				// The file is opened once its content is ready, so a failure leaves the old one whole.
				try (OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName))) {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				changeState(State.DONE);
			} catch (IOException | JSONException e) {
				throw failed(e);
			}
		}

		/** Marks this loader failed and gives the exception to throw. */
		private IOException failed(Exception e) {
			changeState(State.FAILED);
			// A JSONException is wrapped, so callers only ever catch IOException.
			return e instanceof IOException ? (IOException) e : new IOException(e);
		}

		/** An interruption stays: no later state replaces it. */
		private void changeState(State next) {
			// This makes INTERRUPTED final: a late DONE or FAILED from the working thread cannot
			// hide a cancel.
			if (state != State.INTERRUPTED) {
				state = next;
			}
		}

		/** Reads a whole stream as UTF-8 text. */
		static String readText(InputStream in) throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Reads in 8 KB chunks until end of stream; the caller owns and closes the stream.
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, count);
			}
			// Decoding happens once at the end, so a multi-byte character split across two chunks
			// is still read whole.
			return bytes.toString("UTF-8");
		}
	}

	/**
	 * Builds a playlist with the given id and title from track arrays. cancel stops it between
	 * tracks.
	 */
	public static class PlaylistExpander {

		private final String id;
		private final String title;
		public String creator;
		public String location;
		public String annotation;
		public String image;

		/**
		 * Kept private until toPlaylist copies it, so later addTracks calls leave an already built
		 * playlist unchanged.
		 */
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These flags are volatile so a caller on another thread sees progress and the cancel flag
		 * between tracks.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** One track per file; the other arrays give its title, description and track type. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// All four arrays are indexed by the position in files, so the others must be at least
			// as long; a shorter one throws ArrayIndexOutOfBoundsException.
			started = true;
			running = true;
			// cancelled is read before each track and is never cleared, so once it is set every
			// later addTracks adds nothing, while tracks already added stay.
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			// For example, with three files and cancel called while the second is added, the loop
			// stops before the third, leaving two tracks and running false.
			running = false;
			return this;
		}

		public Playlist toPlaylist() {
			Playlist playlist = new Playlist(id, title);
			playlist.creator = creator;
			playlist.location = location;
			playlist.annotation = annotation;
			playlist.image = image;
			// Copies the tracks gathered so far, whether or not the expansion was cancelled.
			playlist.tracks.addAll(tracks);
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean hasStarted() {
			return started;
		}

		public boolean isRunning() {
			return running;
		}
	}

}
