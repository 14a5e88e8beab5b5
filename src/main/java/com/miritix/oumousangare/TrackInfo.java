/*
 * Holds the artist, album and year read from a track, each as text, and null where absent.
 */
package com.miritix.oumousangare;

/**
 * The metadata read from a track; a field is null where the track has none.
 */
public class TrackInfo {

	public final String artist;
	public final String album;
	public final String year;

	public TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

}
