package com.github.ralmelia.net;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The spider host API's shared OkHttpClient: the app and the plug-ins build on one client, so they
 * share its connection pool.
 */
public final class OkHttp {

    private static volatile OkHttpClient client;

    private OkHttp() {
    }

    public static OkHttpClient client() {
        if (client == null) {
            synchronized (OkHttp.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }

    /** A GET of url with the given headers (may be null). */
    public static Call newCall(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return client().newCall(builder.build());
    }

    /** The body of a GET of url as text; an error status throws. */
    public static String string(String url) throws IOException {
        try (Response response = newCall(url, null).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().string();
        }
    }
}
