/*
 * Runs MatchCallback against a local server that also serves its subscription file. setUp stores
 * the subscription address in the "subscribe" preferences, then builds the sniffer and waits until
 * it has loaded the rules. Each test queues DownloadItems through load(), then feeds sub-resource
 * requests to intercept() and checks what reaches the SniffResponse listener and which addresses
 * the server was asked for. Items are rewritten in place by the subscription rules before being
 * worked on, and tests read those rewritten fields.
 */
package app.download.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.cyriro.hghkf.Loopback.waitFor;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.LinearLayout;

import app.dns.HttpDns;
import app.json.SubscribeManager;
import app.prefs.XmlPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sniffer as the detail page, the episode list and the download screen use it: its sections
 * come from the subscription, requests are queued with enqueue, and what the WebView asks for is
 * handed to PageClient.shouldInterceptRequest (under Robolectric the WebView itself loads nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchCallbackTest {

    private HttpServer server;
    private String base;
    /**
     * Each entry is the request target plus its Referer, appended on server threads while the test
     * reads. Hence the copy-on-write list.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * Filled by the sniffer's callbacks, which may run off the test thread.
     */
    private final List<SniffResponse> responses = new CopyOnWriteArrayList<>();
    private Activity activity;
    private MatchCallback sniffer;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The full request target, including the query, is recorded, so tests can match on it.
            String path = exchange.getRequestURI().toString();
            asked.add(path + " " + exchange.getRequestHeaders().getFirst("Referer"));
            String body = "<html></html>";
            String type = "text/html";
            // The subscription has two analysisApi entries: "other" supports only "other", and
            // "jx" supports "example" with a URL template and its own target regex. It also has
            // one videoManager entry mapping a skip.test page to a local skipUrl.
            if (path.equals("/sub.json")) {
                type = "application/json";
                body = "{\"analysisApi\":{\"other\":{\"apiSupport\":[\"other\"],\"apiUrl\":\"x\"},\"jx\":{\"apiSupport\":[\"example\"],\"apiUrl\":\"" + base
                        + "/jx?url={ItemUrlOrId}\",\"sniffTargetRegex\":\".*/real/.*\"}},"
                        + "\"videoManager\":{\"http://skip.test/ep1.html\":{\"skipUrl\":\"" + base + "/direct.html\"}}}";
            } else if (path.startsWith("/stream")) {
                type = "application/x-mpegurl";
                body = "#EXTM3U";
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpDns.serviceUrl = base + "/d";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The commit must finish before the sniffer is constructed, because construction starts
        // reading the subscription.
        XmlPreferences.open(activity, "subscribe").edit()
                .putString("subscribeInfo", "{\"t\":{\"url\":\"" + base + "/sub.json\"}}").commit();
        sniffer = new MatchCallback(activity, activity, new LinearLayout(activity));
        sniffer.setSniffListener(new SnifferCallback() {
            @Override
            public void onResponse(SniffResponse response) {
                responses.add(response);
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onComplete() {
            }
        });
        // waitFor comes from the shared Loopback helper.
        waitFor(() -> sniffer.workerThread != null); // both sections answered
        assertNotNull(sniffer.videoRules);
    }

    @After
    public void tearDown() {
        sniffer.destroy();
        SubscribeManager.getInstance(activity).release();
        server.stop(0);
    }

    /** Queues the request and waits until the sniffer works on it (after the last one timed out). */
    private DownloadItem load(DownloadItem item) throws InterruptedException {
        // The previous item only ends by timing out, so 16 s of main-looper time is advanced
        // first. The wait below compares by identity, which ensures this item has been picked up
        // and rewritten before the caller inspects it.
        if (sniffer.currentRequest != null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        sniffer.enqueue(item);
        waitFor(() -> sniffer.currentRequest == item);
        return item;
    }

    /**
     * Builds a sub-resource request with an optional Referer and a Range header, then hands it to
     * a fresh PageClient on the sniffer's own WebView. Range is included so tests can check it is
     * not forwarded.
     */
    private WebResourceResponse intercept(String url, String referer) {
        Map<String, String> headers = new HashMap<>();
        if (referer != null) headers.put("Referer", referer);
        headers.put("Range", "bytes=0-");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        return sniffer.new PageClient().shouldInterceptRequest(sniffer.agentWeb.getWebView(), request);
    }

    @Test
    public void targetRuleGivesTheSniffResponse() throws Exception {
        String page = base + "/page.html";
        // The target regex matches .m3u8 addresses, and the exclude regex removes anything under
        // /ads/.
        load(new DownloadItem("Movie", "SiteA", "Episode 1", page, ".*\\.m3u8.*", "m3u8", ".*/ads/.*", null, null, 0));

        // the page itself is fetched by the sniffer and handed to the WebView
        WebResourceResponse html = intercept(page, null);
        assertEquals("text/html", html.getMimeType());
        // The page request itself goes out with no Referer.
        assertTrue(asked.contains("/page.html null"));

        assertNull(intercept(base + "/ads/pre.m3u8", page)); // excluded, though it matches the target
        // A target match returns a non-null response so the WebView does not load the address
        // itself.
        WebResourceResponse blocked = intercept(base + "/v/index.m3u8?k=1", page);
        assertNotNull(blocked);
        assertNull(blocked.getData()); // the WebView does not get the media itself

        // The response is reported before intercept returns, so no waiting is needed here.
        assertEquals(1, responses.size());
        SniffResponse r = responses.get(0);
        assertEquals("Movie", r.getName());
        assertEquals("SiteA", r.getSource());
        assertEquals("Episode 1", r.getEpisode());
        assertEquals(page, r.getPageUrl());
        assertEquals(base + "/v/index.m3u8?k=1", r.getPlayUrl());
        assertEquals("m3u8", r.getExtension());
        assertEquals(page, r.getHeaders().get("Referer")); // the headers go on to the player/downloader
        // The Referer of the intercepted request is passed on, but Range is dropped.
        assertFalse(r.getHeaders().containsKey("Range"));
        assertEquals(page, r.getOriginalUrl());
    }

    @Test
    public void withoutTargetRuleEachCandidateIsAskedItsMime() throws Exception {
        String page = base + "/page.html";
        // This item has no target regex, so candidates are judged by MIME type. The last string is
        // the template that turns a sniffed address into the play URL.
        load(new DownloadItem("Movie", "SiteA", "Episode 2", page, null, null, null, null, base + "/play?u={SniffOutUrl}", 0));

        assertNull(intercept(base + "/logo.png", page));  // a static resource: not even asked
        // The answer to the request arrives asynchronously, so the waitFor below confirms it was
        // actually sent.
        assertNull(intercept(base + "/api/list", page));  // asked, answers text/html: ignored
        waitFor(() -> asked.contains("/api/list " + page));
        assertNull(intercept(base + "/stream?id=3", page));
        waitFor(() -> !responses.isEmpty());

        SniffResponse r = responses.get(0);
        // The sniffed address is put into {SniffOutUrl} as is, without percent-encoding.
        assertEquals(base + "/play?u=" + base + "/stream?id=3", r.getPlayUrl()); // through sniffPlayUrl
        assertEquals("m3u8", r.getExtension());
        assertEquals("application/x-mpegurl", r.mimeType);
        assertEquals(page, r.getHeaders().get("Referer"));
        // Detection here needed a real request, and its still-open answer is handed on. The test
        // closes it to release the connection.
        assertNotNull(r.getResponse()); // the open answer goes on to the downloader
        r.getResponse().close();

        // An .mp4 extension is enough to report the address without a request, so its response is
        // null.
        assertNull(intercept(base + "/v/clip.mp4?sig=1", page)); // media by its extension: not asked
        waitFor(() -> responses.size() == 2);
        assertEquals("mp4", responses.get(1).getExtension());
        assertEquals("video/mp4", responses.get(1).mimeType);
        assertNull(responses.get(1).getResponse());
        // Idling once more confirms that no later response arrives, and the loop checks that
        // static and media-by-extension addresses were never requested.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, responses.size());
        for (String path : asked) assertFalse(path, path.startsWith("/logo") || path.startsWith("/v/"));
    }

    @Test
    public void subscriptionRulesAndHeaderParameterShapeTheRequest() throws Exception {
        // videoManager: the page is replaced by its skipUrl and the source's rules no longer apply
        DownloadItem skipped = load(new DownloadItem("M", "S", "E", "http://skip.test/ep1.html", ".*x.*", "mp4", ".*y.*", "js()", null, 0));
        // Only the rewritten page address and the cleared rules are checked. The target, exclude
        // and script values were given only to show they are removed.
        assertEquals(base + "/direct.html", skipped.getUrl());
        assertNull(skipped.getTargetRegex());
        assertNull(skipped.getExcludeRegex());
        assertNull(skipped.getJavaScript());

        // analysisApi: a page of a supported site goes through the API that lists it, with its rules
        DownloadItem parsed = load(new DownloadItem("M", "S", "E", "https://www.example.com/v/1.html", null, null, null, null, null, 0));
        // The page's address replaces {ItemUrlOrId} unencoded, and the API entry's sniff target
        // regex replaces the item's. The original page is kept in originalUrl.
        assertEquals(base + "/jx?url=https://www.example.com/v/1.html", parsed.getUrl());
        assertEquals(".*/real/.*", parsed.getTargetRegex());
        assertEquals("https://www.example.com/v/1.html", parsed.getOriginalUrl());

        // Header={...} is taken off the address and sent with the page request
        DownloadItem withHeader = load(new DownloadItem("M", "S", "E", base + "/page2.html?Header={\"Referer\":\"http://ref.test/\"}", null, null, null, null, null, 0));
        // The Header part is stripped from the address the item keeps.
        assertEquals(base + "/page2.html", withHeader.getUrl());
        intercept(base + "/page2.html", null);
        // The Referer from the Header JSON is sent with the page request.
        assertTrue(asked.toString(), asked.contains("/page2.html http://ref.test/"));
    }
}
