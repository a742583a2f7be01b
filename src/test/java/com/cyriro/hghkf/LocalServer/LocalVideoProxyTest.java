package com.cyriro.hghkf.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LocalVideoProxyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final LocalVideoProxy proxy = new LocalVideoProxy();

    @After
    public void stop() {
        proxy.stop();
    }

    @Test
    public void servesALocalFileByTheUrlItGives() throws Exception {
        File file = new File(tmp.newFolder("movies"), "movie.mp4");
        Files.write(file.toPath(), "MP4DATA".getBytes());
        File other = tmp.newFile("other.mp4");
        String url = proxy.proxy("file://" + file.getAbsolutePath(), "127.0.0.1");
        Http.awaitFree(2326);
        proxy.start();
        Http r = Http.get(url);
        assertEquals("video/mp4", r.type);
        assertEquals("MP4DATA", r.body);
        // Only the proxied file's folder is served, not any path of this machine.
        assertEquals(404, Http.get("http://127.0.0.1:2326" + other.getAbsolutePath()).code);
    }

    @Test
    public void servesFilesBesideTheProxiedOneAndNothingOutside() throws Exception {
        File dir = tmp.newFolder("video");
        Files.write(new File(dir, "index.m3u8").toPath(), "#EXTM3U\nseg0.ts\n".getBytes());
        Files.write(new File(dir, "seg0.ts").toPath(), "0123456789".getBytes());
        Files.write(tmp.newFile("secret.mp4").toPath(), "secret".getBytes());

        String url = proxy.proxyLocalUrl("file://" + dir.getAbsolutePath() + "/index.m3u8");
        assertEquals("http://0.0.0.0:2326/index.m3u8", url);
        Http.awaitFree(2326);
        proxy.start();
        String base = "http://127.0.0.1:2326";

        Http playlist = Http.get(base + "/index.m3u8");
        assertEquals(200, playlist.code);
        assertEquals("application/vnd.apple.mpegurl", playlist.type);
        assertEquals("#EXTM3U\nseg0.ts\n", playlist.body);

        // A ranged request still gets the whole file: the proxy answers 200 with every byte.
        Http seg = Http.get(base + "/seg0.ts", "Range: bytes=4-");
        assertEquals(200, seg.code);
        assertEquals("video/mp2t", seg.type);
        assertEquals("0123456789", seg.body);

        Http missing = Http.get(base + "/seg9.ts");
        assertEquals(404, missing.code);
        assertTrue(missing.body.contains("404 /seg9.ts not find"));
        assertEquals(404, Http.get(base + "/../secret.mp4").code);
    }
}
