/*
 * Declares the listener that is handed a track's parsed ID3v1 tag.
 */
package com.velvevia.laguradja.offlinelengkap;

/**
 * Receives the tag read from a track.
 */
interface TrackMetadataCallback {
    void onMetadata(TrackMetadata meta);
}
