/*
 * Checks ConfigManager against a loopback server that serves Config.json and is registered as the
 * only active server. The served document holds an object under renew and an array under home.
 * Callbacks push strings into answers, and next() pumps the main looper until one arrives, so each
 * load is compared by outcome and message. The status field lets a test turn the same response
 * into a server error.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import DorveLix.ServerConfig;

import app.config.ArrayCallback;
import app.config.ObjectCallback;

import com.cyriro.hghkf.APPApplication;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    private HttpServer server;
    /**
     * volatile because the server thread reads it while the test thread changes it.
     */
    private volatile int status = 200;
    private ConfigManager manager;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Config.json", exchange -> {
            byte[] bytes = "{\"renew\":{\"versionName\":\"2.0\"},\"home\":[{\"name\":\"a\"}]}".getBytes();
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // A single entry at index 0, matching serverIndex, points the manager at the loopback
        // Config.json.
        ServerConfig.activeServers = new String[][]{{"local", "http://127.0.0.1:" + server.getAddress().getPort() + "/Config.json"}};
        APPApplication.serverIndex = 0;
        manager = ConfigManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        manager.release();
        server.stop(0);
    }

    /**
     * Success records the versionName, failure the message, so both outcomes compare as plain
     * strings.
     */
    private ObjectCallback objectCallback() {
        return new ObjectCallback() {
            public void onSuccess(Object result) {
                answers.add("ok " + ((JSONObject) result).optString("versionName"));
            }

            public void onFailure(String error) {
                answers.add("failed " + error);
            }
        };
    }

    /**
     * If nothing arrives within about 5 seconds, remove(0) on the empty list throws and the test
     * fails.
     */
    private String next() throws InterruptedException {
        for (int i = 0; i < 250 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.remove(0);
    }

    @Test
    public void namedConfigReachesItsCallback() throws Exception {
        manager.loadConfig("renew", objectCallback());
        assertEquals("ok 2.0", next());
        // home is an array, so it goes through the ArrayCallback overload and its first entry's
        // name is read.
        manager.loadConfig("home", true, new ArrayCallback<JSONArray>() {
            public void onSuccess(JSONArray result) {
                answers.add("ok " + result.optJSONObject(0).optString("name"));
            }

            public void onFailure(String error) {
                answers.add("failed " + error);
            }
        });
        assertEquals("ok a", next());
    }

    @Test
    public void missingConfigAndServerErrorAreReportedAsFailures() throws Exception {
        manager.loadConfig("popup", objectCallback());
        // A key absent from Config.json fails with its name in the message.
        assertEquals("failed no config popup", next());
        // The body is still sent with status 500, yet the load is reported as a failure.
        status = 500;
        manager.loadConfig("renew", objectCallback());
        assertEquals("failed network is connected but get response failure", next());
    }
}
