/*
 * Lists the tracks of a playlist held by a playlist manager service and, when one is tapped,
 * downloads it through TrackDownloader and shows its metadata in a dialog. onCreate registers a
 * local receiver for the manager's three playlist broadcasts and then starts a load of the
 * screen's JSON file. A NOT_LOADED answer makes expandPlaylist ask the manager to build the
 * playlist from four string arrays and save it; any other answer refills the adapter from the
 * manager's current playlist. A tap runs the downloader, whose callback calls showTrackInfo, which
 * reads metadata on a worker thread and hands the result to the main thread through a callback or
 * Runnable that fills the trackInfo fields and shows dialog 2. The package-private factory methods
 * are the points a subclass overrides to use another manager, other arrays and other callbacks.
 */
package com.miritix.oumousangare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Lists the tracks of its playlist; tapping one shows its track info. The playlist comes from
 * Audio538358_PlaylistManager: the saved file, or else the string arrays, expanded and saved.
 * Dialog 2 shows the track info, dialog 3 shows while it is read.
 */
public class Audio538358 extends Activity {

	/**
	 * Set by the download callback to the content of a failed download whose result was
	 * RESULT_NO_ENTRY or RESULT_HTML.
	 */
	String lastBadHtml;
	/**
	 * These six fields are shared with the track info callbacks, which write them, and are copied
	 * into dialog 2's views by refreshTrackInfoViews.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Set to true after a callback has filled the fields and is about to show dialog 2;
	 * resetTrackInfo sets it back to false.
	 */
	boolean showingTrackInfo;

	/**
	 * Adapter behind the list view; each row shows AudioItem.toString, which is the title.
	 */
	private ArrayAdapter<AudioItem> tracks;
	/**
	 * Content view of dialog 2, inflated once by prepareTrackInfoDialog and kept, so later
	 * showings refill the same views.
	 */
	private View trackInfoView;

