package com.cyriro.hghkf.LocalServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Loopback HTTP for the server tests: a plain GET client and a JDK upstream server. */
public final class Http {
    final int code;
    final String type;
    final String body;

    private Http(int code, String type, String body) {
        this.code = code;
        this.type = type;
        this.body = body;
    }

    /** GET with "Name: value" request headers; reads the error body too. */
    static Http get(String url, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        for (String h : headers) {
            int i = h.indexOf(':');
            c.setRequestProperty(h.substring(0, i), h.substring(i + 1).trim());
        }
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            in.close();
        }
        return new Http(code, c.getContentType(), out.toString("UTF-8"));
    }

    /** Waits up to 20 s until nothing listens on a fixed port (another test run may hold it). */
    public static void awaitFree(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (ServerSocket probe = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                return;
            } catch (BindException e) {
                Thread.sleep(200);
            }
        }
    }

    /** An upstream on 127.0.0.1: path -> {type, body}; unknown paths get 404. */
    static HttpServer upstream(java.util.Map<String, String[]> pages) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            String[] page = pages.get(ex.getRequestURI().toString());
            byte[] b = page == null ? new byte[0] : page[1].getBytes(StandardCharsets.UTF_8);
            if (page != null) ex.getResponseHeaders().add("Content-Type", page[0]);
            ex.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }
}
