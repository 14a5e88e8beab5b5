/*
 * Holds one playlist entry as four final strings set once in the constructor. The list adapter of
 * Audio538358 shows the title through toString.
 */
package com.miritix.oumousangare;

/**
 * One track of a playlist: its file or URL, title, description and track type (for example mp3,
 * or pls and m3u for a playlist file that names a live stream).
 */
public class AudioItem {

	public final String file;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** The text a track list shows. */
	@Override
	public String toString() {
		return title;
	}

}
