/*
 * Value object for one track; its four fields are set once by the package-private constructor and
 * never change.
 */
package com.velvevia.laguradja.offlinelengkap;

/**
 * A track of a playlist. Its path is the URL it is fetched from, and the key of its cache entry.
 */
public class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
