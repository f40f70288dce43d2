/*
 * Holds a playlist's metadata and its ordered tracks, and offers two ways to produce one.
 * PlaylistLoader writes a playlist to a private XML file and parses it back. The file has one
 * playlist element carrying the metadata and a write timestamp, and one track element per track.
 * PlaylistExpander instead assembles a playlist from parallel arrays of paths, titles,
 * descriptions and types. Both report progress through a volatile value of the loader's State
 * enum, which another thread may set to CANCELLED.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. {@link PlaylistLoader} reads and writes it as XML in
 * the app's files folder; {@link PlaylistExpander} builds it from arrays of track data.
 */
public class Playlist {
    String id;
    String title;
    /**
     * These start empty, so a playlist made with the two-argument constructor holds no null here
     * until one is assigned.
     */
    String description = "";
    String author = "";
    String artwork = "";
    String genre = "";
    String version = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file, or writes a playlist to one. Its state moves from PENDING through
     * RUNNING to DONE, FAILED or CANCELLED; a cancel may come from another thread.
     */
    static class PlaylistLoader {
        enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * The order of these names fixes each value's index in the arrays read and written below:
         * index 0 is the id, 1 the title, and so on.
         */
        private static final String[] PLAYLIST_ATTRIBUTES =
                {"id", "title", "description", "author", "artwork", "genre", "version"};
        private static final String[] TRACK_ATTRIBUTES = {"title", "path", "description", "type"};

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loop in read. A
         * cancel is exactly that write, since this class has no cancel method.
         */
        volatile State state = State.PENDING;
        /**
         * When the file read was written, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Holds the playlist to write, or the one parsed by the last read that ran to its end
         * uncancelled.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Returns the constructor's playlist before any read. After a read that ran to its end
         * uncancelled, it returns that read's result, which is null when no playlist element was
         * found.
         */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Reads the file; throws FileNotFoundException when it is missing and ends FAILED when it
         * does not parse.
         */
        void read(Context context, String filename) throws IOException {
            // Opened before the try, so a missing file throws FileNotFoundException with the state
            // still PENDING.
            InputStream in = context.openFileInput(filename);
            try {
                state = State.RUNNING;
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                Playlist read = null;
                // Checks for a cancel before each event. A cancelled read stops mid-file and
                // leaves the stored playlist as it was.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Each playlist element starts a fresh Playlist, so tracks parsed before a
                    // second playlist element are dropped.
                    if ("playlist".equals(parser.getName())) {
                        String[] values = attributes(parser, PLAYLIST_ATTRIBUTES);
                        read = new Playlist(values[0], values[1]);
                        read.description = values[2];
                        read.author = values[3];
                        read.artwork = values[4];
                        read.genre = values[5];
                        read.version = values[6];
                        // A missing or non-numeric timestamp makes parseLong throw
                        // NumberFormatException, which the catch turns into FAILED.
                        timestamp = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                    } else if ("track".equals(parser.getName()) && read != null) {
                        String[] values = attributes(parser, TRACK_ATTRIBUTES);
                        read.tracks.add(new AudioItem(values[0], values[1], values[2], values[3]));
                    }
                }
                if (!isCancelled()) {
                    playlist = read;
                    // A file with no playlist element parses cleanly but ends FAILED, with the
                    // stored playlist set to null.
                    state = read != null ? State.DONE : State.FAILED;
                }
            } catch (XmlPullParserException | NumberFormatException e) {
                state = State.FAILED;
            } finally {
                in.close();
            }
        }

        /**
         * Missing attributes become empty strings, so a null field that write skipped reads back
         * as "".
         */
        private static String[] attributes(XmlPullParser parser, String[] names) {
            String[] values = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                String value = parser.getAttributeValue(null, names[i]);
                values[i] = value != null ? value : "";
            }
            return values;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void write(Context context, String filename) throws IOException {
            // The state goes RUNNING before the file is opened. On success it ends DONE; on an
            // IOException or RuntimeException it ends FAILED and the exception is rethrown.
            state = State.RUNNING;
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                // These values follow the PLAYLIST_ATTRIBUTES order, so read maps them back by the
                // same index.
                String[] values = {playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.artwork, playlist.genre, playlist.version};
                attributes(serializer, PLAYLIST_ATTRIBUTES, values);
                // Taken before the tracks are written, so the timestamp stays set even if writing
                // fails later.
                timestamp = System.currentTimeMillis();
                serializer.attribute(null, "timestamp", Long.toString(timestamp));
                for (AudioItem track : playlist.tracks) {
                    serializer.startTag(null, "track");
                    attributes(serializer, TRACK_ATTRIBUTES,
                            new String[]{track.title, track.path, track.description, track.type});
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
                state = State.DONE;
            } catch (IOException | RuntimeException e) {
                state = State.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        /**
         * Null values are skipped, which leaves the attribute absent rather than writing an empty
         * string.
         */
        private static void attributes(XmlSerializer serializer, String[] names, String[] values)
                throws IOException {
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null) {
                    serializer.attribute(null, names[i], values[i]);
                }
            }
        }
    }

    /**
     * Builds a playlist from its metadata and arrays of track data. A cancel, possibly from
     * another thread, stops it between tracks.
     */
    static class PlaylistExpander {
        final String id;
        final String title;
        String description = "";
        String artwork = "";
        String author = "";
        String genre = "";
        String version = "";
        /**
         * Accumulates across expand calls. build copies it into the new playlist, so later expands
         * do not change a playlist already built.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Uses the loader's State enum, but only PENDING, RUNNING, CANCELLED and DONE are ever set
         * here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        /**
         * Adds a track per file, in order; a title, description or type that an array lacks is
         * left empty.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            // Only a pending expander moves to RUNNING, so a cancelled one stays cancelled and its
            // loop adds nothing.
            if (isPending()) {
                state = PlaylistLoader.State.RUNNING;
            }
            // Example: three files, two titles and null descriptions give tracks titled titles[0],
            // titles[1] and "", each with an empty description.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(item(titles, i), files[i], item(descriptions, i),
                        item(trackTypes, i)));
            }
            return this;
        }

        private static String item(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        Playlist build() {
            // A cancelled expander still builds, returning the tracks added before the cancel, but
            // its state stays CANCELLED.
            if (isRunning()) {
                state = PlaylistLoader.State.DONE;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.version = version;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
