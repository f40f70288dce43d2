/*
 * Runs HTTP downloads one after another on IntentService's worker thread and reports each step as
 * a local broadcast named BROADCAST_PREFIX plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR. onStartCommand, on the main thread, records each URI in requested and turns a cancel
 * request into an entry in cancelled instead of queueing it. The worker checks cancelled before
 * connecting, between chunks and after the copy, and clears both sets when a request ends.
 */
package com.velvevia.laguradja.offlinelengkap;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The action CANCEL stops the
 * queued or running download of FROM_URI. Every broadcast carries all the extras of its request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.velvevia.laguradja.offlinelengkap.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.velvevia.laguradja.offlinelengkap.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.velvevia.laguradja.offlinelengkap.extra.";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * URIs queued or running, and those of them asked to stop. Written on the main thread in
     * onStartCommand and read on the worker thread.
     */
    private final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent != null ? intent.getStringExtra(EXTRA_PREFIX + "FROM_URI") : null;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here, so that it reaches a download the worker thread is running.
            if (fromUri != null && requested.contains(fromUri)) {
                cancelled.add(fromUri);
            }
            // Returning without calling super keeps the cancel out of the worker queue.
            return START_NOT_STICKY;
        }
        if (fromUri != null) {
            requested.add(fromUri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents never reach the queue, and any other intent that has an action is
        // ignored.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        if (fromUri == null || toPath == null) {
            return;
        }
        File file = new File(toPath);
        try {
            // Cancelled while still queued: no connection is made.
            if (cancelled.contains(fromUri)) {
                broadcast("CANCELLED", intent);
                return;
            }
            broadcast("DOWNLOADING", intent);
            download(intent, fromUri, file);
            // The copy loop stops early on a cancel, so the partial file is removed.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // The error broadcast holds ERROR_MESSAGE along with the request's extras.
            file.delete();
            Intent error = new Intent().putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString());
            broadcast("ERROR", error.putExtras(intent));
        } finally {
            // Clearing both sets lets the same URI be requested and cancelled again later.
            cancelled.remove(fromUri);
            requested.remove(fromUri);
        }
    }

    /**
     * Copies the answer to the file until it ends or the download is cancelled.
     */
    private void download(Intent request, String fromUri, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts; any other status, 206 included, fails as an IOException.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null && unacceptable.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then -1 and
            // the equality below never holds.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting one interval back makes the first chunk always send a progress broadcast,
            // since elapsed time is never negative.
            long lastProgress = -PROGRESS_INTERVAL_MILLIS;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0 && !cancelled.contains(fromUri); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = SystemClock.elapsedRealtime();
                    // At most one progress broadcast per 250 ms, plus the chunk that reaches the
                    // announced length, so the final count is not missed when the length is known.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || progressBytes == totalBytes) {
                        lastProgress = now;
                        Intent progress = new Intent()
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                        broadcast("PROGRESS", progress.putExtras(request));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void broadcast(String name, Intent extras) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get them.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
