/*
 * Checks ConfigLogin against a local login page. The login URL must be loaded into the AgentWeb
 * WebView, and the WebViewClient's interception must return the page body. After onPageFinished,
 * the page's cookie must be stored by CookieUtils and a login time no earlier than the test start
 * cached by WebCodeGetter.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ads.CookieUtils;
import app.dns.WebCodeGetter;

import com.just.agentweb.AgentWeb;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoginTest {

    /**
     * A minimal main-frame GET request with no headers, redirect or gesture, as
     * shouldInterceptRequest receives it.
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
    public void loginPageCookiesAreKeptAndTheLoginTimeCached() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            // Only "token=t1" is expected back; Max-Age and Path are cookie attributes, not part
            // of the stored value.
            exchange.getResponseHeaders().add("Set-Cookie", "token=t1; Max-Age=3600; Path=/");
            byte[] bytes = "<html>ok</html>".getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Taken before ConfigLogin is built, as the lower bound for the cached login time.
        long before = System.currentTimeMillis();

        ConfigLogin login = new ConfigLogin(activity, "site", url, 0);
        // agentWeb is private, so reflection is the way to reach its WebView.
        Field field = ConfigLogin.class.getDeclaredField("agentWeb");
        field.setAccessible(true);
        WebView webView = ((AgentWeb) field.get(login)).getWebView();
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The intercepted response carries the local server's body, showing the client loaded the
        // page itself.
        assertEquals("<html>ok</html>", new String(client.shouldInterceptRequest(webView, mainFrame(url)).getData().readAllBytes()));
        client.onPageFinished(webView, url);
        // Runs work that onPageFinished posted to the main thread before the cookie and cache are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token=t1", CookieUtils.getCookies(activity, url));
        // The cached value must parse as epoch milliseconds at or after "before".
        assertTrue(Long.parseLong(WebCodeGetter.readCache(activity, url)) >= before);
        server.stop(0);
    }
}
