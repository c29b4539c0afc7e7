package com.minonix.gunringtoneapp;

/**
 * The audio player's side of the playlist manager: it holds the playlist it was last told of.
 */
public final class AudioService {

	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist playlist) {
		
		AudioService.playlist = playlist;
	}
	
	static void onPlaylistExpanded(final Playlist playlist) {
		
		AudioService.playlist = playlist;
	}
}
