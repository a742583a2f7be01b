/*
 * Runs HttpDns against a local HTTP server standing in for the lookup service. The test checks
 * that answers for a known name become address lists, and that a failing or stopped service falls
 * back to the system resolver. setUp resets the singleton and points serviceUrl at the server
 * before any test calls getInstance.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {

    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile int status = 200;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/d", exchange -> {
            // Only dn=cdn.test gets the two ';'-separated addresses. Any other name gets an empty
            // body, sent with length -1, meaning no body.
            byte[] bytes = ("cdn.test".equals(exchange.getRequestURI().getQuery().replace("dn=", ""))
                    ? "10.1.2.3;10.1.2.4" : "").getBytes();
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Clearing the singleton before getInstance makes the next instance pick up this test's
        // serviceUrl instead of one left by an earlier test.
        HttpDns.instance = null;
        HttpDns.serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/d";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void addressesComeFromTheHttpDnsService() throws Exception {
        List<InetAddress> addresses = HttpDns.getInstance(null).lookup("cdn.test");
        assertEquals(2, addresses.size());
        assertEquals("10.1.2.3", addresses.get(0).getHostAddress());
        // The returned address keeps the looked-up name as its host name.
        assertEquals("cdn.test", addresses.get(0).getHostName());
    }

    @Test
    public void failingServiceFallsBackToTheSystemResolver() throws Exception {
        status = 500;
        // With a 500 answer the lookup still succeeds through the system resolver. Stopping the
        // server then shows that a refused connection takes the same fallback.
        assertTrue(HttpDns.getInstance(null).lookup("localhost").get(0).isLoopbackAddress());
        server.stop(0);
        assertTrue(HttpDns.getInstance(null).lookup("localhost").get(0).isLoopbackAddress());
    }
}
