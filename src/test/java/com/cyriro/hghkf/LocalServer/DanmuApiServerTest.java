/*
 * Runs the local danmaku server on its fixed port 1314 against a JDK HttpServer acting as the
 * upstream, whose address is passed through the danmu.server system property. The upstream answers
 * /index with a search result, fails the first danmaku source with 500, and answers the second
 * source only for the e2 episode URL. The tests check that both the auto and get routes turn the
 * JSON danmaku into the same XML. They also check that bad requests get status 200 with an empty
 * XML body.
 */
package com.cyriro.hghkf.LocalServer;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DanmuApiServerTest {
    /**
     * The search result has a film row and a series row with two episode links; episode=2 leads to
     * e2.
     */
    private static final String SEARCH = "{\"data\":{\"longData\":{\"rows\":["
            + "{\"cat_name\":\"电影\",\"playlinks\":{\"qq\":\"https://v.qq.com/x/movie.html\"}},"
            + "{\"cat_name\":\"电视剧\",\"seriesPlaylinks\":[{\"url\":\"https://v.qq.com/x/cover/e1.html?p=1\"},"
            + "{\"url\":\"https://v.qq.com/x/cover/e2.html?p=2\"}]}]}}}";
    /**
     * The first entry reappears in the expected XML at 12.5, with its <, & and quotes escaped.
     */
    private static final String DANMU = "{\"code\":23,\"danmuku\":[[12.5,\"right\",\"#fff\",\"25px\",\"hi <b> & \\\"you\\\"\"],"
            + "[3,\"top\",\"\",\"\",\"关注微信公众号\"],[7,\"top\",\"\",\"\",\"\"]]}";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<i><chatserver></chatserver><chatid>0</chatid><mission>0</mission><maxlimit>1500</maxlimit>"
            + "<state>0</state><real_name>0</real_name><source>k-v</source>\n"
            + "<d p=\"30,1,25,16711680\"></d>\n"
            + "<d p=\"12.5,1,25,16777215\">hi &lt;b&gt; &amp; &quot;you&quot;</d>\n</i>";
    /**
     * A new upstream is created for each test, and the server finds it only through the
     * danmu.server property.
     */
    private HttpServer upstream;

    @Before
    public void setUp() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            String body = "";
            int code = 200;
            if (ex.getRequestURI().getPath().equals("/index")) {
                body = SEARCH;
            } else if (!q.startsWith("ac=dm&")) {
                code = 500; // the first source fails; the second answers
            } else if (URLDecoder.decode(q.substring(q.indexOf("url=") + 4), "UTF-8").equals("https://v.qq.com/x/cover/e2.html")) {
                body = DANMU;
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the JDK server that there is no body at all.
            ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        upstream.start();
        System.setProperty("danmu.server", "http://127.0.0.1:" + upstream.getAddress().getPort());
        // The server is stopped and port 1314 is awaited before starting, so the new server binds
        // that port for this test's upstream.
        DanmuApiServer.stopServer();
        Http.awaitFree(1314);
        DanmuApiServer.startServer();
    }

    @After
    public void tearDown() {
        DanmuApiServer.stopServer();
        System.clearProperty("danmu.server");
        // Media info is static, so clearing it keeps the duration set by the auto test away from
        // other tests.
        JarProxyServer.setMediaInfo("", "", 0);
        upstream.stop(0);
    }

    @Test
    public void autoFindsTheEpisodePageAndAnswersItsDanmakuAsXml() throws Exception {
        // 45 minutes of media: a TV series, so the film row is passed over.
        JarProxyServer.setMediaInfo("Show", "", 45 * 60 * 1000L);
        // The name is sent URL-encoded, and episode=2 picks the second episode link.
        Http r = Http.get("http://127.0.0.1:1314/danmu/auto?name=" + URLEncoder.encode("剧名", "UTF-8") + "&episode=2");
        assertEquals(200, r.code);
        assertEquals("application/xml; charset=utf-8", r.type);
        assertEquals(XML, r.body);
    }

    @Test
    public void getTakesTheVideoUrlEncodedAsAClientSendsIt() throws Exception {
        Http r = Http.get("http://127.0.0.1:1314/danmu/get?url=" + URLEncoder.encode("https://v.qq.com/x/cover/e2.html", "UTF-8"));
        assertEquals(XML, r.body);
    }

    @Test
    public void badRequestsGetAnEmptyXmlAnswer() throws Exception {
        // These are an unknown path, a video url that is not http, and an auto request without a
        // name.
        String[] paths = {"/other", "/danmu/get?url=ftp%3A%2F%2Fx", "/danmu/auto?episode=1"};
        for (String path : paths) {
            Http r = Http.get("http://127.0.0.1:1314" + path);
            assertEquals(path, 200, r.code);
            assertEquals("application/xml; charset=utf-8", r.type);
            assertEquals(path, "", r.body);
        }
    }
}
