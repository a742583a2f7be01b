/*
 * Runs WebCodeLoader with a Robolectric WebView, playing the part of the WebView by calling its
 * client and JavaScript bridge directly. The loader fetches intercepted main-frame requests
 * itself, including POSTs, and returns the HTML received through the "local_obj" bridge to the
 * owner via EventBus. It also caches that HTML and reports timeouts and load errors.
 * WebCodeGetterTest.Owner collects the events.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebCodeLoaderTest {

    private HttpServer server;
    /**
     * Records the method and body seen by the server thread, so the POST conversion can be
     * checked.
     */
    private volatile String received;
    private final WebCodeGetterTest.Owner owner = new WebCodeGetterTest.Owner();
    private Activity activity;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes());
            byte[] bytes = "<html><body>page</body></html>".getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A real started activity is needed so the loader can create its WebView.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(owner);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(owner);
        server.stop(0);
    }

    /**
     * Builds the smallest main-frame GET request the client accepts, with no headers.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void postedPageIsRenderedAndItsHtmlReturnedToTheOwner() throws Exception {
        String url = base + "/search";
        // The "POST:" prefix and the PostBody={…} part tell the loader to send a POST. The WebView
        // itself is given only the bare URL.
        WebCodeLoader loader = new WebCodeLoader(activity, owner, 4, "POST:" + url + "?PostBody={\"wd\":\"cat\"}", "data", 0);
        WebView webView = loader.agentWeb.getWebView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The intercepted main-frame request is fetched by the loader, turning the JSON body
        // {"wd":"cat"} into the form body wd=cat.
        WebResourceResponse page = client.shouldInterceptRequest(webView, mainFrame(url));
        assertEquals("<html><body>page</body></html>", new String(page.getData().readAllBytes()));
        assertEquals("POST wd=cat", received);

        // After onPageFinished, the page's HTML comes back through the bridge. The result is
        // posted before showSource returns, so no looper idling is needed to read it.
        client.onPageFinished(webView, url);
        ((WebCodeLoader.JsBridge) shadowOf(webView).getJavascriptInterface("local_obj")).showSource("<body>page</body>");
        ResultInfo result = (ResultInfo) owner.events.remove(0);
        assertEquals("<body>page</body>", result.getSource());
        assertSame(owner, result.getTag());
        assertEquals(4, result.getCode());
        assertEquals("data", result.getData());
        // The HTML is cached under the bare URL, without the POST parts.
        assertEquals("<body>page</body>", WebCodeGetter.readCache(activity, url));

        owner.events.clear();
        // The final true argument makes the loader post the cached HTML before the constructor
        // returns.
        new WebCodeLoader(activity, owner, 4, url, null, 0, true);
        assertEquals("<body>page</body>", ((ResultInfo) owner.events.remove(0)).getSource());
    }

    @Test
    public void pageThatNeverFinishesIsReportedAsTimedOut() {
        new WebCodeLoader(activity, owner, 1, base + "/slow", null, 3000);
        // The /slow handler would answer normally, but the Robolectric WebView never finishes a
        // page, so only the timeout can end this load. Nothing is reported by 17 s of looper time,
        // and the error appears by 18 s with the last argument of 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17000));
        assertEquals(0, owner.events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(owner.events.isEmpty());
        assertEquals("网页加载超时！", ((ErrorInfo) owner.events.get(0)).getError().getMessage());
    }

    @Test
    public void aFailedFirstLoadIsReportedOnceAsAFailure() {
        String url = base + "/down";
        WebCodeLoader loader = new WebCodeLoader(activity, owner, 2, url, null, 0);
        WebView webView = loader.agentWeb.getWebView();
        // Simulates a failed name lookup for the main frame.
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(webView).getWebViewClient().onReceivedError(webView, mainFrame(url), error);
        // Idles well past the time a timeout would fire, to show the failure is reported once and
        // not followed by a timeout error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20000));
        assertEquals(1, owner.events.size());
        assertEquals("网页加载失败！", ((ErrorInfo) owner.events.get(0)).getError().getMessage());
    }
}
