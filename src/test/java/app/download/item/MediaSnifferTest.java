package app.download.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.dns.HttpDns;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaSnifferTest {

    private HttpServer server;
    private String base;
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<SniffEvent> found = new LinkedBlockingQueue<>();
    private MediaSniffer sniffer;

    @Subscribe
    public void onSniffed(SniffEvent event) {
        found.add(event);
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path + " " + exchange.getRequestHeaders().getFirst("Referer"));
            String type = path.startsWith("/stream") ? "application/x-mpegurl" : "text/html";
            exchange.getResponseHeaders().add("Content-Type", type);
            byte[] body = "x".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpDns.serviceUrl = base + "/d";
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        if (sniffer != null) sniffer.stopWorkers();
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    private static UrlTask candidate(String url, long id) {
        UrlTask task = new UrlTask(url, Collections.singletonMap("Referer", "http://page.test/"));
        task.setTimestamp(id);
        return task;
    }

    @Test
    public void mediaUrlsArePickedByMimeTheRestIgnored() throws Exception {
        LinkedBlockingQueue<UrlTask> queue = new LinkedBlockingQueue<>();
        Object host = new Object();
        sniffer = new MediaSniffer(RuntimeEnvironment.getApplication(), host, queue);
        sniffer.start();

        queue.add(candidate(base + "/player", 7));     // asked, answers text/html: ignored
        queue.add(candidate(base + "/logo.png", 7));   // not media by its extension: never asked
        queue.add(candidate(base + "/stream?id=9", 7)); // no extension, answers a playlist MIME
        SniffEvent event = found.poll(20, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(base + "/stream?id=9", event.getUrl());
        assertEquals("application/x-mpegurl", event.getMimeType());
        assertEquals("m3u8", event.getExtension());
        assertEquals(7, event.getRequestId());
        assertEquals(host, event.getOwner());
        assertEquals("http://page.test/", event.getHeaders().get("Referer"));
        assertNotNull(event.getBody()); // handed on open
        event.getBody().close();

        queue.add(candidate(base + "/v/clip.mp4?sig=1", 8)); // media by its extension alone
        event = found.poll(20, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals("mp4", event.getExtension());
        assertEquals("video/mp4", event.getMimeType());
        assertNull(event.getBody());
        assertEquals(8, event.getRequestId());

        Thread.sleep(300);
        assertTrue(found.isEmpty());
        assertTrue(asked.contains("/player http://page.test/"));
        assertTrue(asked.contains("/stream http://page.test/"));
        for (String path : asked) assertTrue(path, !path.startsWith("/logo") && !path.startsWith("/v/"));
    }
}
