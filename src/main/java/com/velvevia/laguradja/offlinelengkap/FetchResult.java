/*
 * Carries a fetch's bytes to FetchListener.onResult; the array is at most TrackMetadata.TAG_SIZE
 * long.
 */
package com.velvevia.laguradja.offlinelengkap;

/**
 * What a fetch brought: the last bytes of a track, where its ID3v1 tag would be.
 */
final class FetchResult {
    final byte[] data;

    FetchResult(byte[] data) {
        this.data = data;
    }
}
