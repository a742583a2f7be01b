/*
 * Resolves host names for OkHttp by asking an HTTP DNS service first and falling back to the
 * system resolver. lookup sends a GET to serviceUrl with the host as the dn query parameter
 * through one lazily built client, then hands the body text to IpAddressParser. That client forces
 * a Cache-Control header on every response and, when a context is present, keeps responses in a 5
 * MiB disk cache under the app cache directory, so repeat lookups of one host can be served
 * without the network.
 */
package app.dns;

import app.ads.IpAddressParser;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpDns implements Dns {

    public static HttpDns instance;
    /** The HTTP DNS service asked first; the system property httpdns.url points it elsewhere (tests, tries). */
    public static String serviceUrl = System.getProperty("httpdns.url", "http://119.29.29.29/d");
    public OkHttpClient client;
    public final Context context;

    /**
     * Replaces the header on the network response so the cache keeps each answer for 600 seconds,
     * whatever the service itself sent.
     */
    public static Response addCacheControl(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request()).newBuilder().header("Cache-Control", "max-age=600").build();
    }

    @Override
    public List<InetAddress> lookup(String hostName) throws UnknownHostException {
        HttpUrl request_url = HttpUrl.get(serviceUrl).newBuilder()
                .addQueryParameter("dn", hostName)
                .build();
        Request request = new Request.Builder()
                .url(request_url)
                .get()
                .build();
        Response response = null;
        try {
            response = getClient().newCall(request).execute();
            ResponseBody body = response.body();
            if (body != null) {
                String content = body.string();
                if (!TextUtils.isEmpty(content)) {
                    try {
                        List<InetAddress> inetAddresses = IpAddressParser.parseAddresses(hostName, content);
                        // A null or empty parse result ends in the system resolver below, as do an
                        // empty body, an IOException and a parse exception; the finally block
                        // closes the response on every path, including this early return.
                        if (inetAddresses != null && inetAddresses.size() > 0) {
                            return inetAddresses;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        // Fall back to the system resolver when the HTTP lookup yields nothing
        return Dns.SYSTEM.lookup(hostName);
    }

    public HttpDns(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept; later calls get the same object whatever context
     * they pass.
     */
    public static synchronized HttpDns getInstance(Context context) {
        if (instance == null) {
            instance = new HttpDns(context);
        }
        return instance;
    }

    public final synchronized OkHttpClient getClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addNetworkInterceptor(chain -> addCacheControl(chain));
            if (context != null) {
                File cacheDir = context.getCacheDir();
                builder.cache(new Cache(new File(cacheDir, "httpdns"), 5 * 1024 * 1024));
            }
            client = builder.build();
        }
        return client;
    }
}
