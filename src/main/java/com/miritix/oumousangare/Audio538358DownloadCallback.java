/*
 * Bridges TrackDownloader to Audio538358 for the tapped item. A loaded track goes to
 * showTrackInfo, and some file errors leave their content on the activity.
 */
package com.miritix.oumousangare;

/**
 * Passes download results for one item back to the activity. A loaded track opens its track info.
 */
final class Audio538358DownloadCallback implements TrackDownloader.DownloadCallback {

	private final AudioItem item;
	private final Audio538358 audio;

	Audio538358DownloadCallback(Audio538358 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadedTrack loadedTrack) {
		// Passes the item captured at tap time, since the dialog takes its title and description
		// from the item.
		this.audio.showTrackInfo(this.item, loadedTrack);
	}

	@Override
	public final void onFileError(String content, int result) {
		// Only RESULT_NO_ENTRY and RESULT_HTML keep the failing content in lastBadHtml; other
		// codes are ignored.
		switch (result) {
			case TrackDownloader.RESULT_NO_ENTRY:
			case TrackDownloader.RESULT_HTML:
				this.audio.lastBadHtml = content;
				break;
		}
	}

}
