/*
 * Parses an ID3v1 tag at the end of a track's bytes into artist, album and year. Each fixed-width
 * field is decoded as ISO-8859-1 and stripped of its padding.
 */
package com.velvevia.laguradja.offlinelengkap;

import java.nio.charset.Charset;

/**
 * The artist, album and year of a track's ID3v1 tag.
 */
final class TrackMetadata {
    /**
     * An ID3v1 tag is the last 128 bytes of a file: "TAG", title 30, artist 30, album 30, year 4,
     * comment 30 and genre 1.
     */
    static final int TAG_SIZE = 128;

    final String artist;
    final String album;
    final String year;

    private TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The tag in the last 128 of the given bytes, or null when they hold none.
     */
    static TrackMetadata fromId3v1(byte[] data) {
        if (data == null || data.length < TAG_SIZE) {
            return null;
        }
        // For 1128 bytes the tag starts at 1000. The artist is then bytes 1033 to 1062, the album
        // 1063 to 1092 and the year 1093 to 1096; the title at offset 3 is skipped.
        int start = data.length - TAG_SIZE;
        if (!"TAG".equals(field(data, start, 3))) {
            return null;
        }
        return new TrackMetadata(field(data, start + 33, 30), field(data, start + 63, 30),
                field(data, start + 93, 4));
    }

    /**
     * An ISO-8859-1 field, cut at its first NUL and trimmed of padding.
     */
    private static String field(byte[] data, int offset, int length) {
        String value = new String(data, offset, length, Charset.forName("ISO-8859-1"));
        int nul = value.indexOf('\0');
        // "Album" followed by zero bytes gives "Album", and a field of all zero bytes gives an
        // empty string.
        return (nul >= 0 ? value.substring(0, nul) : value).trim();
    }
}
