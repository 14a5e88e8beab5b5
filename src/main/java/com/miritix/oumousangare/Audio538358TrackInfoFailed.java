/*
 * Runs on the main thread when reading metadata throws, so the progress dialog doesn't stay up.
 */
package com.miritix.oumousangare;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info couldn't be fetched.
 */
final class Audio538358TrackInfoFailed implements Runnable {

	private final Audio538358 audio;

	Audio538358TrackInfoFailed(Audio538358 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removing rather than dismissing means dialog 3 is built again on the next tap.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
