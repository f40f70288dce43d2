/*
 * Loads, expands and saves one shared playlist, handling one request at a time on the
 * IntentService worker queue. Each request first records a status in private SharedPreferences so
 * other components can poll it through the static queries. It then reports the outcome over
 * LocalBroadcastManager as a loaded, not-loaded, expanded, saved or error broadcast carrying that
 * status, the file name or the playlist id. The result sits in a static field that load and expand
 * replace and that expand and save read, so an expand needs a playlist loaded or set first. Cancel
 * requests skip the queue through onStartCommand.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService responsible for loading and building the 'current playlist'.
 */

public class PlaylistManager extends IntentService {
    /**
     * Request actions; all but CANCEL are handled in arrival order on the worker thread.
     */
    private static final String ACTION_LOAD = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, sent only through the local broadcaster, so they reach receivers in this
     * process alone.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager.broadcast.ERROR";

    /**
     * Extras shared by requests and broadcasts; FILENAME and PLAYLIST_ID appear in both, STATUS
     * only in broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvevia.laguradja.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds only the STATUS key, written on every setStatus and read by readStatus.
     */
    private static final String PREFERENCES_FILE = "com.velvevia.laguradja.offlinelengkap.Audioplayer_1586652106_997bca3cf8.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker thread replaces and runs them; loader is also reused to write during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * In-memory copy of the last status; broadcasts read this field, while other components read
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which an IntentService stops once its
     * queue is empty; expand uses it as the stub and save writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel request and never cleared in this class, so it stays true for the life of
     * this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        super("Audioplayer_1586652106_997bca3cf8_PlaylistManager");
    }

    static Intent createLoadIntent(
            Context context,
            String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file
        // loads; without this extra onHandleIntent falls back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // ignore age
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Only the
     * stale, not found, failed and IO error cases set a status here; a cancel leaves the status
     * as it was.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long start = System.currentTimeMillis();

                loader.read(this, filename);

                // After read returns, the cancelled and failed states are checked before the
                // loader's data is used; a cancelled read that did not fail falls through with no
                // status change.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // dt is how long before the read started the file was stamped. With the
                    // one-day limit of 86,400,000 ms, a stamp 90,000,000 ms old gives a dt over
                    // the limit and is STALE; a stamp later than start gives a negative dt and is
                    // STALE too.
                    long dt = start - loader.timestamp;

                    if (maxAgeMillis > 0 && (dt < 0 || dt > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                         // Only a fresh load builds a playlist and notifies AudioService;
                         // onHandleIntent stores and broadcasts it.
                         playlist = loader.toPlaylist(this);
                         setStatus(PlaylistStatus.FRESH);
                         AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key is absent; a stored string that names no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_FILE,
                Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_FILE;
    }

    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(
            Playlist playlist,
            String filename)
    {
        // Stays false on a null playlist, a null or empty file name, or a write that throws, and
        // each of these ends in ERROR_SAVING and an error broadcast naming the file.
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is reused to write; while the status is SAVING, onDestroy leaves it
            // uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);
                    // SAVED is set before the broadcast so a receiver that polls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    success = true;

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Memory first, then storage through a synchronous commit, so a poll by another component
        // right afterwards sees the new value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    // ============================================================================================
    // broadcast helpers
    // ============================================================================================

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(
            String filename,
            String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field as it stands, so setStatus must be called first for the
        // broadcast to name the right failure.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Null values are left out, so receivers must treat the file name and playlist id as
        // optional.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ============================================================================================
    // queries
    // ============================================================================================

    static boolean isExpanding(ContextWrapper context) {
        // These queries read the persisted status, so they work from any context without a running
        // service; a status written by an earlier instance stays until the next setStatus.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    // ============================================================================================
    // overrides
    // ============================================================================================

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so only a load in progress is
        // cancelled, by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            // also cancel current load
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        // An expand in progress is cancelled whatever the status.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true for
                // the whole request, including the empty-name case.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is tested before the null result because a cancelled load also
                // returns null; testing null first would report NOT_LOADED with the status still
                // LOADING. A builder still marked cancelled from an earlier expand also counts
                // here.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver can call getCurrentPlaylist as soon
                        // as the broadcast arrives.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand turns the shared stub into a full playlist from four string-array
                // resources, keeping the stub's id, title, description, artwork, author and
                // version.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so a setCurrentPlaylist call during the expand does not
                // change which stub is used.
                Playlist stub = currentPlaylist;

                if (stub != null) {
                    int resId_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resId_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resId_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resId_trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a file name that is not empty; a
                    // missing name passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean dosave = (!"".equals(filename) &&
                                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel received before this request ran skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stub.id);
                    }
                    else if (stub != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // create and expand
                            builder = new Playlist.PlaylistExpander(
                                stub.id,
                                stub.title);

                            if (builder != null) {
                                String[] files = resources.getStringArray(resId_files);
                                String[] titles = resources.getStringArray(resId_titles);
                                String[] descriptions = resources.getStringArray(resId_descriptions);
                                String[] trackTypes = resources.getStringArray(resId_trackTypes);
                                builder.description = stub.description;
                                builder.artwork = stub.artwork;
                                builder.author = stub.author;
                                builder.version = stub.version;
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel that arrives from onStartCommand
                    // during the build is reported as CANCELLED_EXPANDING even if a playlist came
                    // back.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stub.id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the broadcast, so the
                        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (dosave) {
                           savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // With no playlist and no cancelled builder, the expand is reported as
                        // failed with the stub's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, stub.id);
                    }
                }
                else {
                    // There is no shared playlist to expand, so the error carries neither a file
                    // name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared when this request is handled, which may come
                // from an earlier load, expand or setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Runs on the main thread as each intent arrives, before it joins the worker queue, so a
        // cancel takes effect while a queued or running request is still being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker reads this flag after a load and before an expand starts.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf without a start id stops the service even with requests still queued,
                // and onDestroy then cancels any running work again.
                stopSelf();
            }
        }

        // The cancel intent still joins the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
