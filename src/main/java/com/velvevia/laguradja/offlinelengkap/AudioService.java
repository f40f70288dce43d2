/*
 * Static holder for the playlist last reported by the playlist manager after a load or expand;
 * volatile, so other threads see the newest one.
 */
package com.velvevia.laguradja.offlinelengkap;

/**
 * Keeps the playlist that playback would use, as the playlist managers hand it on. No player is
 * part of this app's code.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
