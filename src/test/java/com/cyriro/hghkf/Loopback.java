package com.cyriro.hghkf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import DorveLix.ServerConfig;
import app.json.SubscribeManager;
import app.remote.ConfigManager;

/**
 * Test helper: a server on this machine that answers each path from {@link #pages} (404 when the
 * path has none) and is the app's config server ({@code /Config.json}), with a new event bus.
 */
public final class Loopback {
    public final Map<String, String> pages = new ConcurrentHashMap<>();
    /** Every request's path and query, in the order they came. */
    public final List<String> asked = new CopyOnWriteArrayList<>();
    public final String base;
    private final HttpServer server;

    public Loopback() throws Exception {
        newBus();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = (body == null ? "gone" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        ServerConfig.activeServers = new String[][]{{"local", base + "/Config.json"}};
        APPApplication.serverIndex = 0;
    }

    /** Stops the server and drops the process-wide config and subscription clients it fed. */
    public void stop() {
        ConfigManager.getInstance(RuntimeEnvironment.getApplication()).release();
        SubscribeManager.getInstance(RuntimeEnvironment.getApplication()).release();
        server.stop(0);
    }

    /**
     * A new default bus: Robolectric drops the main-looper messages a test leaves behind, and the
     * old bus's main-thread poster would wait for them for good.
     */
    public static void newBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper until done holds (a minute at most), and asserts that it does. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
