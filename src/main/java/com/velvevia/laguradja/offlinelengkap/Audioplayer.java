/*
 * Connects the playlist manager, the cache service and the track grid. onCreate registers for
 * playlist and cache broadcasts, asks the manager to load the saved playlist, and both starts and
 * binds the cache service. A PLAYLIST_NOT_LOADED answer triggers a first-run expand from bundled
 * arrays. A loaded or expanded playlist refills the grid and, once the cache binding also exists,
 * switches the cache to the playlist's own file. A long press starts a tag fetch with a timeout,
 * at most one at a time, and its result fills the track info dialog.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the tracks of the playlist in a grid. A tap downloads a track into
 * the cache; a long press shows its track info.
 */
public class Audioplayer extends Activity {
    private static final String PLAYLIST_FILENAME = "playlist.xml";
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;
    private static final int INITIAL_SPAN_COUNT = 2;

    /**
     * Built from the manager's prefix, so they match the names its broadcasts carry.
     */
    private static final String PLAYLIST_LOADED =
            AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED =
            AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String CACHE_START = "com.velvevia.laguradja.offlinelengkap.AudioCache.action.START";
    private static final String CACHE_ERROR = "com.velvevia.laguradja.offlinelengkap.AudioCache.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.velvevia.laguradja.offlinelengkap.extra.ERROR_MESSAGE";

    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    boolean trackInfoShown;
    volatile String fetchErrorMessage;

    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private ProgressBar progressBar;
    private AlertDialog trackInfoDialog;
    private String trackInfo = "";
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private AudioCacheApi cache;
    /**
     * At most one timeout and one fetch are live at a time; clearPendingRequests cancels both
     * before a new fetch and in onDestroy.
     */
    private Runnable pendingTimeout;
    private FetchService pendingFetch;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so views can be changed here
            // directly.
            String action = intent.getAction();
            if (CACHE_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // An error without a message shows nothing.
                if (message != null) {
                    Toast.makeText(Audioplayer.this, message, Toast.LENGTH_LONG).show();
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // First run: build the playlist from the bundled arrays and save it.
                AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(
                        getString(R.string.playlist_id), getString(R.string.playlist_title)));
                // setCurrentPlaylist must run first: the expand request extends currentPlaylist
                // and fails with ERROR_EXPANDING if it is null. Because PLAYLIST_FILENAME goes
                // along, the result is saved to the file the load looked for, and its
                // PLAYLIST_EXPANDED broadcast lands in the branch below.
                startService(AudioplayerPlaylistManager.createExpandIntent(
                        Audioplayer.this, R.array.track_files, R.array.track_titles,
                        R.array.track_descriptions, R.array.track_types, PLAYLIST_FILENAME));
            } else {
                // Reached for PLAYLIST_LOADED and PLAYLIST_EXPANDED alike. The playlist comes from
                // the manager's static field, which it sets before broadcasting, not from the
                // intent. A null playlist leaves the grid empty.
                playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                tracks.clear();
                if (playlist != null) {
                    tracks.addAll(playlist.tracks);
                }
                adapter.notifyDataSetChanged();
                stopProgress();
                // The playlist may arrive before or after the cache binding; switchCache acts once
                // both exist, which is why it is called from both places.
                switchCache();
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder hands out the service as AudioCacheApi; the cast is unchecked because of
            // the generic type.
            cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            switchCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, taps do nothing and fetches get a null cache.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        progressBar = findViewById(R.id.progress);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, INITIAL_SPAN_COUNT));
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
        filter.addAction(PLAYLIST_NOT_LOADED);
        filter.addAction(PLAYLIST_EXPANDED);
        filter.addAction(CACHE_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);

        // Loads with no age limit. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
        // or as the manager's ERROR broadcast, which this filter does not include.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        Intent cacheIntent = new Intent(CACHE_START, null, this, AudioCacheService.class);
        // Started as well as bound, so the cache service keeps running after the unbind in
        // onDestroy.
        startService(cacheIntent);
        bindService(cacheIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first, so no playlist broadcast reaches the activity while it is
        // torn down.
        broadcastManager.unregisterReceiver(receiver);
        unbindService(connection);
        // Cancels any fetch and timeout, so neither calls back into the activity after it is gone.
        clearPendingRequests();
        super.onDestroy();
    }

    /**
     * Once both the playlist and the cache are there, the cache file follows the playlist.
     */
    private void switchCache() {
        if (cache != null && playlist != null) {
            // Example: playlist id 'main' selects 'main.cache'. This runs on every playlist
            // broadcast and every reconnect, so the same file can be switched to more than once.
            cache.switchTo(playlist.id + ".cache");
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only for the first showing of each id and reuses that dialog
        // afterwards, which is why updateTrackInfo changes the kept dialog's message.
        if (id == DIALOG_PROGRESS) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.fetching_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Starts fetching a track's tag. A request that brings no result in time ends with an error.
     */
    private void requestTrackInfo(AudioItem item) {
        // A second long press therefore cancels the first fetch and its timeout before starting
        // its own.
        clearPendingRequests();
        fetchErrorMessage = null;
        showDialog(DIALOG_PROGRESS);
        progressBar.setVisibility(View.VISIBLE);
        pendingTimeout = new MetadataErrorRunnable(this);
        // After 10000 ms, MetadataErrorRunnable runs on the main thread unless
        // clearPendingRequests has removed it first.
        handler.postDelayed(pendingTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // cache is passed as is and may be null before the service is bound.
        pendingFetch = FetchService.fetch(item, cache, new AudioItemFetchListener(this, item));
    }

    /**
     * Called on the fetching thread; shows the tag if the bytes hold one, else the item alone.
     */
    void onTrackInfoFetched(final AudioItem item, final FetchResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // fromId3v1 returning null for bytes without a tag is what chooses the fallback
                // branch.
                TrackMetadata meta = TrackMetadata.fromId3v1(result.data);
                if (meta != null) {
                    new AudioItemMetadataCallback(Audioplayer.this, item).onMetadata(meta);
                } else {
                    new AudioItemDialogUpdater(Audioplayer.this, item).run();
                }
            }
        });
    }

    /**
     * Puts the track fields into the track info dialog, for its next showing.
     */
    void updateTrackInfo() {
        // Before the dialog's first showing only trackInfo is updated; onCreateDialog reads it
        // when it builds the dialog.
        trackInfo = getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackYear,
                trackComment, trackPath);
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfo);
        }
    }

    void stopProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * With nothing pending this does nothing; afterwards both fields are null.
     */
    void clearPendingRequests() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
        if (pendingFetch != null) {
            pendingFetch.cancel();
            pendingFetch = null;
        }
    }

    //----------------------------------------------------------------------------------------------

    private final class TrackAdapter extends RecyclerView.Adapter<TrackViewHolder> {
        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackViewHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            // The holder keeps the item, so its click handlers act on the track the row shows now,
            // after recycling.
            holder.item = tracks.get(position);
            holder.title.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        AudioItem item;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (cache != null) {
                // The track's path is its cache key; a tap before binding does nothing.
                cache.requestDownload(item.path);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            requestTrackInfo(item);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
