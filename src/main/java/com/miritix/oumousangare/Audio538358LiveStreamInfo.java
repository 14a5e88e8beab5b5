/*
 * Runs on the main thread for a live stream. It fills the activity's track info fields straight
 * from the item, with nothing read from the stream, and then shows dialog 2.
 */
package com.miritix.oumousangare;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * left empty. Dialog 3 is removed first.
 */
final class Audio538358LiveStreamInfo implements Runnable {

	private final AudioItem item;
	private final Audio538358 audio;

	Audio538358LiveStreamInfo(Audio538358 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		// Prepared before the refresh so that, even on a first showing, the views exist and are
		// filled here as well as in onPrepareDialog.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
