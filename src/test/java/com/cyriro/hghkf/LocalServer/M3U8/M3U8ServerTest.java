package com.cyriro.hghkf.LocalServer.M3U8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyriro.hghkf.LocalServer.DownloadListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.prefs.XmlPreferences;

@RunWith(RobolectricTestRunner.class)
public class M3U8ServerTest {
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
            + "#EXT-X-KEY:METHOD=AES-128,URI=\"enc.key\"\n"
            + "#EXTINF:10.0,\nseg-a.ts\n#EXTINF:10.0,\n/hls/seg-b.ts\n#EXTINF:10.0,\nseg-c.ts\n#EXTINF:5.0,\nseg-d.ts\n#EXT-X-ENDLIST\n";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, byte[]> files = new HashMap<>();
    private final CountDownLatch lastSegment = new CountDownLatch(1);
    private HttpServer upstream;
    private M3U8Server server;

    @Before
    public void setUp() throws Exception {
        files.put("/hls/index.m3u8", PLAYLIST.getBytes(StandardCharsets.UTF_8));
        files.put("/hls/enc.key", "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        files.put("/hls/seg-a.ts", "AAAA".getBytes(StandardCharsets.UTF_8));
        files.put("/hls/seg-b.ts", "BBBBBB".getBytes(StandardCharsets.UTF_8));
        files.put("/hls/seg-c.ts", "CC".getBytes(StandardCharsets.UTF_8));
        files.put("/hls/seg-d.ts", "DDD".getBytes(StandardCharsets.UTF_8));
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The last segment arrives only when the test lets it: the player asks for it first.
            if (path.endsWith("seg-d.ts")) {
                try { lastSegment.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            byte[] b = files.get(path);
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) ex.getResponseBody().write(b);
            ex.close();
        });
        upstream.setExecutor(Executors.newCachedThreadPool());
        upstream.start();
        // The subscription's videoManager section, here from the user's own data: no ad rules.
        XmlPreferences.open(app, "subscribe").edit().putString("customData", "{\"videoManager\":{}}").commit();
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        upstream.stop(0);
    }

    private static Object[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(15000);
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; in != null && (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return new Object[]{code, c.getContentType(), out.toByteArray()};
    }

    /** Listens to one cacher: ready once its first segment is in, then finished. */
    private static class Progress implements DownloadListener {
        final CountDownLatch ready = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        volatile boolean ok;

        @Override public void onReady(String localPlayPath) { ready.countDown(); }
        @Override public void onProgress(float percent) { }
        @Override public void onFinish(boolean isSuccess) { ok = isSuccess; finished.countDown(); }
    }

    private M3U8Cacher start(String url, File dir, Progress progress) {
        M3U8Cacher cacher = new M3U8Cacher(url, dir, app);
        cacher.setThreadCount(2);
        cacher.setDownLoadListener(progress);
        cacher.start();
        return cacher;
    }

    @Test
    public void playsWhileDownloadingAndWaitsForASegmentNotYetCached() throws Exception {
        File dir = tmp.newFolder("task");
        String url = "http://127.0.0.1:" + upstream.getAddress().getPort() + "/hls/index.m3u8";
        Progress progress = new Progress();
        M3U8Cacher cacher = start(url, dir, progress);
        assertTrue(progress.ready.await(20, TimeUnit.SECONDS));

        server = new M3U8Server(url, dir, cacher);
        com.cyriro.hghkf.LocalServer.Http.awaitFree(5555);
        server.start();
        String local = server.getLocalUrl();
        assertEquals("http://127.0.0.1:5555" + dir.getAbsolutePath() + "/local.m3u8", local);
        Object[] list = get(local);
        assertEquals(200, list[0]);
        assertEquals("application/vnd.apple.mpegurl", list[1]);
        assertEquals("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.key\"\n"
                + "#EXTINF:10.0,\nrename0.ts\n#EXTINF:10.0,\nrename1.ts\n#EXTINF:10.0,\nrename2.ts\n"
                + "#EXTINF:5.0,\nrename3.ts\n#EXT-X-ENDLIST\n", new String((byte[]) list[2], StandardCharsets.UTF_8));
        String base = local.substring(0, local.lastIndexOf('/') + 1);
        assertArrayEquals(files.get("/hls/enc.key"), (byte[]) get(base + "key.key")[2]);

        // The last segment is still on its way: the server holds the request until it is in.
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) { }
            lastSegment.countDown();
        }).start();
        Object[] seg = get(base + "rename3.ts");
        assertEquals(0, lastSegment.getCount());
        assertEquals("video/mp2t", seg[1]);
        assertArrayEquals(files.get("/hls/seg-d.ts"), (byte[]) seg[2]);
        assertArrayEquals(files.get("/hls/seg-b.ts"), (byte[]) get(base + "rename1.ts")[2]);
        assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
        assertTrue(progress.ok);

        // Nothing outside the task's folder is served.
        assertEquals(404, get(base + "../other/local.m3u8")[0]);
        assertEquals(404, get("http://127.0.0.1:5555/etc/hosts")[0]);
    }

    @Test
    public void downloadsWhenNoSubscriptionHasVideoManagerData() throws Exception {
        XmlPreferences.open(app, "subscribe").edit().remove("customData").commit();
        lastSegment.countDown();
        File dir = tmp.newFolder("plain");
        // A stop left one byte of the third segment; this server ignores Range and sends it whole.
        Files.write(new File(dir, "rename2.ts").toPath(), "C".getBytes(StandardCharsets.UTF_8));
        try (java.io.DataOutputStream son = new java.io.DataOutputStream(new java.io.FileOutputStream(new File(dir, "rename2.ts.son")))) {
            son.writeInt(1);
        }
        Progress progress = new Progress();
        start("http://127.0.0.1:" + upstream.getAddress().getPort() + "/hls/index.m3u8", dir, progress);
        assertTrue(progress.finished.await(20, TimeUnit.SECONDS));
        assertTrue(progress.ok);
        assertArrayEquals(files.get("/hls/seg-c.ts"), Files.readAllBytes(new File(dir, "rename2.ts").toPath()));
    }
}
