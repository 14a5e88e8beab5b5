/*
 * Holds a CacheItem record per URL in a ConcurrentHashMap, so service threads can read and write
 * without locks. Readers get a fresh empty item for an unknown key and never add it, while every
 * setter goes through track, which creates the entry on first write. Only setStatus notifies the
 * StatusListener, and only on a real change. merge folds another map in, deleting duplicate files
 * and telling deleteListener. load and save convert the map to and from a JSON object holding
 * path, status, progress and cached for each key.
 */
package com.miritix.oumousangare;

import android.net.Uri;
import android.os.Environment;

import com.miritix.oumousangare.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache in memory, keyed by server URL. load and save keep it in a JSON file.
 */
public class AudioCacheMap {

	/**
	 * Receives the key and path of a file that merge tried to delete, and whether File.delete
	 * succeeded.
	 */
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean deleted);
	}

	/** A cache that nobody writes into. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Told of each status change. */
	public volatile StatusListener listener;
	/** Told of each file that merge deletes. */
	public volatile DeleteListener deleteListener;

	/**
	 * The values are the live CacheItem objects that getItem returns, so a caller that changes one
	 * changes the cache.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The empty item is new on each call, so writes to it reach no cache. For an unknown key,
		// isCached gives false, getPath an empty path and getStatus READY.
		return item != null ? item : CacheItem.empty();
	}

	public boolean isTracked(String key) {
		return items.containsKey(key);
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheStatus status) {
		CacheItem item = track(key);
		// The comparison keeps repeated calls with the same status from notifying the listener
		// again.
		if (item.status != status) {
			item.status = status;
			// Read once into a local, so a concurrent change of the field can't null it between
			// the check and the call.
			StatusListener statusListener = listener;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public void setProgress(String key, int progress) {
		// Stored as given, with no range check.
		track(key).progress = progress;
	}

	public void setCached(String key, boolean cached) {
		track(key).cached = cached;
	}

	public void setPath(String key, String path) {
		track(key).path = path;
	}

	/**
	 * The path of the URL's file name in getDirectory(), after a hash of the URL, so that files of
	 * one name from two folders don't meet.
	 */
	public String createPath(String key) {
		// getLastPathSegment is null for a URL with no path; the name then ends at the underscore.
		String name = Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "")).getPath();
	}

	/** The app's own folder on shared storage, which needs no permission. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.oumousangare/files/audio").getPath();
	}

	/**
	 * Takes the entries of other that this cache lacks or holds uncached. Where both hold a cached
	 * file for one key, this one's stays and the other's file is deleted.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem own = items.get(entry.getKey());
			CacheItem theirs = entry.getValue();
			// Cases: key absent here, taken; uncached here but cached there, taken; both cached at
			// one path, nothing; both cached at different paths, theirs deleted; uncached there,
			// ignored.
			if (own == null || (!own.cached && theirs.cached)) {
				// Stores the other map's CacheItem object itself, so both maps then share it.
				items.put(entry.getKey(), theirs);
			} else if (own.cached && theirs.cached && !own.path.equals(theirs.path)) {
				// File.delete returns false rather than throwing, so the merge continues over the
				// remaining keys.
				boolean deleted = new File(theirs.path).delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleted(entry.getKey(), theirs.path, deleted);
				}
			}
		}
	}

	private CacheItem track(String key) {
		// computeIfAbsent is atomic on a ConcurrentHashMap, so two threads writing a new key get
		// the same item.
		return items.computeIfAbsent(key, k -> new CacheItem());
	}

	static AudioCacheMap load(File file) throws IOException {
		// The loaded map starts with no listeners.
		AudioCacheMap cache = new AudioCacheMap(null);
		try (InputStream in = new FileInputStream(file)) {
			// Reads the whole stream as text. The file must hold one JSON object whose members are
			// per-URL objects.
			JSONObject json = new JSONObject(Playlist.PlaylistLoader.readText(in));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = cache.track(key);
				item.path = entry.getString("path");
				// valueOf throws IllegalArgumentException for an unknown status name; it is caught
				// below together with bad JSON.
				item.status = CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
				// A missing field throws JSONException, so one bad entry fails the whole load.
				item.cached = entry.getBoolean("cached");
			}
		} catch (JSONException | IllegalArgumentException e) {
			// Wrapped so callers handle every failure as an IOException; AudioCacheLoader, for
			// example, answers ERROR.
			throw new IOException(e);
		}
		return cache;
	}

	/**
	 * The ConcurrentHashMap iterator tolerates writes during the loop; an entry changed meanwhile
	 * may or may not reach the file.
	 */
	void save(File file) throws IOException {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// name() writes the form that valueOf reads back in load.
				json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
						.put("progress", item.progress).put("cached", item.cached));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		// FileOutputStream truncates the existing file before the write.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

}
