/*
 * Reuses every step of Audio538358 for a second playlist by overriding its factory methods.
 * Broadcast actions, load and expand intents and the current playlist all go to
 * Audio538385_PlaylistManager. The four arrays are this screen's own, and the callbacks are the
 * Audio538385 kinds bound to this activity. The inherited playlistFile yields Audio538385.json
 * from the class name.
 */
package com.miritix.oumousangare;

import android.content.Intent;

/**
 * The screen of Audio538358 for the playlist of Audio538385_PlaylistManager and its own string
 * arrays.
 */
public class Audio538385 extends Audio538358 {

	@Override
	String actionPrefix() {
		return Audio538385_PlaylistManager.getActionPrefix();
	}

	@Override
	Class<?> managerClass() {
		return Audio538385_PlaylistManager.class;
	}

	@Override
	Intent createLoadIntent(String fileName) {
		return Audio538385_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist currentPlaylist() {
		return Audio538385_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setBasePlaylist(Playlist playlist) {
		Audio538385_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	int[] trackArrays() {
		// Keeps the parent's index order: files, titles, descriptions, track types.
		return new int[] { R.array.audio538385_files, R.array.audio538385_titles,
				R.array.audio538385_descriptions, R.array.audio538385_track_types };
	}

	@Override
	TrackDownloader.DownloadCallback downloadCallback(AudioItem item) {
		// These callbacks take an Audio538385, so each factory hands this activity on as that
		// type.
		return new Audio538385DownloadCallback(this, item);
	}

	@Override
	TrackInfoCallback trackInfoCallback(AudioItem item) {
		return new Audio538385TrackInfoCallback(this, item);
	}

	@Override
	Runnable liveStreamInfo(AudioItem item) {
		return new Audio538385LiveStreamInfo(this, item);
	}

	@Override
	Runnable trackInfoFailed() {
		return new Audio538385TrackInfoFailed(this);
	}

}
