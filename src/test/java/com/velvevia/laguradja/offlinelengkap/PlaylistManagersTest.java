/*
 * Runs the same scenarios against two IntentService playlist managers. They differ in their action
 * and extra prefixes and in which static holds the current playlist. Each test loops over
 * MANAGERS, sets or clears the current playlist through the Manager wrapper, starts the manager
 * with an intent built from its prefixes, and waits through Host for the matching local broadcast.
 * Host creates the manager on its first start, and the manager then works on its own worker
 * thread. Results are checked through the broadcast extras, the manager's static current playlist,
 * files read back with PlaylistLoader, and the static status queries.
 */
package com.velvevia.laguradja.offlinelengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Load, expand, save, cancel and the status queries, each run through both playlist managers with
 * intents built from the action prefix and extra names each one holds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    private static final Manager[] MANAGERS = {
            new Manager(PlaylistManager.class,
                    "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.",
                    "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra."),
            new Manager(AudioplayerPlaylistManager.class,
                    AudioplayerPlaylistManager.getActionPrefix(),
                    "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.")};
    private Host host;

    /**
     * One manager: its class, its action prefix and its extra prefix.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String actions;
        final String extras;
        /**
         * True for every class other than PlaylistManager. It selects the statics, the genre field
         * and the separate loading and saving queries.
         */
        final boolean full;

        Manager(Class<? extends IntentService> type, String actions, String extras) {
            this.type = type;
            this.actions = actions;
            this.extras = extras;
            this.full = type != PlaylistManager.class;
        }

        Playlist current() {
            return full ? AudioplayerPlaylistManager.getCurrentPlaylist()
                    : PlaylistManager.getCurrentPlaylist();
        }

        void setCurrent(Playlist playlist) {
            if (full) {
                AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
            } else {
                PlaylistManager.setCurrentPlaylist(playlist);
            }
        }
    }

    @Before
    public void setUp() {
        host = new Host();
        for (Manager m : MANAGERS) {
            // Both managers' broadcasts are registered before any start, because each Host begins
            // with a new LocalBroadcastManager.
            host.record(m.actions + "broadcast.PLAYLIST_LOADED", m.actions + "broadcast.PLAYLIST_NOT_LOADED",
                    m.actions + "broadcast.PLAYLIST_EXPANDED", m.actions + "broadcast.PLAYLIST_SAVED",
                    m.actions + "broadcast.ERROR");
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Sends the request and gives the count-th broadcast of the given name that follows.
     */
    private Intent request(Manager m, Intent intent, String broadcast, int count) {
        // startService only queues the intent; the loop in awaitBroadcast delivers it. count is
        // cumulative per broadcast name within a test, so count 2 picks the second broadcast, at
        // index 1.
        host.app.startService(intent);
        host.awaitBroadcast(m.actions + "broadcast." + broadcast, count);
        return host.received(m.actions + "broadcast." + broadcast).get(count - 1);
    }

    private Intent action(Manager m, String action, String filename) {
        // An explicit component lets Host resolve the manager's class from the intent.
        return new Intent(m.actions + "action." + action, null, host.app, m.type)
                .putExtra(m.extras + "FILENAME", filename);
    }

    private Intent expand(Manager m, String filename) {
        // SAVE_AFTER_EXPANDING is true only when a file name is given, so expanding without a file
        // name does not save.
        return action(m, "EXPAND", filename)
                .putExtra(m.extras + "FILES_RES_ID", R.array.track_files)
                .putExtra(m.extras + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(m.extras + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(m.extras + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(m.extras + "SAVE_AFTER_EXPANDING", filename != null);
    }

    private static Playlist stub() {
        // Metadata without tracks. Expanding must keep the metadata and add one track per resource
        // entry.
        Playlist stub = new Playlist("stub", "Stub");
        stub.description = "description";
        stub.author = "author";
        stub.artwork = "artwork.png";
        stub.genre = "genre";
        stub.version = "2";
        return stub;
    }

    private static void assertTracks(Playlist expected, Playlist actual) {
        // Compares the id, the title and each track's fields in order. The other playlist metadata
        // is not compared.
        assertEquals(expected.id, actual.id);
        assertEquals(expected.title, actual.title);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem e = expected.tracks.get(i);
            AudioItem a = actual.tracks.get(i);
            assertArrayEquals(new String[]{e.title, e.path, e.description, e.type},
                    new String[]{a.title, a.path, a.description, a.type});
        }
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.track_descriptions);
        for (Manager m : MANAGERS) {
            m.setCurrent(null);
            // With no current playlist, expanding ends in an ERROR broadcast with status
            // ERROR_EXPANDING.
            Intent error = request(m, expand(m, null), "ERROR", 1);
            assertEquals("ERROR_EXPANDING", error.getStringExtra(m.extras + "STATUS"));

            m.setCurrent(stub());
            Intent expanded = request(m, expand(m, "expanded.xml"), "PLAYLIST_EXPANDED", 1);
            assertEquals("stub", expanded.getStringExtra(m.extras + "PLAYLIST_ID"));
            Playlist playlist = m.current();
            assertEquals(files.length, playlist.tracks.size());
            for (int i = 0; i < files.length; i++) {
                AudioItem track = playlist.tracks.get(i);
                assertArrayEquals(new String[]{titles[i], files[i], descriptions[i], "audio/mpeg"},
                        new String[]{track.title, track.path, track.description, track.type});
            }
            assertArrayEquals(new String[]{"Stub", "description", "author", "artwork.png"},
                    new String[]{playlist.title, playlist.description, playlist.author, playlist.artwork});
            // Each manager is checked on the field it keeps: genre for the full manager, version
            // for the other.
            assertEquals(m.full ? "genre" : "2", m.full ? playlist.genre : playlist.version);
            // Playback is handed the expanded playlist, not the stub.
            Field kept = AudioService.class.getDeclaredField("playlist");
            kept.setAccessible(true);
            // Reads AudioService's static playlist field and expects the very object that the
            // manager now holds as current.
            assertSame(playlist, kept.get(null));

            host.awaitBroadcast(m.actions + "broadcast.PLAYLIST_SAVED", 1);
            assertEquals("expanded.xml", host.received(m.actions + "broadcast.PLAYLIST_SAVED").get(0)
                    .getStringExtra(m.extras + "FILENAME"));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.read(host.app, "expanded.xml");
            assertTracks(playlist, loader.toPlaylist(host.app));
            // Deleted so that the next manager writes the file afresh and its read cannot see this
            // one's output.
            host.app.deleteFile("expanded.xml");
        }
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("saved", "Saved")
                .expand(new String[]{"http://localhost/1.mp3", "http://localhost/2.mp3"},
                        new String[]{"One", "Two"}, new String[]{"first", "second"},
                        new String[]{"audio/mpeg", "audio/ogg"})
                .build();
        new Playlist.PlaylistLoader(playlist).write(host.app, "saved.xml");
        // Makes saved.xml older than 1 ms before the STALE request, which allows a maximum age of
        // 1 ms.
        Thread.sleep(5);
        for (Manager m : MANAGERS) {
            Intent loaded = request(m, m.full
                    ? AudioplayerPlaylistManager.createLoadIntent(host.app, "saved.xml")
                    : PlaylistManager.createLoadIntent(host.app, "saved.xml"), "PLAYLIST_LOADED", 1);
            assertEquals("saved", loaded.getStringExtra(m.extras + "PLAYLIST_ID"));
            assertTracks(playlist, m.current());

            // A missing file is answered with PLAYLIST_NOT_LOADED and status NOT_FOUND. The stale
            // answer that follows is therefore the second broadcast of that name.
            Intent missing = request(m, action(m, "LOAD", "missing.xml"), "PLAYLIST_NOT_LOADED", 1);
            assertEquals("NOT_FOUND", missing.getStringExtra(m.extras + "STATUS"));
            Intent stale = request(m, action(m, "LOAD", "saved.xml").putExtra(m.extras + "MAX_AGE_MILLISECS", 1L),
                    "PLAYLIST_NOT_LOADED", 2);
            assertEquals("STALE", stale.getStringExtra(m.extras + "STATUS"));
            Intent error = request(m, action(m, "LOAD", ""), "ERROR", 1);
            assertEquals("ERROR_LOADING", error.getStringExtra(m.extras + "STATUS"));
        }
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        Playlist playlist = new Playlist.PlaylistExpander("current", "Current")
                .expand(new String[]{"http://localhost/1.mp3"}, new String[]{"One"}, null, null).build();
        for (Manager m : MANAGERS) {
            m.setCurrent(playlist);
            request(m, action(m, "SAVE", "current.xml"), "PLAYLIST_SAVED", 1);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.read(host.app, "current.xml");
            assertTracks(playlist, loader.toPlaylist(host.app));
            host.app.deleteFile("current.xml");

            // Saving with no file name ends in an ERROR broadcast with status ERROR_SAVING.
            Intent error = request(m, action(m, "SAVE", null), "ERROR", 1);
            assertEquals("ERROR_SAVING", error.getStringExtra(m.extras + "STATUS"));
        }
    }

    @Test
    public void aCancelStopsTheFollowingExpand() {
        for (Manager m : MANAGERS) {
            m.setCurrent(stub());
            // The cancel is queued before the expand and delivered first. The expand that follows
            // then ends in CANCELLED_EXPANDING, leaves the stub without tracks, sends no
            // PLAYLIST_EXPANDED and writes no file.
            host.app.startService(action(m, "CANCEL", null));
            Intent error = request(m, expand(m, "cancelled.xml"), "ERROR", 1);
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(m.extras + "STATUS"));
            assertEquals("stub", error.getStringExtra(m.extras + "PLAYLIST_ID"));
            assertTrue(m.current().tracks.isEmpty());
            assertTrue(host.received(m.actions + "broadcast.PLAYLIST_EXPANDED").isEmpty());
            assertFalse(host.app.getFileStreamPath("cancelled.xml").exists());
        }
    }

    @Test
    public void statusQueriesAnswerFromTheLastRequest() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("broken.xml", 0)) {
            // A truncated document that cannot be parsed.
            out.write("<playlist id=".getBytes());
        }
        for (Manager m : MANAGERS) {
            // Before any request, the status is UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, status(m));
            // A file that does not parse ends the request in ERROR_LOADING.
            Intent broken = request(m, action(m, "LOAD", "broken.xml"), "PLAYLIST_NOT_LOADED", 1);
            assertEquals("ERROR_LOADING", broken.getStringExtra(m.extras + "STATUS"));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
            // ERROR_LOADING counts as none of loading, saving or expanding.
            assertEquals(List.of(false, false, false), queries(m));
            // LOADING, as a load that was cut off leaves it in the status file (which bears the
            // action prefix's name), counts as loading only.
            host.app.getSharedPreferences(m.actions.substring(0, m.actions.length() - 1), 0).edit()
                    .putString("STATUS", "LOADING").commit();
            assertEquals(PlaylistStatus.LOADING, status(m));
            // For PlaylistManager the first two positions are its combined queries, so LOADING
            // gives true, false, false for both managers.
            assertEquals(List.of(true, false, false), queries(m));

            m.setCurrent(stub());
            request(m, action(m, "SAVE", "stub.xml"), "PLAYLIST_SAVED", 1);
            assertEquals(PlaylistStatus.SAVED, status(m));
            assertEquals(List.of(false, false, false), queries(m));
        }
    }

    private PlaylistStatus status(Manager m) {
        return m.full ? AudioplayerPlaylistManager.readStatus(host.app)
                : PlaylistManager.readStatus(host.app);
    }

    /**
     * Whether the manager counts as loading, saving and expanding.
     */
    private List<Boolean> queries(Manager m) {
        // Lists the answers in a fixed order: loading, saving, expanding. PlaylistManager's
        // combined queries take the first two positions.
        return m.full
                ? List.of(AudioplayerPlaylistManager.isLoading(host.app),
                        AudioplayerPlaylistManager.isSaving(host.app),
                        AudioplayerPlaylistManager.isExpanding(host.app))
                : List.of(PlaylistManager.isLoadingOrExpanding(host.app),
                        PlaylistManager.isSavingOrExpanding(host.app),
                        PlaylistManager.isExpanding(host.app));
    }
}
