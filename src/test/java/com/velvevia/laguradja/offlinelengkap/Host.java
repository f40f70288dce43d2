/*
 * The constructor clears static state left by earlier tests, then builds the cache service, binds
 * it and registers it as the running instance for its class, so the bound API and start intents
 * reach the same object. Tests call record before acting, then await or awaitBroadcast. These
 * repeatedly deliver queued service starts and idle the main looper until a condition holds. serve
 * starts one HttpServer on a free loopback port on first use and adds a handler per path. close
 * stops it.
 */
package com.velvevia.laguradja.offlinelengkap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android's part in the tests: binds the cache service, runs each service the app starts on
 * one running instance of its class (an IntentService on its own worker thread), delivers local
 * broadcasts, records them, and serves files over HTTP on the loopback address.
 */
final class Host implements AutoCloseable {
    static final String EXTRA = "com.velvevia.laguradja.offlinelengkap.extra.";
    static final String CACHE = "com.velvevia.laguradja.offlinelengkap.AudioCache.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService cacheService;
    final AudioCacheApi api;
    /**
     * One instance per service class, so repeated starts reach the same object, as they would with
     * the system.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Wrapped so that adds cannot interleave with the iteration in received, which locks the same
     * list.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Shared by all services and incremented before each delivery, so the first start id given is
     * 1.
     */
    private int startId;
    private HttpServer server;

    @SuppressWarnings("unchecked")
    Host() {
        // The app's statics outlive a test in Robolectric: start each test without them.
        try {
            // LocalBroadcastManager keeps its singleton in this static. Clearing it makes
            // getInstance build a new one, so receivers registered by an earlier test are dropped.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Unregistering the file names the tests use keeps a map left by an earlier test from
        // standing in for reading the file.
        for (String stale : new String[]{"a.cache", "b.cache", "offline_songs.cache"}) {
            AudioCacheService.registerCache(stale, null);
        }
        PlaylistManager.setCurrentPlaylist(null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        cacheService = newCacheService();
        // The binder's getService gives the API used by the tests, backed by this service
        // instance.
        ServiceBinder<AudioCacheApi> binder = (ServiceBinder<AudioCacheApi>) cacheService.onBind(null);
        api = binder.getService();
        running.put(AudioCacheService.class, cacheService);
        // Any bindService for this component receives the same binder, so code that binds to the
        // cache service reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), binder);
    }

    static AudioCacheService newCacheService() {
        // Each call gives a separately created instance that is neither bound nor registered in
        // running.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Records the local broadcasts of these actions.
     */
    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts carrying the default category match too; intents with no category match
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    List<Intent> received(String action) {
        // Copies the matches in arrival order under the list's lock, so callers can index the
        // result without holding it.
        List<Intent> found = new ArrayList<>();
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(action)) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    /**
     * Hands each service start the app made to its running instance, creating it on first use.
     */
    void runStartedServices() {
        // Each getNextStartedService call removes one start from the queue, so starts made during
        // delivery are picked up by the same loop. onStartCommand is called directly, so an
        // IntentService queues the work on its own worker thread.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                Service service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    running.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    <T extends Service> T running(Class<T> type) {
        // Gives the instance that starts for the class were delivered to, or null if none has been
        // delivered yet.
        return type.cast(running.get(type));
    }

    /**
     * Runs started services and the main looper until the condition holds, for ten seconds at most.
     */
    void await(BooleanSupplier condition) {
        // Each round delivers starts first, then idles the main looper so queued broadcasts are
        // handled before the condition is checked. The condition is checked before the deadline,
        // so a late success still passes, and the 5 ms sleep lets worker threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void awaitBroadcast(String action, int count) {
        // Counts every broadcast of the action so far, so callers pass a cumulative count, for
        // example 2 for the second SAVED.
        await(() -> received(action).size() >= count);
    }

    /**
     * Serves the body at the path on the loopback address and gives its URL; paths not served
     * answer 404.
     */
    String serve(String path, String contentType, byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sends a status of 200 with the exact body length, so the client sees the full size
            // before reading.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /**
     * Serves the first half of the body, then the rest once the latch is released.
     */
    String serveHalfUntil(String path, byte[] body, CountDownLatch latch) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For a 50000-byte body, 25000 bytes are flushed first. latch.await returns after
                // at most 10 seconds even if the latch is not released, and the rest is then sent
                // anyway. Odd lengths split as 5 into 2 and 3.
                out.write(body, 0, body.length / 2);
                out.flush();
                latch.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
    }

    String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 takes a free ephemeral port, and a backlog of 0 takes the system default. The
            // server listens on the loopback address only.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        server.createContext(path, handler);
        return url(path);
    }

    String url(String path) {
        // Needs serve to have run at least once, because the port is read from the started server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }
}