	/**
	 * Receives the three playlist broadcasts registered in onCreate, on the main thread where
	 * LocalBroadcastManager delivers them.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Matched by suffix because the action prefix differs between this class's manager and
			// a subclass's. LOADED and EXPANDED both take the else branch.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else {
				// Clearing first keeps a second broadcast, such as LOADED followed by EXPANDED,
				// from doubling the rows.
				tracks.clear();
				tracks.addAll(currentPlaylist().tracks);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.track_list);
		list.setAdapter(tracks);
		// Each tap builds a new downloader and a callback bound to the tapped item; the callback's
		// onItemLoaded leads to showTrackInfo.
		list.setOnItemClickListener((parent, view, position, id) -> {
			AudioItem item = tracks.getItem(position);
			new TrackDownloader(downloadCallback(item)).execute(item);
		});

		IntentFilter filter = new IntentFilter();
		// Builds actions such as prefix + "broadcast.PLAYLIST_LOADED". The manager must send
		// exactly these names, or the receiver hears nothing.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			filter.addAction(actionPrefix() + "broadcast." + name);
		}
		// The filter must list every category an intent carries, so this lets broadcasts that
		// carry CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so the answer to that load can't arrive before the
		// receiver is in place.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// Goes through the overridable createLoadIntent, so a subclass loads its own file through
		// its own manager.
		startService(createLoadIntent(playlistFile()));
	}

	@Override
	protected void onDestroy() {
		// Stops the manager's broadcasts from reaching this activity after it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** Sets a base playlist and has the manager expand it from the string arrays and save it. */
	private void expandPlaylist() {
		// The playlist is named after the class's simple name: "Audio538358" here, "Audio538385"
		// for the subclass.
		setBasePlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
		// The index order is fixed: 0 files, 1 titles, 2 descriptions, 3 track types. It must
		// match the extras below.
		int[] arrays = trackArrays();
		// Both managers read the same extras.
		String extra = Audio538385_PlaylistManager.INTENT_KEY_PREFIX;
		// The action is built from the overridable prefix and sent to the overridable
		// managerClass, so both point at the same manager.
		Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass());
		intent.putExtra(extra + "FILES_RES_ID", arrays[0]);
		intent.putExtra(extra + "TITLES_RES_ID", arrays[1]);
		intent.putExtra(extra + "DESCRIPTIONS_RES_ID", arrays[2]);
		intent.putExtra(extra + "TRACK_TYPES_RES_ID", arrays[3]);
		intent.putExtra(extra + "FILENAME", playlistFile());
		// Asks the manager to save the expanded list under playlistFile, so the next onCreate load
		// finds it.
		intent.putExtra(extra + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	String playlistFile() {
		// Gives "Audio538358.json" here and "Audio538385.json" for the subclass, so the two
		// screens keep separate files.
		return getClass().getSimpleName() + ".json";
	}

	String actionPrefix() {
		return Audio538358_PlaylistManager.getActionPrefix();
	}

	Class<?> managerClass() {
		return Audio538358_PlaylistManager.class;
	}

	Intent createLoadIntent(String fileName) {
		return Audio538358_PlaylistManager.createLoadIntent(this, fileName);
	}

	Playlist currentPlaylist() {
		return Audio538358_PlaylistManager.getCurrentPlaylist();
	}

	void setBasePlaylist(Playlist playlist) {
		Audio538358_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** Files, titles, descriptions and track types. */
	int[] trackArrays() {
		return new int[] { R.array.audio538358_files, R.array.audio538358_titles,
				R.array.audio538358_descriptions, R.array.audio538358_track_types };
	}

	TrackDownloader.DownloadCallback downloadCallback(AudioItem item) {
		return new Audio538358DownloadCallback(this, item);
	}

	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio538358TrackInfoCallback(this, item);
	}

	Runnable liveStreamInfo(AudioItem item) {
		return new Audio538358LiveStreamInfo(this, item);
	}

	Runnable trackInfoFailed() {
		return new Audio538358TrackInfoFailed(this);
	}

	/**
	 * Shows dialog 3, then reads the track's metadata off the main thread. A live stream has none
	 * to read.
	 */
	void showTrackInfo(AudioItem item, LoadedTrack loadedTrack) {
		// Shown before the thread starts; every branch below ends in a Runnable or callback that
		// removes it.
		showDialog(3);
		new Thread(() -> {
			if (loadedTrack.liveStream) {
				// Posted to the UI thread because the Runnable touches dialogs and views.
				runOnUiThread(liveStreamInfo(item));
				return;
			}
			// try-with-resources releases the retriever whether reading succeeds or throws.
			try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
				// The overload with a header map takes a remote URL; the empty map sends no extra
				// headers.
				retriever.setDataSource(loadedTrack.url, new HashMap<>());
				// extractMetadata returns null for a missing tag. A null artist, album or year
				// later hides its view through showField.
				TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
						retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
				// A new callback is built per result through the overridable factory, so a
				// subclass's callback is the one that runs.
				runOnUiThread(() -> trackInfoCallback(item).onTrackInfo(info));
			} catch (Exception e) {
				// Any exception, such as an unreachable URL or an unreadable stream, ends here;
				// the failure Runnable removes dialog 3 and shows a toast.
				runOnUiThread(trackInfoFailed());
			}
		}).start();
	}

	/**
	 * Called by the callbacks before they fill the fields, so no value from an earlier track stays
	 * behind.
	 */
	void resetTrackInfo() {
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		showingTrackInfo = false;
	}

	/** Makes the view of dialog 2 once. The views are filled on each showing of the dialog. */
	void prepareTrackInfoDialog() {
		if (trackInfoView == null) {
			// A null parent is passed because setView later makes the AlertDialog the view's
			// parent.
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		}
	}

	void refreshTrackInfoViews() {
		// Before dialog 2 is first created the view is null and this does nothing; onPrepareDialog
		// calls it again once the dialog exists.
		if (trackInfoView != null) {
			showField(R.id.track_info_title, trackInfoTitle);
			showField(R.id.track_info_artist, trackInfoArtist);
			showField(R.id.track_info_album, trackInfoAlbum);
			showField(R.id.track_info_year, trackInfoYear);
			showField(R.id.track_info_shoutcast, trackInfoShoutcast);
			showField(R.id.track_info_description, trackInfoDescription);
		}
	}

	/** An empty field hides its view. */
	private void showField(int viewId, String text) {
		TextView view = trackInfoView.findViewById(viewId);
		view.setText(text);
		// Both null and empty hide the view, for example a null album from extractMetadata.
		view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// onCreateDialog runs only on an id's first showing or after removeDialog. Dialog 2 is
		// then reused, while dialog 3 is built anew each time because the callbacks remove it.
		if (id == 2) {
			prepareTrackInfoDialog();
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		// Any other id falls through to the Activity default.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before every showing of dialog 2, so a reused dialog shows the newest track's
		// fields.
		if (id == 2) {
			refreshTrackInfoViews();
		}
	}

}
