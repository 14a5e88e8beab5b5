/*
 * Callback that delivers a track's metadata once it has been read.
 */
package com.miritix.oumousangare;

/**
 * Receives the metadata of a track on the main thread.
 */
public interface TrackInfoCallback {

	void onTrackInfo(TrackInfo info);

}
