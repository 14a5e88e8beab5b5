/*
 * Receives the metadata read on the worker thread and, on the main thread, writes it into
 * Audio538385's shared track info fields, which dialog 2 then shows.
 */
package com.miritix.oumousangare;

/**
 * Fills the track info fields for one item and shows dialog 2. Dialog 3 is removed first. Title
 * and description always come from the item.
 */
final class Audio538385TrackInfoCallback implements TrackInfoCallback {

	private final AudioItem item;
	private final Audio538385 audio;

	Audio538385TrackInfoCallback(Audio538385 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removed rather than dismissed, so the next read gets a freshly built progress dialog.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// With null info, artist, album and year become empty strings.
		if (info != null) {
			// These may be null when the file lacks the tag; showField then hides their views.
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		// Comes after the refresh, so on a first showing the views are filled by onPrepareDialog
		// rather than by that refresh.
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}

}
