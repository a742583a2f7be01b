/*
 * Runs SubscribeManager against a loopback HTTP server. The stored subscribeInfo and customData
 * preferences decide what is fetched and how the results merge into one searchConfig array. The
 * test pumps the main looper until the callback delivers that array. The second test drives
 * JsonMerger.applyRule directly with forbid, close, open and sort rules.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.config.ArrayCallback;
import app.prefs.XmlPreferences;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscribeManagerTest {

    @Test
    public void sectionJoinsUsableSubscriptionsAndTvBoxSourcesWithTheUsersEntriesOverThem() throws Exception {
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path minus its slash becomes the configName, so /a answers a single entry named
            // a. Only /tv answers a TVBox-style spider and sites document.
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] bytes = ("tv".equals(name) ? "{\"spider\":\"http://127.0.0.1:9/a.jar\",\"sites\":[{\"name\":\"S1\",\"type\":3,"
                    + "\"api\":\"csp_One\"},{\"name\":\"S2\",\"type\":3,\"api\":\"csp_Two\"}]}"
                    : "{\"searchConfig\":[{\"configName\":\"" + name + "\"}]}").getBytes();
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Context context = RuntimeEnvironment.getApplication();
        // Expected merge: one gives a and two gives b. tv gives one JarSources entry, and off,
        // marked unusable, contributes nothing. customData's b with usable false overrides the
        // fetched b, and mine is appended. That makes 4 entries.
        XmlPreferences.open(context, "subscribe").edit()
                .putString("subscribeInfo", "{\"one\":{\"url\":\"" + base + "a\"},\"two\":{\"url\":\"" + base + "b\"},"
                        + "\"tv\":{\"type\":\"tvbox\",\"url\":\"" + base + "tv\",\"selectedSources\":[\"S1\"]},"
                        + "\"off\":{\"url\":\"" + base + "c\",\"usable\":false}}")
                .putString("customData", "{\"searchConfig\":[{\"configName\":\"b\",\"usable\":false},{\"configName\":\"mine\"}]}")
                .commit();
        List<JSONArray> answers = new ArrayList<>();
        SubscribeManager manager = SubscribeManager.getInstance(context);
        manager.subscribe("searchConfig", new ArrayCallback() {
            public void onSuccess(Object result) {
                answers.add((JSONArray) result);
            }

            public void onFailure(String error) {
            }
        });
        // Up to 250 rounds of 20 ms, about 5 seconds. Each round idles the main looper so
        // callbacks posted there can run.
        for (int i = 0; i < 250 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.release();
        server.stop(0);
        JSONArray config = answers.get(0);
        assertEquals(4, config.length());
        assertEquals("a", config.getJSONObject(0).getString("configName"));
        assertEquals(false, config.getJSONObject(1).getBoolean("usable"));
        JSONObject tvBox = config.getJSONObject(2);
        assertEquals("JarSources", tvBox.getString("configType"));
        // Only S1 is kept because of selectedSources, and its api csp_One becomes class One.
        assertEquals("[{\"name\":\"S1\",\"class\":\"One\"}]", tvBox.getJSONArray("sources").toString());
        assertEquals("mine", config.getJSONObject(3).getString("configName"));
    }

    @Test
    public void remoteRulesForbidCloseOpenAndSortTheSubscriptions() throws Exception {
        JSONObject info = new JSONObject("{\"a\":{},\"b\":{},\"c\":{\"usable\":false}}");
        JSONObject remote = new JSONObject("{\"forbid\":[\"a\"],\"close\":[\"b\"],\"open\":[\"c\"],\"sort\":[\"c\"]}");
        Context context = RuntimeEnvironment.getApplication();
        // Trace: forbid removes a, close sets b usable false, open sets c usable true, and sort
        // moves c to the front.
        for (String rule : new String[]{"forbid", "close", "open", "sort"}) {
            info = JsonMerger.applyRule(context, rule, remote, info);
        }
        assertEquals("{\"c\":{\"usable\":true},\"b\":{\"usable\":false}}", info.toString());
    }
}
