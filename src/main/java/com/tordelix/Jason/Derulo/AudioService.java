package com.tordelix.Jason.Derulo;

/**
 * The app's audio service as the playlist manager feeds it: it keeps the playlist handed to it.
 * The player itself is not part of this code.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }
}
