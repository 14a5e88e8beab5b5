/*
 * Runs both playlist managers through the intents the system would send to their service, one
 * parameter row per manager, and checks the broadcasts they answer with, the status they store and
 * the playlist they hold as current. Each test first clears the current playlist and starts
 * listening for the five broadcast actions. send() then starts one intent and waits for the next
 * broadcast, so the intents in a test run strictly one after another. The status readers and the
 * three state predicates are handed in as method references, so both managers face the same
 * checks.
 */
package com.miritix.oumousangare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Both playlist managers, started as the system starts them: an intent to the service. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Extra keys share this prefix for both managers, while actions and broadcasts carry the
	 * manager's name through prefix().
	 */
	private static final String EXTRA = "com.miritix.oumousangare.PlaylistManager.extra.";

	@Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// Each row holds, in constructor order, the name, the status reader, the current-playlist
		// getter and setter, and the loading, expanding and saving predicates in that order.
		return Arrays.asList(new Object[][] {
				{ "Audio538358", (Function<ContextWrapper, PlaylistStatus>) Audio538358_PlaylistManager::getStatus,
						(Supplier<Playlist>) Audio538358_PlaylistManager::getCurrentPlaylist,
						(Consumer<Playlist>) Audio538358_PlaylistManager::setCurrentPlaylist,
						Arrays.<Predicate<ContextWrapper>>asList(Audio538358_PlaylistManager::isLoadingOrExpanding,
								Audio538358_PlaylistManager::isExpanding, Audio538358_PlaylistManager::isSavingOrExpanding) },
				{ "Audio538385", (Function<ContextWrapper, PlaylistStatus>) Audio538385_PlaylistManager::readStatus,
						(Supplier<Playlist>) Audio538385_PlaylistManager::getCurrentPlaylist,
						(Consumer<Playlist>) Audio538385_PlaylistManager::setCurrentPlaylist,
						Arrays.<Predicate<ContextWrapper>>asList(Audio538385_PlaylistManager::isLoading,
								Audio538385_PlaylistManager::isExpanding, Audio538385_PlaylistManager::isSaving) } });
	}

	private final String name;
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final Supplier<Playlist> current;
	private final Consumer<Playlist> setCurrent;
	private final List<Predicate<ContextWrapper>> loadingExpandingSaving;
	/**
	 * A fresh Host per test instance; its app is the context that starts the services and receives
	 * broadcasts.
	 */
	private final Host host = new Host();
	/**
	 * Filled by host.listen and grows as broadcasts arrive; send() reads new entries from the
	 * index the list had before the intent.
	 */
	private List<Intent> broadcasts;

	public PlaylistManagersTest(String name, Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current,
			Consumer<Playlist> setCurrent, List<Predicate<ContextWrapper>> loadingExpandingSaving) {
		this.name = name;
		this.status = status;
		this.current = current;
		this.setCurrent = setCurrent;
		this.loadingExpandingSaving = loadingExpandingSaving;
	}

	@Before
	public void listen() {
		// The current playlist is reached through static methods, so it outlives a test and is
		// cleared here before each one.
		setCurrent.accept(null);
		List<String> actions = new ArrayList<>();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			actions.add(prefix() + "broadcast." + broadcast);
		}
		broadcasts = host.listen(actions.toArray(new String[0]));
	}

	private String prefix() {
		// For the second row this gives "com.miritix.oumousangare.Audio538385.PlaylistManager.".
		return "com.miritix.oumousangare." + name + ".PlaylistManager.";
	}

	private Intent intent(String action) throws ClassNotFoundException {
		// The component is set from the name, so the intent is explicit and reaches only that
		// manager's class.
		return new Intent(prefix() + "action." + action, null, host.app,
				Class.forName("com.miritix.oumousangare." + name + "_PlaylistManager"));
	}

	/** Sends the intent and returns the next broadcast, which must be of the given name. */
	private Intent send(Intent intent, String broadcast) throws InterruptedException {
		// Recording the size before starting the service means a broadcast left from an earlier
		// step is never taken as the answer.
		int seen = broadcasts.size();
		host.app.startService(intent);
		host.await(() -> broadcasts.size() > seen);
		Intent answer = broadcasts.get(seen);
		assertEquals(prefix() + "broadcast." + broadcast, answer.getAction());
		return answer;
	}

	private PlaylistStatus status() {
		return status.apply((ContextWrapper) host.app);
	}

	private Playlist base() {
		// Every header field is set, so the expanding test can check that expansion keeps them.
		Playlist playlist = new Playlist("base", "Base");
		playlist.creator = "Creator";
		playlist.location = "Location";
		playlist.annotation = "Annotation";
		playlist.image = "image.png";
		return playlist;
	}

	@Test
	public void savesTheCurrentPlaylistAndLoadsItBackEqual() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("id", "Title")
				.addTracks(new String[] { "http://a/1.mp3" }, new String[] { "One" }, new String[] { "First" }, new String[] { "mp3" })
				.toPlaylist();
		setCurrent.accept(saved);
		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current playlist means the values checked below can only come from the
		// saved file.
		setCurrent.accept(null);
		Intent loaded = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_LOADED");
		assertEquals("id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// After a successful load the stored status is FRESH, not LOADED.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = current.get();
		AudioItem track = playlist.tracks.get(0);
		assertEquals(Arrays.asList("Title", "http://a/1.mp3", "One", "First", "mp3"),
				Arrays.asList(playlist.title, track.file, track.title, track.description, track.trackType));
		assertEquals(1, playlist.tracks.size());
	}

	@Test
	public void aStaleMissingOrUnnamedFileIsNotLoaded() throws Exception {
		setCurrent.accept(base());
		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_SAVED");
		// Dating the file two days back is enough for the next load to answer PLAYLIST_NOT_LOADED
		// with STATUS "STALE".
		assertTrue(host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		Intent stale = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_NOT_LOADED");
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// none.json is never written, so this load reports NOT_FOUND rather than STALE.
		Intent missing = send(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"), "PLAYLIST_NOT_LOADED");
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// An empty filename is not a not-loaded case but an ERROR broadcast, and the stored status
		// becomes ERROR_LOADING.
		send(intent("LOAD").putExtra(EXTRA + "FILENAME", ""), "ERROR");
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandsTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
		setCurrent.accept(base());
		// Both managers expand from the same audio538385 arrays, passed as resource ids in the
		// extras.
		Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.audio538385_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.audio538385_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio538385_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio538385_track_types)
				.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		assertEquals("base", send(expand, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = current.get();
		// The header fields of the base playlist survive expansion, and the second track is the
		// "Radio" entry of type m3u.
		assertEquals(Arrays.asList("Base", "Creator", "Location", "Annotation", "image.png", "Radio", "m3u"),
				Arrays.asList(expanded.title, expanded.creator, expanded.location, expanded.annotation, expanded.image,
						expanded.tracks.get(1).title, expanded.tracks.get(1).trackType));
		// The expanded playlist is the very instance AudioService.playlist holds, not a copy.
		assertSame(expanded, AudioService.playlist);
		// With SAVE_AFTER_EXPANDING set, a second broadcast, PLAYLIST_SAVED, follows
		// PLAYLIST_EXPANDED.
		host.await(() -> broadcasts.size() == 2);
		assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		assertTrue(host.app.getFileStreamPath("expanded.json").isFile());
	}

	@Test
	public void expandingWithoutAPlaylistAndSavingWithoutPlaylistOrNameFail() throws Exception {
		// The current playlist is still null from listen(), so expanding fails with
		// ERROR_EXPANDING.
		send(intent("EXPAND"), "ERROR");
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), "ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		setCurrent.accept(base());
		// A playlist without a filename fails too, and neither failure writes list.json.
		send(intent("SAVE"), "ERROR");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertFalse(host.app.getFileStreamPath("list.json").exists());
	}

	@Test
	public void aCancelledLoadIsReportedCancelled() throws Exception {
		setCurrent.accept(base());
		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"), "PLAYLIST_SAVED");
		// CANCEL is started without waiting for a broadcast; the LOAD after it must end in ERROR
		// with status CANCELLED_LOADING.
		host.app.startService(intent("CANCEL"));
		send(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"), "ERROR");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	@Test
	public void theStatusQueriesReadTheStoredStatus() {
		// With nothing stored the reader answers UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (PlaylistStatus stored : PlaylistStatus.values()) {
			// The preferences name is the prefix without its trailing dot, and the status is
			// stored under "STATUS" as the enum name.
			host.app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), 0).edit()
					.putString("STATUS", stored.name()).commit();
			boolean expanding = stored == PlaylistStatus.EXPANDING;
			// EXPANDING makes all three predicates true, LOADING only the first and SAVING only
			// the third; both managers must give this table.
			assertEquals(stored.name(), Arrays.asList(expanding || stored == PlaylistStatus.LOADING, expanding,
					expanding || stored == PlaylistStatus.SAVING), Arrays.asList(
					loadingExpandingSaving.get(0).test((ContextWrapper) host.app),
					loadingExpandingSaving.get(1).test((ContextWrapper) host.app),
					loadingExpandingSaving.get(2).test((ContextWrapper) host.app)));
		}
	}

}
