/*
 * Fetches the tail of an audio track on its own thread and hands it to a listener. fetch picks one
 * source when it is called: the cached file if the cache holds the track, else the URL. Both
 * sources feed readLast, which streams everything and keeps only the final TAG_SIZE bytes. cancel
 * sets a flag that stops the reading and silences both listener calls.
 */
package com.velvevia.laguradja.offlinelengkap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches the last bytes of a track, where its ID3v1 tag would be, off the UI thread: from its
 * cached file when the cache holds it, else from its URL with a Range request. The listener is
 * called on the fetching thread, unless the fetch was cancelled.
 */
final class FetchService implements Runnable {
    interface FetchListener {
        void onResult(FetchResult result);

        /**
         * @param statusCode the HTTP status, or -1 for an I/O error, -2 for a bad URL and -3 for a
         *                   timeout.
         */
        void onError(String reason, int statusCode);
    }

    static final int ERROR_IO = -1;
    static final int ERROR_BAD_URL = -2;
    static final int ERROR_TIMEOUT = -3;
    private static final int TIMEOUT_MILLIS = 8000;

    private final String url;
    private final String cachedPath;
    private final FetchListener listener;
    /**
     * Written by cancel on the caller's thread and read by the fetching thread, so volatile makes
     * the change visible there.
     */
    private volatile boolean cancelled;

    private FetchService(String url, String cachedPath, FetchListener listener) {
        this.url = url;
        this.cachedPath = cachedPath;
        this.listener = listener;
    }

    /**
     * Starts fetching the item's tag bytes; the cache may be null.
     */
    static FetchService fetch(AudioItem item, AudioCacheApi cache, FetchListener listener) {
        // The cache is asked only here, so a file cached after this call is not used; a null cache
        // always means the URL is fetched.
        String cachedPath = cache != null && cache.isInCache(item.path)
                ? cache.getFilePath(item.path) : null;
        FetchService fetch = new FetchService(item.path, cachedPath, listener);
        new Thread(fetch, "FetchService").start();
        return fetch;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        int code;
        String reason;
        try {
            if (cachedPath != null) {
                File file = new File(cachedPath);
                InputStream in = new FileInputStream(file);
                // Skipping is only a shortcut: readLast keeps the last bytes anyway, so a short
                // skip still gives the right tail.
                in.skip(Math.max(0, file.length() - TrackMetadata.TAG_SIZE));
                deliver(readLast(in));
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A server that ignores Range sends the whole file; only its end is kept.
                connection.setRequestProperty("Range", "bytes=-" + TrackMetadata.TAG_SIZE);
                code = connection.getResponseCode();
                // Any 2xx is read: 206 when the Range was honoured, 200 when the whole file comes
                // back.
                if (code / 100 == 2) {
                    deliver(readLast(connection.getInputStream()));
                    return;
                }
                reason = "HTTP " + code + " " + connection.getResponseMessage();
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            code = ERROR_BAD_URL;
            reason = e.toString();
        } catch (SocketTimeoutException e) {
            code = ERROR_TIMEOUT;
            reason = e.toString();
        } catch (IOException e) {
            code = ERROR_IO;
            reason = e.toString();
        }
        // A cancelled fetch ends with no listener call; run gets here only on a non-2xx status or
        // a caught exception.
        if (!cancelled) {
            listener.onError(reason, code);
        }
    }

    private void deliver(byte[] data) {
        if (!cancelled) {
            listener.onResult(new FetchResult(data));
        }
    }

    /**
     * Reads the stream to its end, or until cancelled, and keeps its last TAG_SIZE bytes.
     */
    private byte[] readLast(InputStream in) throws IOException {
        byte[] tail = new byte[TrackMetadata.TAG_SIZE];
        int length = 0;
        try {
            byte[] buffer = new byte[4096];
            // A cancel stops the loop at the next chunk, and deliver then drops the partial tail.
            for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                int take = Math.min(n, tail.length);
                // For a 4-byte tail holding 3 bytes and a 2-byte read: take is 2, keep is min(3,
                // 2) = 2, the last 2 old bytes move to the front and the 2 new bytes follow, so
                // length becomes 4.
                int keep = Math.min(length, tail.length - take);
                System.arraycopy(tail, length - keep, tail, 0, keep);
                System.arraycopy(buffer, n - take, tail, keep, take);
                length = keep + take;
            }
        } finally {
            in.close();
        }
        // A stream shorter than the tail gives a shorter array.
        return Arrays.copyOf(tail, length);
    }
}
