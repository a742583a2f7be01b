/*
 * Tests the multi-threaded downloader against a local upstream that serves a fixed 100,003-byte
 * pattern. The upstream answers 403 without the X-Key header, honours Range with 206 and
 * Content-Range, and ignores Range under /full/. Request headers travel as JSON in the URL's
 * Header= query, and the download helper blocks until onFinish. The cases are parallel ranges, a
 * chunked body of unknown length, a failed request ending the progress ticks, a server that
 * ignores ranges, and a resume from per-range .son files left in the target folder.
 */
package com.cyriro.hghkf.LocalServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The length is not a multiple of four, so an even split leaves a remainder for the last
     * range.
     */
    private final byte[] data = new byte[100_003];
    private HttpServer upstream;
    private String origin;

    @Before
    public void setUp() throws Exception {
        // The value only repeats every 256 positions, so a slice written at the wrong offset
        // changes the file's content.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // The key is checked first, so a request without it fails with 403 whatever its path.
            if (!"k".equals(ex.getRequestHeaders().getFirst("X-Key"))) {
                ex.sendResponseHeaders(403, -1);
            } else if (range == null || ex.getRequestURI().getPath().startsWith("/full/")) {
                // No Range, or a server that ignores it: the whole file.
                boolean chunked = ex.getRequestURI().getPath().endsWith("/chunked");
                // A length of 0 makes the JDK server send a chunked body with no Content-Length.
                ex.sendResponseHeaders(200, chunked ? 0 : data.length);
                ex.getResponseBody().write(data);
            } else {
                // Dropping the 6 characters of "bytes=" leaves two inclusive bounds, so 0-24999
                // returns 25000 bytes.
                String[] r = range.substring(6).split("-");
                int from = Integer.parseInt(r[0]);
                int to = Integer.parseInt(r[1]);
                if (from > to) {
                    // A reversed range gets 416 and no body.
                    ex.sendResponseHeaders(416, -1);
                    ex.close();
                    return;
                }
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                ex.sendResponseHeaders(206, to - from + 1);
                ex.getResponseBody().write(data, from, to - from + 1);
            }
            ex.close();
        });
        upstream.start();
        origin = "http://127.0.0.1:" + upstream.getAddress().getPort();
    }

    @After
    public void tearDown() {
        upstream.stop(0);
    }

    /** Starts a download of url into dir and waits for its onFinish. */
    private boolean download(String url, File dir) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The anonymous listener may run on another thread, so it writes into an array; countDown
        // followed by await makes that write visible here.
        boolean[] ok = new boolean[1];
        Downloader downloader = new Downloader(url, dir, "local.mp4");
        downloader.setDownLoadListener(new DownloadListener() {
            @Override public void onReady(String localPlayPath) { }
            @Override public void onProgress(float percent) { }
            @Override public void onFinish(boolean isSuccess) {
                ok[0] = isSuccess;
                done.countDown();
            }
        });
        downloader.start();
        // The test fails after 20 seconds rather than hanging if onFinish never comes.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return ok[0];
    }

    @Test
    public void rangesOfAKnownLengthAreFetchedInParallelWithTheHeadersFromTheUrl() throws Exception {
        File dir = tmp.newFolder("a");
        // The Header= query carries the X-Key the upstream requires.
        assertTrue(download(origin + "/v/file.mp4?Header={\"X-Key\":\"k\"}", dir));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "local.mp4").toPath()));
        // The per-thread progress files are gone once all ranges are in.
        assertEquals(1, dir.list().length);
    }

    @Test
    public void anUnknownLengthIsReadAsOneStreamAndAnErrorIsReported() throws Exception {
        File dir = tmp.newFolder("b");
        assertTrue(download(origin + "/v/chunked?Header={\"X-Key\":\"k\"}", dir));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "local.mp4").toPath()));
        // Without Header the upstream answers 403, so onFinish reports false.
        assertEquals(false, download(origin + "/v/file.mp4", tmp.newFolder("c")));
        // The failure also ends the progress ticks.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aServerThatIgnoresRangesStillGivesEachThreadItsOwnSlice() throws Exception {
        File dir = tmp.newFolder("d");
        // Under /full/ every request gets the whole file with 200, yet the result still matches
        // byte for byte.
        assertTrue(download(origin + "/full/file.mp4?Header={\"X-Key\":\"k\"}", dir));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "local.mp4").toPath()));
    }

    @Test
    public void aResumeAfterAStopFinishesRangesThatWereAlreadyComplete() throws Exception {
        // A stop left range 0 (bytes 0-24999) whole and the other three not begun.
        File dir = tmp.newFolder("e");
        // Only the first 25000 bytes are real and the rest are zeros, so a range that was not
        // fetched again would show up as a mismatch.
        byte[] partial = new byte[data.length];
        System.arraycopy(data, 0, partial, 0, 25000);
        Files.write(new File(dir, "local.mp4").toPath(), partial);
        for (int i = 0; i < 4; i++) {
            // Each i.son holds an int with the bytes done for range i: 25000 for the finished
            // range 0 and 0 for the others.
            try (java.io.DataOutputStream out = new java.io.DataOutputStream(new java.io.FileOutputStream(new File(dir, i + ".son")))) {
                out.writeInt(i == 0 ? 25000 : 0);
            }
        }
        assertTrue(download(origin + "/v/file.mp4?Header={\"X-Key\":\"k\"}", dir));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "local.mp4").toPath()));
    }
}
