package com.cyriro.hghkf.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UrlProxyTest {
    private HttpServer upstream;
    private UrlProxy proxy;

    @Before
    public void setUp() throws Exception {
        Map<String, String[]> pages = new HashMap<>();
        pages.put("/live/a.m3u8", new String[]{"application/vnd.apple.mpegurl", "#EXTM3U\nseg.ts\n"});
        pages.put("/live/seg.ts", new String[]{"video/mp2t", "TSDATA"});
        pages.put("/live/key?token=1", new String[]{"application/octet-stream", "KEY1"});
        upstream = Http.upstream(pages);
        String origin = "127.0.0.1:" + upstream.getAddress().getPort();
        proxy = new UrlProxy("http://" + origin + "/live/a.m3u8", null, 0);
        Http.awaitFree(5555);
        proxy.start();
    }

    @After
    public void tearDown() {
        proxy.stop();
        upstream.stop(0);
    }

    @Test
    public void relaysEachPathFromTheRemoteHostWithItsType() throws Exception {
        String local = proxy.getProxyUrl();
        assertEquals("http://0.0.0.0:5555/live/a.m3u8", local);

        Http list = Http.get(local.replace("0.0.0.0", "127.0.0.1"));
        assertEquals(200, list.code);
        assertEquals("application/vnd.apple.mpegurl", list.type);
        assertEquals("#EXTM3U\nseg.ts\n", list.body);
        assertEquals("KEY1", Http.get("http://127.0.0.1:5555/live/key?token=1").body);
        Http seg = Http.get("http://127.0.0.1:5555/live/seg.ts");
        assertEquals("video/mp2t", seg.type);
        assertEquals("TSDATA", seg.body);
    }

    @Test
    public void aRemoteErrorBecomesTheProxysNotFoundPage() throws Exception {
        Http r = Http.get("http://127.0.0.1:5555/live/gone.ts");
        assertEquals(404, r.code);
        assertTrue(r.type.startsWith("text/html"));
        assertTrue(r.body.contains("not find"));
    }
}
