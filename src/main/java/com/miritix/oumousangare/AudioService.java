/*
 * Keeps in one volatile static field the playlist most recently loaded or expanded, as reported by
 * the playlist managers. Both methods overwrite it, so the later call wins.
 */
package com.miritix.oumousangare;

/**
 * Told by the playlist managers of each playlist they load or expand. It keeps the last one; no
 * playback is done here.
 */
final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}

}
