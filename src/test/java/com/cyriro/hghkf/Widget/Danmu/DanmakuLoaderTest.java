/*
 * Serves a danmaku XML payload from a local HttpServer and checks that DanmakuLoader fetches it
 * and DanmakuParser turns each d element into a timed BaseDanmaku. In each p attribute, the first
 * field gives the time in seconds, the second the display type and the fourth the RGB colour. A
 * second context answering 404 checks what the loader returns when the fetch fails.
 */
package com.cyriro.hghkf.Widget.Danmu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;

@RunWith(RobolectricTestRunner.class)
public class DanmakuLoaderTest {

    // The shape the danmaku server serves.
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<i><chatid>0</chatid><source>k-v</source>\n"
            + "<d p=\"1.5,1,25,16777215\">第一条</d>\n"
            + "<d p=\"12,5,25,16711680\">Tom &amp; Jerry</d>\n"
            + "<d p=\"bad,1,25,0\">skipped</d>\n"
            + "<d p=\"63.25,4,30,0\">bottom</d>\n"
            + "</i>";

    @Test
    public void turnsAServedPayloadIntoTimedItems() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress before
        // any URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/danmu/get", exchange -> {
            byte[] body = XML.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The element whose time is "bad" is dropped, so four d elements yield three items.
            Danmakus items = parse(new DanmakuLoader(base + "/danmu/get?url=x"));
            assertEquals(3, items.size());
            // Worked case: "1.5" becomes 1500 ms and type 1 scrolls right to left. Colour 16777215
            // is 0xFFFFFF and comes back with full alpha as 0xFFFFFFFF.
            check(items.get(0), 1500, BaseDanmaku.TYPE_SCROLL_RL, "第一条", 0xFFFFFFFF);
            // Type 5 is fixed at the top, colour 16711680 becomes 0xFFFF0000, and the "&amp;"
            // entity is unescaped.
            check(items.get(1), 12000, BaseDanmaku.TYPE_FIX_TOP, "Tom & Jerry", 0xFFFF0000);
            check(items.get(2), 63250, BaseDanmaku.TYPE_FIX_BOTTOM, "bottom", 0xFF000000);
            // The black bottom item (type 4) is expected to get a white text shadow.
            assertEquals(0xFFFFFFFF, items.get(2).textShadowColor);

            // A non-200 answer leaves the loader with a null data source.
            assertNull(new DanmakuLoader(base + "/missing").getDataSource());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * The parser must load a data source before setConfig, whose result is then asked for the
     * parsed items.
     */
    private static Danmakus parse(DanmakuLoader loader) {
        DanmakuParser parser = new DanmakuParser();
        parser.load(loader.getDataSource());
        return parser.setConfig(DanmakuContext.create()).getDanmakus();
    }

    private static void check(BaseDanmaku item, long time, int type, String text, int color) {
        assertEquals(time, item.getTime());
        assertEquals(type, item.getType());
        assertEquals(text, item.text);
        assertEquals(color, item.textColor);
    }
}
