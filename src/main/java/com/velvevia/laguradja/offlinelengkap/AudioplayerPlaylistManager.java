/*
 * Runs playlist requests one at a time on the IntentService worker thread. LOAD reads a playlist
 * file and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources and may save it, and SAVE writes the current playlist. Results go out
 * through the static currentPlaylist, always set before the matching broadcast, and through local
 * broadcasts. Every status change is also stored in SharedPreferences, so readStatus and the is*
 * helpers answer without a reference to the service. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags the worker checks after each step.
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
 * Loads, expands and saves playlist files in the background.
 * <p/>
 * Send one of the action intents ({@code action.LOAD}, {@code action.EXPAND},
 * {@code action.SAVE} or {@code action.CANCEL}) to this service. When a request has finished,
 * the service sends one of the {@code broadcast} intents as a local broadcast to report the
 * result.
 */
public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Action suffix that loads a playlist file. Appended to {@link #getActionPrefix()}.
     */
    private static final String intent_action_LOAD = "action.LOAD";

    /**
     * Action suffix that expands the current playlist. Appended to {@link #getActionPrefix()}.
     */
    private static final String intent_action_EXPAND = "action.EXPAND";

    /**
     * Action suffix that saves the current playlist. Appended to {@link #getActionPrefix()}.
     */
    private static final String intent_action_SAVE = "action.SAVE";

    /**
     * Action suffix that cancels the running request. Appended to {@link #getActionPrefix()}.
     */
    private static final String intent_action_CANCEL = "action.CANCEL";

    /**
     * Broadcast suffix sent after a playlist has been loaded. Appended to
     * {@link #getActionPrefix()}.
     */
    private static final String intent_broadcast_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast suffix sent when a playlist could not be loaded. Appended to
     * {@link #getActionPrefix()}.
     */
    private static final String intent_broadcast_PLAYLIST_NOT_LOADED =
            "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast suffix sent after a playlist has been expanded. Appended to
     * {@link #getActionPrefix()}.
     */
    private static final String intent_broadcast_PLAYLIST_EXPANDED =
            "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast suffix sent after a playlist has been saved. Appended to
     * {@link #getActionPrefix()}.
     */
    private static final String intent_broadcast_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast suffix sent when a request failed or was cancelled. Appended to
     * {@link #getActionPrefix()}.
     */
    private static final String intent_broadcast_ERROR = "broadcast.ERROR";

    /**
     * Extra holding the playlist XML filename.
     */
    private static final String extra_FILENAME =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.FILENAME";

    /**
     * Extra holding the maximum age in milliseconds that loaded data may have.
     */
    private static final String extra_MAX_AGE_MILLISECS =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra holding the array resource id of the file names used for expanding.
     */
    private static final String extra_FILES_RES_ID =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra holding the array resource id of the track titles used for expanding.
     */
    private static final String extra_TITLES_RES_ID =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra holding the array resource id of the track descriptions used for expanding.
     */
    private static final String extra_DESCRIPTIONS_RES_ID =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra holding the array resource id of the track types used for expanding.
     */
    private static final String extra_TRACK_TYPES_RES_ID =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra flag telling whether the expanded playlist is saved afterwards.
     */
    private static final String extra_SAVE_AFTER_EXPANDING =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra of broadcast intents holding the playlist id.
     */
    private static final String extra_PLAYLIST_ID =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra of broadcast intents holding a {@link PlaylistStatus} name.
     */
    private static final String extra_STATUS =
            "com.examplestudio.laguradja.offlinelengkap.PlaylistManager.extra.STATUS";

    /**
     * Holds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Sends local broadcasts once a playlist is loaded, expanded or saved, or a request failed.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile reference to the current state of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile reference to the loader last used for loading or saving, if any.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile reference to the currently-running expander, if any.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;


    /**
     * Default constructor.
     */
    public AudioplayerPlaylistManager() {
        // IntentService uses this name for its worker thread, which runs onHandleIntent one
        // request at a time.
        super("Audioplayer_1586652108_7988a98c88_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load an XML playlist file in the background,
     * without a maximum age.
     *
     * @param context The context of your application within which to create the intent.
     * @param fileName The filename of the playlist XML file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit intent: naming the component means only this service receives it, and the
        // action string selects the LOAD branch of onHandleIntent.
        Intent intent = new Intent(getActionPrefix() + intent_action_LOAD, null,
                context, AudioplayerPlaylistManager.class);

        // Include the parameters as extra parameters.
        intent.putExtra(AudioplayerPlaylistManager.extra_FILENAME, fileName);
        // 0 means no age limit. Passing it explicitly keeps the 24-hour default in onHandleIntent
        // (86400000 ms) from applying.
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Creates an intent that makes this service expand the current playlist with the tracks of
     * four string-array resources in the background, then save it.
     *
     * @param context The context of your application within which to create the intent.
     * @param filesResId The array resource id of the track file names (URLs).
     * @param titlesResId The array resource id of the track titles.
     * @param descriptionsResId The array resource id of the track descriptions.
     * @param trackTypesResId The array resource id of the track types.
     * @param fileName The filename of the playlist XML file to save to; empty for no saving.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, String fileName) {
        // Only resource ids travel in the intent; the string arrays are read later on the worker
        // thread, in expandPlaylist.
        Intent intent = new Intent(getActionPrefix() + intent_action_EXPAND, null,
                context, AudioplayerPlaylistManager.class);

        // Each id must name a string-array resource, since expandPlaylist reads all four with
        // getStringArray.
        intent.putExtra(extra_FILES_RES_ID, filesResId);
        intent.putExtra(extra_TITLES_RES_ID, titlesResId);
        intent.putExtra(extra_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(extra_TRACK_TYPES_RES_ID, trackTypesResId);
        // A non-empty name both enables saving and picks the file. An empty one turns saving off
        // in onHandleIntent even though the flag below is true, and a null one still leads to a
        // save attempt.
        intent.putExtra(extra_FILENAME, fileName);
        // Always true from this builder; an intent without the extra gets false in onHandleIntent.
        intent.putExtra(extra_SAVE_AFTER_EXPANDING, true);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; every result and error broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, while onHandleIntent works through queued requests on the
        // worker thread. Setting the flags here lets a running request see the cancel at once,
        // instead of only after it finishes.
        if (intent != null && ((getActionPrefix() + intent_action_CANCEL).equals(intent.getAction()))) {
            // Only ever set to true, so later LOAD and EXPAND requests in this instance see it;
            // stopSelf below ends the instance.
            cancelled = true;
            // The state field is written directly, the same way onDestroy does it; the worker
            // notices through loader.isCancelled() once read has returned.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            // The expander is stopped through its own cancel method rather than by writing a
            // field.
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels a pending or running loader or
            // expander.
            stopSelf();
        }
        // The cancel intent still goes to the superclass, so it is queued too and later reaches
        // onHandleIntent, whose CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so its state is not set to
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            // Only a loader still pending or running is marked; one that has finished keeps its
            // final state.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander gets the same treatment, but unlike the loader it is cancelled even while a
        // save is in progress.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        // IntentService's own onDestroy stops the worker thread's looper.
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one request at a time. onStartCommand and onDestroy, on the main
     * thread, also touch the loader's state and the expander, and onStartCommand sets cancelled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + intent_action_LOAD).equals(action)) {
                // Stored before any work, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(extra_FILENAME);
                // The 86400000 ms (24 h) default applies only when the extra is absent.
                // createLoadIntent always sends 0, meaning no limit.
                final long maxAge = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Both null and empty names stop here, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    // The status must be set before broadcastError, because the broadcast carries
                    // status.name().
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // An empty name is echoed back as an empty FILENAME extra; a null one leaves
                    // the extra out, because broadcastError adds it only when non-null.
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns a playlist only on its FRESH path and otherwise stores
                // STALE, NOT_FOUND or ERROR_LOADING. After a cancel it returns null and leaves
                // LOADING stored, which the check below replaces with CANCELLED_LOADING.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked after loading. A load that completed while a cancel
                // arrived is still reported as cancelled, and currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    // The expander tested above can only be one left by an earlier EXPAND in this
                    // instance, since loading creates none.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // The reply is a plain ERROR broadcast with status CANCELLED_LOADING and the
                    // filename. PLAYLIST_NOT_LOADED is not sent, so Audioplayer does not start its
                    // first-run expand.
                    broadcastError(filename, null);

                } else if (playlist != null) {

                    if (playlist != null) {
                        // FRESH, stored by loadPlaylist, stays the status; there is no separate
                        // loaded status.
                        final Intent loadedBroadcastIntent = new Intent();
                        loadedBroadcastIntent.setAction(getActionPrefix() +
                                AudioplayerPlaylistManager.intent_broadcast_PLAYLIST_LOADED);
                        loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        // Carries the filename and the playlist id, but no status extra.
                        loadedBroadcastIntent.putExtra(
                                AudioplayerPlaylistManager.extra_FILENAME, filename);
                        loadedBroadcastIntent.putExtra(
                                AudioplayerPlaylistManager.extra_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedBroadcastIntent);
                    }

                } else {
                    // Audioplayer treats this broadcast as a first run and builds a playlist from
                    // resources, whatever reason the STATUS extra gives.
                    final Intent notLoadedBroadcastIntent = new Intent();
                    notLoadedBroadcastIntent.setAction(getActionPrefix() +
                            AudioplayerPlaylistManager.intent_broadcast_PLAYLIST_NOT_LOADED);
                    notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells the reason set by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedBroadcastIntent.putExtra(
                            AudioplayerPlaylistManager.extra_STATUS, status.name());
                    notLoadedBroadcastIntent.putExtra(
                            AudioplayerPlaylistManager.extra_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedBroadcastIntent);
                }

            } else if ((getActionPrefix() + intent_action_EXPAND).equals(action)) {
                // Stored first; while it lasts, isLoading and isSaving both report true.
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a concurrent setCurrentPlaylist does not change
                // the playlist this request works on.
                final Playlist playlist = currentPlaylist;
                // Without a current playlist there is nothing to extend, so the request ends with
                // ERROR_EXPANDING and with neither a filename nor an id extra.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept for the error replies below, which identify the playlist by this id.
                final String playlistId = playlist.id;

                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(
                        AudioplayerPlaylistManager.extra_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        AudioplayerPlaylistManager.extra_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        AudioplayerPlaylistManager.extra_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        AudioplayerPlaylistManager.extra_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(extra_FILENAME);
                // An empty filename turns saving off. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpand = "".equals(filename) ? false :
                        intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                // If cancelled is already set, expandPlaylist broadcasts its own
                // CANCELLED_EXPANDING error and returns null. Unless an older expander reports
                // cancelled, the null result then leads to a second ERROR, with ERROR_EXPANDING,
                // in the last branch below.
                final Playlist expandedPlaylist = expandPlaylist(playlist, filesResId,
                        titlesResId, descriptionsResId, trackTypesResId);

                // Checked before the result, so a cancel that arrived during expansion wins even
                // when a playlist was built; that playlist is dropped and currentPlaylist keeps
                // its old value.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {

                    // EXPANDED is stored and AudioService is told before currentPlaylist changes
                    // and the broadcast goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction(getActionPrefix() +
                                AudioplayerPlaylistManager.intent_broadcast_PLAYLIST_EXPANDED);
                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced before the broadcast, so receivers read
                        // the expanded one.
                        currentPlaylist = expandedPlaylist;

                        // Only the id is attached; receivers read the playlist itself through
                        // getCurrentPlaylist.
                        expandedBroadcastIntent.putExtra(
                                AudioplayerPlaylistManager.extra_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedBroadcastIntent);
                    }

                    // Saving follows the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                    // first and then PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpand) {
                        // savePlaylist ends with SAVED or ERROR_SAVING stored, so a saved expand
                        // does not finish with EXPANDED as its status.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when expandPlaylist built nothing, for example after an early cancel
                    // or when getResources gave null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ((getActionPrefix() + intent_action_SAVE).equals(action)) {
                // Stored before the null checks in savePlaylist, which stores it again on its
                // normal path.
                setStatus(PlaylistStatus.SAVING);

                // The playlist that is current when the request runs is saved, not the one that
                // was current when it was sent.
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(extra_FILENAME);

                // currentPlaylist is null if nothing has been loaded. savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + intent_action_CANCEL).equals(action)) {
                // Nothing to do; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the {@link Playlist} instance from the specified playlistFilename.
     *
     * @param playlistFilename The xml filename to load.
     * @param maxAge The maximum age the loaded data may have; 0 or less means no limit.
     * @return The loaded Playlist object, if successful.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        // Each load gets a new loader, so only a cancel arriving from here on can mark this
        // object; a cancel that came earlier reaches onHandleIntent through the cancelled flag
        // instead.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.loader != null) {
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the age.
                long now = System.currentTimeMillis();
                // A cancel that marks the loader during read is noticed only after read returns.
                this.loader.read(this, playlistFilename);

                // Returns null; a file that does not parse ends in ERROR_LOADING, a cancel is
                // reported by onHandleIntent.
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long age = now - this.loader.timestamp;
                // A negative age (timestamp in the future) also counts as stale. For example,
                // maxAge 86400000 and a timestamp 25 h old give an age of 90000000, so the result
                // is STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // With the 0 from createLoadIntent, maxAge > 0 is false and the age is never
                    // examined, so even a timestamp in the future loads.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // Converted only after the age check, so a stale file never becomes a Playlist.
                playlist = this.loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent checks for a
                // cancel, so it can hold a playlist that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached after a successful load or after either catch; after a catch the result is null.
        return playlist;
    }

    /**
     * Expands the specified playlist with the tracks given by the array resources.
     *
     * @param currentPlaylist The playlist to expand.
     * @param expandedFilesRes An array resource id of the file names for the expanded playlist.
     * @param expandedTitlesRes An array resource id of the track titles for the expanded
     *                          playlist.
     * @param expandedDescriptionsRes An array resource id of the track descriptions for the
     *                                expanded playlist.
     * @param expandedTrackTypesRes An array resource id of the track types for the expanded
     *                              playlist.
     * @return The expanded Playlist object, if successful.
     */
    private Playlist expandPlaylist(Playlist currentPlaylist,
                                    int expandedFilesRes, int expandedTitlesRes,
                                    int expandedDescriptionsRes, int expandedTrackTypesRes) {
        Playlist expandedPlaylist = null;

        // Checked once, before any resources are read.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // currentPlaylist.id is read before the null check below, so callers must pass a
            // non-null playlist. onHandleIntent checks this first.
            broadcastError(null, currentPlaylist.id);
            return expandedPlaylist;
        } else if (currentPlaylist == null) {
            // No broadcast here; onHandleIntent sends the error for a null result.
            return expandedPlaylist;
        }

        Resources resources = getResources();
        if (resources == null) {
            return expandedPlaylist;
        }

        // The expander gets only the id and title. The other metadata is copied below so the
        // expanded playlist keeps it.
        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                currentPlaylist.title);
        if (this.expander != null) {
            // All four arrays are read in full on the worker thread before expansion starts.
            String[] expandedFiles = resources.getStringArray(expandedFilesRes);
            String[] expandedTitles = resources.getStringArray(expandedTitlesRes);
            String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsRes);
            String[] expandedTrackTypes = resources.getStringArray(expandedTrackTypesRes);

            this.expander.description = currentPlaylist.description;
            this.expander.genre = currentPlaylist.genre;
            this.expander.author = currentPlaylist.author;
            this.expander.artwork = currentPlaylist.artwork;

            // The current playlist is not changed here; build() on what expand returns gives the
            // new Playlist.
            expandedPlaylist = this.expander.expand(expandedFiles, expandedTitles,
                    expandedDescriptions, expandedTrackTypes)
                    .build();
        }

        return expandedPlaylist;
    }

    /**
     * Saves the specified playlist to the specified filename.
     *
     * @param playlist The playlist to save.
     * @param filename The filename of the playlist XML file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null name and an empty name all end in ERROR_SAVING; the FILENAME
        // extra is present only for a non-null name.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Stored again for saves that come from EXPAND, where the status was EXPANDED, so
        // onDestroy leaves the new loader alone.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any earlier loader. onDestroy spares this one from cancellation because the
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                // SAVED is stored only after write returns; a thrown IOException leads to
                // ERROR_SAVING instead.
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Sent only after SAVED is stored, so a receiver that then calls isSaving gets
                // false.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                // The filename extra is included here, because filename passed the null check
                // above.
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status for the current PlaylistManager and persists it in
     * {@link android.content.SharedPreferences}.
     *
     * @param status The {@link PlaylistStatus} value to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is what broadcastError reads; the stored copy serves readStatus and the is*
        // helpers.
        this.status = status;
        // Persisting lets readStatus answer from other components without a reference to this
        // service.
        saveStatus(STATUS_KEY, status);
    }

    /**
     * Sends a {@link #intent_broadcast_PLAYLIST_SAVED} broadcast.
     *
     * @param filename The playlist XML filename that has been saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        // Unlike the error broadcast, this one carries no status extra.
        Intent savedBroadcastIntent = new Intent();
        savedBroadcastIntent.setAction(getActionPrefix() +
                AudioplayerPlaylistManager.intent_broadcast_PLAYLIST_SAVED);
        savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedBroadcastIntent.putExtra(
                extra_FILENAME, filename);
        broadcastManager.sendBroadcast(savedBroadcastIntent);
    }

    /**
     * Sends a {@link #intent_broadcast_ERROR} broadcast.
     *
     * @param filename The playlist XML filename that has caused the error, if any.
     * @param playlistId The id of the playlist that has caused the error, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(getActionPrefix() +
                AudioplayerPlaylistManager.intent_broadcast_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always the latest status set, so callers set the status before broadcasting.
        errorBroadcastIntent.putExtra(
                AudioplayerPlaylistManager.extra_STATUS, status.name());

        // Extras are added only when present, so receivers must cope with a missing filename or
        // id.
        if (filename != null) {
            errorBroadcastIntent.putExtra(
                    AudioplayerPlaylistManager.extra_FILENAME, filename);
        }

        if (playlistId != null) {
            errorBroadcastIntent.putExtra(
                    AudioplayerPlaylistManager.extra_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    /**
     * Returns the prefix of the action parameters sent to PlaylistManager in
     * {@code intent.action} and of the broadcast messages sent by PlaylistManager.
     */
    public static String getActionPrefix() {
        // Every action and broadcast name is this prefix plus a suffix, for example the prefix
        // followed by "action.LOAD".
        return "com.examplestudio.laguradja.offlinelengkap.Audioplayer_1586652108_7988a98c88.PlaylistManager.";
    }

    /**
     * The key used in {@link android.content.SharedPreferences} to store the current playlist
     * status.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Reads the persisted status of PlaylistManager.
     *
     * @param contextWrapper The application or UI context.
     *
     * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Each call reads the preferences again; nothing is cached.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name must match the one in saveStatus.
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.examplestudio.laguradja.offlinelengkap.Audioplayer_1586652108_7988a98c88.PlaylistManager",
                Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a stored string that is not a PlaylistStatus
        // name. saveStatus only ever stores name().
        return sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)
                ? PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY,
                PlaylistStatus.UNKNOWN.name())) : status;
    }

    /**
     * Persists a PlaylistManager status under the given key.
     *
     * <p>Use {@link #readStatus(android.content.ContextWrapper)} to query the stored status.</p>
     *
     * @param key One of the status keys.
     * @param value The value of the key.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // Same file name as readStatus; change both together.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.examplestudio.laguradja.offlinelengkap.Audioplayer_1586652108_7988a98c88.PlaylistManager",
                Context.MODE_PRIVATE);
        // If either lookup returns null, the status lives only in the field, and readStatus keeps
        // giving the previous value.
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                // The enum's name is stored, and readStatus turns it back with valueOf, so
                // renaming a PlaylistStatus constant makes a previously stored name fail there.
                sharedPrefsEditor.putString(key, value.name());
                // commit writes synchronously. Every caller runs on the worker thread, so the main
                // thread is not blocked.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Returns the value last set by a LOAD, an EXPAND or setCurrentPlaylist; null until one of
     * them runs in this process.
     */
    static Playlist getCurrentPlaylist() {
        return AudioplayerPlaylistManager.currentPlaylist;
    }

    /**
     * Audioplayer calls this on first run, so the EXPAND request that follows has a playlist to
     * extend.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        AudioplayerPlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The persisted status survives the service and the process. A stale LOADING value can remain
     * after an interrupted request.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Matches EXPANDING alone, unlike the two helpers above.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
