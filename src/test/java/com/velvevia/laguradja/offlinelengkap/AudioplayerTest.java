/*
 * Drives the launcher activity Audioplayer under Robolectric, against a Host that serves files and
 * records playlist broadcasts. With no saved file, a first run expands a playlist of Track 1 to
 * Track 3 and saves playlist.xml; launchWith writes that file beforehand, so the activity only
 * loads it. Tests then inspect the track grid, tap a track to start a FileDownloader through the
 * cache, and long-press to fetch and show a track's ID3v1 tag, or a toast when the fetch fails.
 * Each wait is on a broadcast or a condition, followed by idling the main looper so posted UI work
 * runs.
 */
package com.velvevia.laguradja.offlinelengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher activity: its first and later runs, its grid, a tap, and the track info of a long
 * press.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private static final String PLAYLIST = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        host.record(PLAYLIST + "PLAYLIST_LOADED", PLAYLIST + "PLAYLIST_EXPANDED", PLAYLIST + "PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Launches the activity and runs what it starts until its playlist is shown.
     */
    private Audioplayer launch(String shownAfter, int count) {
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // The broadcast can arrive before the list is shown, so the main looper then runs 100 ms
        // of posted work.
        host.awaitBroadcast(PLAYLIST + shownAfter, count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Launches the activity on a saved playlist of tracks at these URLs, titled "Song 1" and on.
     */
    private Audioplayer launchWith(String... urls) throws Exception {
        // Written with the playlist_id resource as its id; the launch then waits for
        // PLAYLIST_LOADED, meaning the activity loaded this file.
        Playlist playlist = new Playlist(host.app.getString(R.string.playlist_id), "Songs");
        for (int i = 0; i < urls.length; i++) {
            playlist.tracks.add(new AudioItem("Song " + (i + 1), urls[i], "", "audio/mpeg"));
        }
        new Playlist.PlaylistLoader(playlist).write(host.app, "playlist.xml");
        return launch("PLAYLIST_LOADED", 1);
    }

    private static View track(Audioplayer activity, int position) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> shownTitles(Audioplayer activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each item view is itself a TextView holding the track title.
            titles.add(((TextView) track(activity, i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theFirstRunBuildsAndSavesThePlaylistAndTheNextLoadsIt() {
        ActivityController<Audioplayer> first = Robolectric.buildActivity(Audioplayer.class).setup();
        host.awaitBroadcast(PLAYLIST + "PLAYLIST_SAVED", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Read after the save, so these titles come from the expanded playlist.
        assertEquals(List.of("Track 1", "Track 2", "Track 3"), shownTitles(first.get()));
        assertEquals(View.GONE, first.get().findViewById(R.id.progress).getVisibility());
        assertTrue(host.app.getFileStreamPath("playlist.xml").exists());
        assertTrue(AudioCacheService.findCache("offline_songs.cache") != null);
        first.destroy();

        // Clears the current playlist before the second launch. PLAYLIST_EXPANDED still counting 1
        // afterwards shows that the second run loaded the file rather than expanding again.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer second = launch("PLAYLIST_LOADED", 1);
        assertEquals(List.of("Track 1", "Track 2", "Track 3"), shownTitles(second));
        assertEquals(1, host.received(PLAYLIST + "PLAYLIST_EXPANDED").size());
    }

    /**
     * The span count the grid picks for a list two and a half screens wide.
     */
    private int spanCountOfAWideList(String orientation) {
        // The qualifier switches the configuration's orientation before the activity is built.
        RuntimeEnvironment.setQualifiers("+" + orientation);
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.track_list);
        ColumnGridLayoutManager grid = (ColumnGridLayoutManager) list.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        // Lays the list out two and a half screen widths wide; for a screen 1080 px wide that is
        // 1080 * 5 / 2 = 2700 px.
        list.layout(0, 0, ScreenUtils.getScreenWidth(activity) * 5 / 2, list.getHeight());
        // The span count is read after this call, which the landscape case expects to change it.
        grid.onAttachedToWindow(list);
        return grid.getSpanCount();
    }

    @Test
    public void theGridFitsItsColumnsToTheScreenInLandscapeOnly() {
        // In landscape the span becomes 5, that is 2 columns per screen width across 2.5 widths;
        // in portrait it stays at the initial 2.
        assertEquals(5, spanCountOfAWideList("land"));
        assertEquals(2, spanCountOfAWideList("port"));
    }

    @Test
    public void aTapDownloadsTheTrackThroughTheCache() {
        Audioplayer activity = launch("PLAYLIST_SAVED", 1);
        // Drains the services started during launch, so the next started service is the one the
        // tap starts.
        host.runStartedServices();
        track(activity, 1).performClick();
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // Position 1 is the second track, so its URL ends in track2.mp3.
        assertEquals("http://localhost:8080/track2.mp3", download.getStringExtra(Host.EXTRA + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.QUEUED,
                host.cacheService.getCacheItem("http://localhost:8080/track2.mp3").status);
    }

    /**
     * Audio bytes followed by an ID3v1 tag.
     */
    private static byte[] tagged(String artist, String album, String year) {
        // 1000 zero bytes of audio come first, then 128 tag bytes. The offsets match those
        // TrackMetadata reads, and the zero bytes left over end each field.
        byte[] file = new byte[1000 + 128];
        String[] fields = {"TAG", "Tag title", artist, album, year};
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < fields.length; i++) {
            byte[] field = fields[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(field, 0, file, 1000 + offsets[i], field.length);
        }
        return file;
    }

    private void showTrackInfo(Audioplayer activity, int position) {
        // Reset first, so that the wait below sees this long press finish and not an earlier one.
        activity.trackInfoShown = false;
        track(activity, position).performLongClick();
        // Dialog 3 and the progress view show while the tag is fetched. Once it is done, dialog 3
        // is gone, progress is hidden and dialog 2 shows.
        assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        host.await(() -> activity.trackInfoShown);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(shadowOf(activity).getDialogById(2).isShowing());
    }

    @Test
    public void aLongPressShowsTheTrackTag() throws Exception {
        // The album's trailing spaces test the trimming: it is expected back as "Album".
        String tagged = host.serve("/tagged.mp3", "audio/mpeg", tagged("Artist", "Album  ", "1999"));
        // 300 zero bytes have no TAG marker, so every tag field is shown empty.
        String plain = host.serve("/plain.mp3", "audio/mpeg", new byte[300]);
        Audioplayer activity = launchWith(tagged, plain);

        showTrackInfo(activity, 0);
        assertEquals(List.of("Song 1", "Artist", "Album", "1999", tagged), List.of(activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackPath));
        AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertEquals(host.app.getString(R.string.track_info, "Song 1", "Artist", "Album", "1999", "", tagged),
                shadowOf(info).getMessage().toString());

        showTrackInfo(activity, 1);
        assertEquals(List.of("Song 2", "", "", "", plain), List.of(activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackPath));
        assertTrue(shadowOf(info).getMessage().toString().contains(plain));

        // A cached track is read from its file, with the server gone.
        track(activity, 0).performClick();
        // The tap starts the download. Waiting for isInCache makes sure the file is complete
        // before the server is closed.
        host.await(() -> host.api.isInCache(tagged));
        host.close();
        showTrackInfo(activity, 0);
        assertEquals("Artist", activity.trackArtist);

        // Idling 11 seconds and finding no toast shows that no late fetch error follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedFetchEndsWithAnError() throws Exception {
        // A path never registered on the served host, and a port freed by closing its socket, give
        // two fetches that must fail.
        String missing = host.serve("/other.mp3", "audio/mpeg", new byte[1]).replace("other", "missing");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Audioplayer activity = launchWith(missing, "http://127.0.0.1:" + closedPort + "/song.mp3");
        String message = host.app.getString(R.string.unable_to_get_track_info);

        for (int position = 0; position < 2; position++) {
            track(activity, position).performLongClick();
            assertEquals(Integer.valueOf(3), shadowOf(activity).getLastShownDialogId());
            // Ten seconds lets each failing fetch finish, and each press adds exactly one toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertNull(shadowOf(activity).getDialogById(3));
            assertEquals(message, ShadowToast.getTextOfLatestToast());
            assertEquals(position + 1, ShadowToast.shownToastCount());
            assertFalse(activity.trackInfoShown);
        }
        // The error message may be set after the toasts, so the test waits for it.
        host.await(() -> activity.fetchErrorMessage != null);
    }
}
