/*
 * Tests the jar proxy server against a JDK upstream that serves fixed bytes at /spider.jar. The
 * same upstream serves a playlist only when the Referer header and the exact raw query match. A
 * spider obtained through the loader for that jar URL and marked recent answers /proxy requests
 * itself. With no recent spider, m3u8 requests are fetched directly using base64-encoded headers
 * and relative segment lines are made absolute, while other types get 404. Another test holds the
 * first port on loopback and checks that the server moves to a higher free port and still serves
 * /media.
 */
package com.cyriro.hghkf.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.cyriro.hghkf.VideoSearcher.JarEngine.JarLoader;
import com.github.ralmelia.Proxy;
import com.github.ralmelia.crawler.SpiderNull;
import com.github.ralmelia.utils.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class JarProxyServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer upstream;
    private String origin;

    @Before
    public void setUp() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] b;
            int code = 200;
            if (path.equals("/v/index.m3u8") && "https://site/".equals(ex.getRequestHeaders().getFirst("Referer"))
                    && "sig=a%2Bb".equals(ex.getRequestURI().getRawQuery())) {
                b = "#EXTM3U\n#EXTINF:5,\nseg0.ts\n/abs/seg1.ts\n".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "text/plain");
            } else if (path.equals("/spider.jar")) {
                b = new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            } else {
                b = new byte[0];
                code = 403;
            }
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        upstream.start();
        origin = "http://127.0.0.1:" + upstream.getAddress().getPort();
        // The server is started for each test and stopped in tearDown, which lets the port test
        // stop and restart it itself.
        JarProxyServer.startServer(app);
    }

    @After
    public void tearDown() {
        JarProxyServer.stopServer();
        upstream.stop(0);
    }

    private String proxyUrl(String query) {
        return "http://127.0.0.1:" + Proxy.getPort() + "/proxy?" + query;
    }

    @Test
    public void answersWithTheRecentJarsSpider() throws Exception {
        JarLoader loader = JarLoader.getInstance(app);
        String jar = origin + "/spider.jar";
        // Loading must give a real spider rather than SpiderNull, or the proxy below would have
        // nothing to answer with.
        assertFalse(loader.getSpiderSimple(jar, "csp_EchoProxy", "ext1", null) instanceof SpiderNull);
        // The recent jar is keyed by Util.md5 of its URL.
        loader.setRecent(Util.md5(jar));

        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(proxyUrl("do=ck&id=42")).openConnection();
        // The 206 status and the X-Spider header come from the spider's answer.
        assertEquals(206, c.getResponseCode());
        assertEquals("echo", c.getHeaderField("X-Spider"));
        Http r = Http.get(proxyUrl("do=ck&id=42"));
        assertEquals("text/plain", r.type);
        // The body joins the ext given at load time and the id from the query.
        assertEquals("ext1:42", r.body);
    }

    @Test
    public void fetchesPlaylistsDirectlyWithTheGivenHeadersWhenNoSpiderAnswers() throws Exception {
        // This key matches no loaded jar, so no spider answers.
        JarLoader.getInstance(app).setRecent("none");
        // The headers go as base64 of "Name: value" text, which is URL-encoded again for the
        // query.
        String headers = Base64.encodeToString("Referer: https://site/".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        String url = URLEncoder.encode(origin + "/v/index.m3u8?sig=a%2Bb", "UTF-8");
        Http r = Http.get(proxyUrl("do=m3u8&url=" + url + "&headers=" + URLEncoder.encode(headers, "UTF-8")));
        assertEquals(200, r.code);
        assertEquals("application/vnd.apple.mpegurl", r.type);
        // seg0.ts is resolved against the playlist's folder, and /abs/seg1.ts against the origin.
        assertEquals("#EXTM3U\n#EXTINF:5,\n" + origin + "/v/seg0.ts\n" + origin + "/abs/seg1.ts\n", r.body);

        // Without a spider answer, a type that is not fetched directly, or a failed fetch, is an error.
        assertEquals(404, Http.get(proxyUrl("do=ck&id=1")).code);
        // The upstream answers 403 for this path, and the failed direct fetch becomes 404.
        assertEquals(404, Http.get(proxyUrl("do=ts&url=" + URLEncoder.encode(origin + "/gone.ts", "UTF-8"))).code);
    }

    @Test
    public void movesToTheNextPortWhenItsPortIsTaken() throws Exception {
        // The first port is at least 9978, and any move goes above it while staying under 9999.
        int first = JarProxyServer.getPort();
        assertTrue(first >= 9978 && JarProxyServer.isRunning());
        JarProxyServer.stopServer();
        // Holding the first port while starting forces the move; try-with-resources closes the
        // socket after the checks.
        try (ServerSocket taken = new ServerSocket(first, 1, InetAddress.getLoopbackAddress())) {
            JarProxyServer.startServer(app);
            assertTrue(JarProxyServer.isRunning());
            int port = JarProxyServer.getPort();
            assertTrue(port > first && port < 9999);
            // /media returns the static media info as JSON, with the duration exactly as given.
            JarProxyServer.setMediaInfo("Title", "Artist", 90000);
            Http media = Http.get("http://127.0.0.1:" + port + "/media");
            assertEquals("application/json", media.type);
            assertEquals("{\"title\":\"Title\",\"artist\":\"Artist\",\"duration\":90000}", media.body);
        }
    }
}
