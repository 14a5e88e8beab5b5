/*
 * Starts both screen activities under Robolectric and drives them as a user would: waiting for the
 * two tracks to list, tapping them and reading the track info dialog, a toast or the kept page. A
 * small HTTP server on localhost:8000 answers paths from the pages map, so a test can set what a
 * playlist URL returns before tapping. The static current playlists of both managers are cleared
 * before each test, so every screen starts as on first launch unless a test has saved a file.
 */
package com.miritix.oumousangare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/** The screens, each test run through both of them, against a track host on this machine. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	@Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { Audio538358.class }, { Audio538385.class } });
	}

	private final Class<? extends Audio538358> screenClass;
	private final Host host = new Host();
	private HttpServer trackHost;
	private final HashMap<String, String[]> pages = new HashMap<>();

	public ScreensTest(Class<? extends Audio538358> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void startTrackHost() throws Exception {
		Audio538358_PlaylistManager.setCurrentPlaylist(null);
		Audio538385_PlaylistManager.setCurrentPlaylist(null);
		// Port 8000 is fixed, so the live entry used in aLiveStreamShowsOnlyTitleAndDescription
		// points back to this server.
		trackHost = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
		trackHost.createContext("/", exchange -> {
			// Pages are matched by path only; page[0] is the content type and page[1] the body.
			String[] page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", page == null ? "text/plain" : page[0]);
			// An unknown path gets 404 with an empty body; a length of -1 tells HttpServer that no
			// body follows.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		trackHost.start();
	}

	@After
	public void stopTrackHost() {
		trackHost.stop(0);
	}

	private Audio538358 start() throws InterruptedException {
		Audio538358 screen = Robolectric.buildActivity(screenClass).setup().get();
		// Both screens are expected to list exactly two tracks once their playlist is ready.
		host.await(() -> list(screen).getCount() == 2);
		return screen;
	}

	private static ListView list(Audio538358 screen) {
		return screen.findViewById(R.id.track_list);
	}

	private static AudioItem tap(Audio538358 screen, int position) {
		ListView list = list(screen);
		// performItemClick needs a row view, so one is built from the adapter; the position also
		// serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return (AudioItem) list.getItemAtPosition(position);
	}

	/** Serves the playlist file of the second track; entry null gives it no entry. */
	private void servePlaylist(Audio538358 screen, String type, String entry) {
		AudioItem radio = (AudioItem) list(screen).getItemAtPosition(1);
		boolean pls = radio.trackType.equals("pls");
		String content = type.equals("text/html") ? entry
				: (pls ? "[playlist]\n" : "#EXTM3U\n") + (entry == null ? "" : (pls ? "File1=" : "") + entry + "\n");
		pages.put(URI.create(radio.file).getPath(), new String[] { type, content });
	}

	private Dialog awaitTrackInfo(Audio538358 screen) throws InterruptedException {
		// The test treats dialog id 2 as the track info dialog and waits until it is the last one
		// shown.
		host.await(() -> Integer.valueOf(2).equals(shadowOf(screen).getLastShownDialogId()));
		return shadowOf(screen).getDialogById(2);
	}

	private static String shown(Dialog dialog, int viewId) {
		TextView view = dialog.findViewById(viewId);
		// Hidden fields read as null, so a test can compare all five fields at once.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void firstStartExpandsTheArraysSavesAndListsTheTracks() throws Exception {
		Audio538358 screen = start();
		assertEquals("Track 1", ((AudioItem) list(screen).getItemAtPosition(0)).title);
		// The list can show before the expanded playlist is written, so the test waits for the
		// file.
		host.await(() -> screen.getFileStreamPath(screen.playlistFile()).isFile());
		// The second track's file must be the second entry of the screen's first track array.
		assertEquals(screen.getResources().getStringArray(screen.trackArrays()[0])[1], screen.currentPlaylist().tracks.get(1).file);
	}

	@Test
	public void secondStartLoadsTheSavedFile() throws Exception {
		Audio538358 first = start();
		host.await(() -> first.getFileStreamPath(first.playlistFile()).isFile());
		// The first screen's base playlist is cleared before the second start, which must then
		// report FRESH, the status a successful load leaves.
		first.setBasePlaylist(null);
		Audio538358 second = start();
		// The two screens read their status through their own manager's reader.
		assertEquals(PlaylistStatus.FRESH, screenClass == Audio538358.class
				? Audio538358_PlaylistManager.getStatus(second) : Audio538385_PlaylistManager.readStatus(second));
	}

	@Test
	public void tappingAnAudioTrackShowsItsMetadata() throws Exception {
		Audio538358 screen = start();
		String url = ((AudioItem) list(screen).getItemAtPosition(0)).file;
		// Metadata is registered for the track's URL with empty headers; the reader must open that
		// same source for it to apply.
		DataSource source = DataSource.toDataSource(url, new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
		tap(screen, 0);
		Dialog dialog = awaitTrackInfo(screen);
		// Dialog 3 showed while the metadata was read, and is gone
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog && shadowOf(screen).getDialogById(3) == null);
		assertEquals(Arrays.asList("Track 1", "The artist", "The album", "1990", "First track"), Arrays.asList(
				shown(dialog, R.id.track_info_title), shown(dialog, R.id.track_info_artist), shown(dialog, R.id.track_info_album),
				shown(dialog, R.id.track_info_year), shown(dialog, R.id.track_info_description)));
	}

	@Test
	public void aLiveStreamShowsOnlyTitleAndDescription() throws Exception {
		Audio538358 screen = start();
		servePlaylist(screen, "audio/x-scpls", "http://localhost:8000/live");
		tap(screen, 1);
		Dialog dialog = awaitTrackInfo(screen);
		assertEquals(Arrays.asList("Radio", null, null, null, "Live radio"), Arrays.asList(
				shown(dialog, R.id.track_info_title), shown(dialog, R.id.track_info_artist), shown(dialog, R.id.track_info_album),
				shown(dialog, R.id.track_info_year), shown(dialog, R.id.track_info_description)));
	}

	@Test
	public void aFailedReadShowsTheToast() throws Exception {
		Audio538358 screen = start();
		String url = ((AudioItem) list(screen).getItemAtPosition(0)).file;
		// The reader throws for this URL, and the screen must answer with its toast instead of a
		// dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()), new IllegalArgumentException());
		tap(screen, 0);
		host.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anHtmlPageOrAnEmptyPlaylistIsKeptInLastBadHtml() throws Exception {
		Audio538358 screen = start();
		servePlaylist(screen, "text/html", "<html>Sign in</html>");
		tap(screen, 1);
		host.await(() -> screen.lastBadHtml != null);
		assertEquals("<html>Sign in</html>", screen.lastBadHtml);

		// The second tap serves an m3u with no entry, and the kept text must change from the HTML
		// page to that playlist while no dialog appears.
		servePlaylist(screen, "audio/x-mpegurl", null);
		tap(screen, 1);
		host.await(() -> !screen.lastBadHtml.startsWith("<"));
		assertTrue(ShadowDialog.getLatestDialog() == null);
	}

}
