/*
 * Checks two things about MediaSourceProvider.createMediaSource2. First, it picks the media3
 * source type from the URL. Second, it sets the request headers that the provider's default data
 * source factory then sends. The header test opens a real data source against a loopback server
 * that records the headers of the last request.
 */
package app.media.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MediaSourceProviderTest {

    /**
     * JUnit creates a new test instance per method, so each test starts with a fresh provider.
     */
    private final MediaSourceProvider provider = new MediaSourceProvider(RuntimeEnvironment.getApplication());

    @Test
    public void picksTheSourceKindFromTheUrl() {
        // HLS is chosen by .m3u8 before a query string or by format=hls, DASH by .mpd, and
        // anything else, including file URLs, is progressive; an empty URL gives null.
        assertTrue(provider.createMediaSource2("http://127.0.0.1/v/index.m3u8?t=1", null) instanceof HlsMediaSource);
        assertTrue(provider.createMediaSource2("http://127.0.0.1/play?format=hls", null) instanceof HlsMediaSource);
        assertTrue(provider.createMediaSource2("http://127.0.0.1/v/manifest.mpd", null) instanceof DashMediaSource);
        assertTrue(provider.createMediaSource2("http://127.0.0.1/v/movie.mp4", null) instanceof ProgressiveMediaSource);
        assertTrue(provider.createMediaSource2("file:///sdcard/movie.mkv", null) instanceof ProgressiveMediaSource);
        assertNull(provider.createMediaSource2("", null));
    }

    @Test
    public void sendsTheGivenHeadersAndDropsThemForTheNextSource() throws Exception {
        AtomicReference<Headers> seen = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.set(exchange.getRequestHeaders());
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("data".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v/movie.mp4";
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "TestAgent");
            headers.put("Referer", "http://site.test/");
            provider.createMediaSource2(url, headers);
            open(url);
            assertEquals("TestAgent", seen.get().getFirst("User-Agent"));
            assertEquals("http://site.test/", seen.get().getFirst("Referer"));
            assertEquals("*/*", seen.get().getFirst("Accept"));

            // Passing null drops the earlier headers. The User-Agent falls back to the Lavf string
            // and Referer is no longer sent.
            provider.createMediaSource2(url, null);
            open(url);
            assertEquals("Lavf/57.83.100", seen.get().getFirst("User-Agent"));
            assertNull(seen.get().getFirst("Referer"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Opening sends the request and reads the response headers, which is enough for the server to
     * record what was sent; nothing is read from the body.
     */
    private void open(String url) throws Exception {
        DataSource source = provider.getDefaultDataSourceFactory().createDataSource();
        source.open(new DataSpec(Uri.parse(url)));
        source.close();
    }
}
