/*
 * Pairs the audio URL to play with whether it was taken from a playlist file as a live stream.
 */
package com.miritix.oumousangare;

/**
 * A track ready to be read: the URL of its audio, and whether that is a live stream named by a
 * playlist file.
 */
public class LoadedTrack {

	public final String url;
	public final boolean liveStream;

	public LoadedTrack(String url, boolean liveStream) {
		this.url = url;
		this.liveStream = liveStream;
	}

}
