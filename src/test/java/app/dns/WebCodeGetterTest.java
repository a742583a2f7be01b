/*
 * Drives WebCodeGetter against a local HTTP server and receives its results as EventBus events
 * posted to Owner. The tests cover fetch policies and the page cache, HTTP errors and offline use,
 * invalid URLs, cookie storage, and following a short script redirect. Events are delivered on the
 * main thread, so next() must idle the Robolectric main looper while it waits.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.ads.CookieUtils;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WebCodeGetterTest {

    /** The owner of the fetches: receives what WebCodeGetter posts on the bus. */
    public static class Owner {
        /**
         * Events are appended in delivery order and taken from the front by next(), so results are
         * checked first-in, first-out.
         */
        final List<Object> events = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onGetWebCodeSuccess(ResultInfo info) {
            events.add(info);
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onGetWebCodeFailure(ErrorInfo info) {
            events.add(info);
        }
    }

    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    private volatile String body = "v1";
    private volatile String lastCookie;
    private final Owner owner = new Owner();
    private Context context;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Points the HTTP DNS service at a loopback address this test's server does not serve, so
        // name lookups cannot depend on it.
        HttpDns.serviceUrl = "http://127.0.0.1:9/d";
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts every request and records its Cookie header. Paths under /missing get 404, and
        // every response sets the sid cookie. Paths ending in /next.html echo the path; all others
        // return the current body.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
            int status = exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Max-Age=3600; Path=/");
            String path = exchange.getRequestURI().getPath();
            byte[] bytes = (path.endsWith("/next.html") ? "landed at " + path : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        EventBus.getDefault().register(owner);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(owner);
        server.stop(0);
    }

    /**
     * Polls for up to 250 × 20 ms, about 5 s, idling the main looper each time so MAIN-mode
     * subscribers run. It then fails if nothing arrived and otherwise removes the oldest event.
     */
    private Object next() throws InterruptedException {
        for (int i = 0; i < 250 && owner.events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no event posted", owner.events.isEmpty());
        return owner.events.remove(0);
    }

    @Test
    public void fetchIsCachedAndThePolicyDecidesWhenTheNetworkIsAsked() throws Exception {
        WebCodeGetter getter = new WebCodeGetter(owner, context);
        String url = base + "/page";
        getter.getWebCode(7, url);
        // A plain getWebCode fetch reports the page source, uses the URL as the message and the
        // given code, and sets the owner as the tag.
        ResultInfo first = (ResultInfo) next();
        assertEquals("v1", first.getSource());
        assertEquals(url, first.getMessage());
        assertEquals(7, first.getCode());
        assertSame(owner, first.getTag());
        // In these tests isSuccess is false for a result fetched from the network and true for one
        // served from the cache or offline.
        assertFalse(first.isSuccess());
        // The network answer is also stored in the cache under the URL.
        assertEquals("v1", WebCodeGetter.readCache(context, url));

        body = "v2";
        // With a cached copy present, this policy answers from the cache and does not ask the
        // server. The count stays at 1 even after a 200 ms wait.
        getter.getWebCodeWithPolicy(0, url, WebCodeGetter.FetchPolicy.LocalReturn_NetSaveWhenFirst);
        ResultInfo cached = (ResultInfo) next();
        assertEquals("v1", cached.getSource());
        assertTrue(cached.isSuccess());
        Thread.sleep(200);
        assertEquals(1, hits.get());

        // Answers from the cache at once, then fetches in the background to refresh it. The
        // refresh updates the cache to v2 without posting a second event, which the empty queue
        // below confirms.
        getter.getWebCodeWithPolicy(0, url, WebCodeGetter.FetchPolicy.LocalReturn_NetRefresh);
        assertEquals("v1", ((ResultInfo) next()).getSource());
        for (int i = 0; i < 100 && !"v2".equals(WebCodeGetter.readCache(context, url)); i++) Thread.sleep(20);
        assertEquals(2, hits.get());
        assertEquals("v2", WebCodeGetter.readCache(context, url));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owner.events.isEmpty());

        // NetReturn goes to the server even though a cached copy exists, and reports the fresh
        // body.
        getter.getWebCodeWithPolicy(0, url, WebCodeGetter.FetchPolicy.NetReturn);
        assertEquals("v2", ((ResultInfo) next()).getSource());
        assertEquals(3, hits.get());
    }

    @Test
    public void httpErrorIsAnErrorInfoOnlineAndTheCachedPageOffline() throws Exception {
        String url = base + "/missing";
        // The cache is pre-filled, so the 404 must be reported as an error rather than hidden
        // behind the stale page.
        WebCodeGetter.writeCache(context, url, "stale");
        new WebCodeGetter(owner, context).getWebCodeWithData(3, url, "extra");
        ErrorInfo error = (ErrorInfo) next();
        assertSame(owner, error.getTag());
        assertEquals(url, error.getMessage());
        assertEquals(3, error.getCode());
        assertEquals("extra", error.getData());
        // The failed fetch also removes the cached entry for that URL.
        assertNull(WebCodeGetter.readCache(context, url));

        WebCodeGetter.writeCache(context, url, "kept");
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the getter answers from the cache without contacting the server
        // and reports success.
        shadowOf(manager).setActiveNetworkInfo(null);
        new WebCodeGetter(owner, context).getWebCode(0, url);
        ResultInfo offline = (ResultInfo) next();
        assertEquals("kept", offline.getSource());
        assertTrue(offline.isSuccess());
    }

    @Test
    public void aUrlThatIsNotHttpFailsWithItsOwnCodeAndData() throws Exception {
        // A non-http scheme is rejected with an ErrorInfo that still carries the caller's code and
        // data.
        new WebCodeGetter(owner, context).getWebCodeWithData(5, "ftp://x", "mine");
        ErrorInfo error = (ErrorInfo) next();
        assertEquals("ftp://x", error.getMessage());
        assertEquals(5, error.getCode());
        assertEquals("mine", error.getData());

        // http:// passes that check but builds no request: one failure, and the caller goes on.
        new WebCodeGetter(owner, context).getWebCodeWithData(6, "http://", "mine");
        assertEquals(6, ((ErrorInfo) next()).getCode());
        // Waits and idles again to show that no second event follows the single failure.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owner.events.isEmpty());
    }

    @Test
    public void cookiesSetByAResponseAreKeptAndSentBack() throws Exception {
        String url = base + "/page";
        new WebCodeGetter(owner, context).getWebCode(0, url);
        next();
        // The first request carries no cookie. Its response stores sid, and the second request
        // sends it back.
        assertNull(lastCookie);
        new WebCodeGetter(owner, context).getWebCodeWithPolicy(0, url, WebCodeGetter.FetchPolicy.NetReturn);
        next();
        assertEquals("sid=abc", lastCookie);
        // The cookie store keeps only the name=value pair, without the Max-Age and Path
        // attributes.
        assertEquals("sid=abc", CookieUtils.getCookies(context, url));
    }

    @Test
    public void aShortScriptRedirectToARelativePathIsFollowedFromThePagesFolder() throws Exception {
        // The body is only a script that sets window.location.href to a relative address. It
        // resolves against the page's folder /dir/, not the site root.
        body = "<script>window.location.href = \"next.html\";</script>";
        new WebCodeGetter(owner, context).getWebCodeWithPolicy(0, base + "/dir/page", WebCodeGetter.FetchPolicy.NetReturn);
        ResultInfo landed = (ResultInfo) next();
        assertEquals("landed at /dir/next.html", landed.getSource());
        // The reported message is the final address, not the one requested.
        assertEquals(base + "/dir/next.html", landed.getMessage());
    }
}
