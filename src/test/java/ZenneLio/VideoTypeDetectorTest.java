/*
 * Tests VideoTypeDetector against a local HTTP server whose paths answer with chosen Content-Type
 * and Content-Disposition headers. Each test starts the detector as a thread, joins it, and
 * compares the type or failure message its callback reported. HttpDns is pointed at a path of the
 * same server, and the server is stopped after each test.
 */
package ZenneLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.dns.HttpDns;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VideoTypeDetectorTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/d", null, null); // the HTTP DNS service answers nothing: the system resolver is used
        serve("/live", "application/vnd.apple.mpegurl", null);
        serve("/get", "video/mp4", null);
        serve("/f", "video/x-flv", null);
        serve("/file", "application/zip", "attachment; filename=\"clip.flv\"");
        serve("/page", "text/html", null);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set only after start, because the URL needs the port the server was given.
        HttpDns.serviceUrl = base + "/d";
    }

    private void serve(String path, String type, String disposition) {
        server.createContext(path, exchange -> {
            if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
            if (disposition != null) exchange.getResponseHeaders().add("Content-Disposition", disposition);
            // Every path sends the same playlist-like body and only the headers differ, so any
            // type found comes from the URL or the headers.
            byte[] body = "#EXTM3U".getBytes();
            // Sending a fixed length gives the response a Content-Length instead of chunked
            // encoding.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the detector as DownloadService does and returns the type, or "fail: msg". */
    private String detect(String url, DetectResult[] out) throws InterruptedException {
        // A one-slot array lets the anonymous callback hand its answer back to this method.
        String[] answer = new String[1];
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", base);
        VideoTypeDetector detector = new VideoTypeDetector(url, headers, new DetectCallback() {
            @Override
            public void onDetected(DetectResult result) {
                answer[0] = result.getType();
                if (out != null) out[0] = result;
            }

            @Override
            public void onFailure(String msg) {
                answer[0] = "fail: " + msg;
            }
        });
        detector.start();
        // Waits at most 20 seconds; on timeout the answer is still null and the assertion fails.
        detector.join(20000);
        return answer[0];
    }

    @Test
    public void typeFromTheUrl() throws Exception {
        // The extension of the path decides the type, with the query and letter case ignored; a
        // path with no known extension gives null.
        assertEquals("m3u8", VideoTypeDetector.getVideoFormat("http://h/a/index.m3u8?t=1"));
        assertEquals("mp4", VideoTypeDetector.getVideoFormat("http://h/A.MP4"));
        assertEquals("flv", VideoTypeDetector.getVideoFormat("http://h/a.flv"));
        assertNull(VideoTypeDetector.getVideoFormat("http://h/play?id=3"));

        DetectResult[] result = new DetectResult[1];
        // The server has no such path, yet the .flv extension alone settles the type.
        assertEquals("flv", detect(base + "/nothing/here.flv", result));
        assertNull(result[0].getResponse()); // decided without asking the server
        // An extension that is not a video type leads to the cannot-determine failure.
        assertEquals("fail: 无法判断视频类型！", detect(base + "/pic.png", null));
    }

    @Test
    public void typeFromTheServersHeaders() throws Exception {
        DetectResult[] result = new DetectResult[1];
        // With no extension in the URL, the detector requests it and maps the HLS content type to
        // m3u8. The open response is handed over in the result, so the test must close it.
        assertEquals("m3u8", detect(base + "/live?id=1", result));
        assertNotNull(result[0].getResponse());
        assertEquals(base + "/live?id=1", result[0].getUrl());
        result[0].getResponse().close();
        assertEquals("mp4", detect(base + "/get?v=2", null));
        assertEquals("flv", detect(base + "/f", null));
        // The zip content type loses to the .flv extension in the attachment filename.
        assertEquals("flv", detect(base + "/file", null));
        // text/html fails even though the body starts like a playlist, so the body is not sniffed.
        assertEquals("fail: 无法判断视频类型！", detect(base + "/page", null));
    }

    @Test
    public void unreachableUrlIsReported() throws Exception {
        int port;
        // Binding port 0 and closing at once leaves a local port that is almost surely free, so
        // the connection is refused and the generic failure is reported.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        assertEquals("fail: 判断失败！", detect("http://127.0.0.1:" + port + "/play", null));
    }
}
