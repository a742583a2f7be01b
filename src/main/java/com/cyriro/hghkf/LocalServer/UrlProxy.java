/*
 * Relays each local request on port 5555 to one remote origin, either directly or through an HTTP
 * proxy. The constructor splits the target URL into urlBase (scheme and authority) and urlHost.
 * getProxyUrl swaps that host for the local address. serve forwards the request path and query to
 * response(), which re-requests on 301 or 302 and falls back to a 404 page on errors.
 */
package com.cyriro.hghkf.LocalServer;

import com.cyriro.hghkf.LocalServer.NanoHTTPD.NanoHTTPD;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class UrlProxy extends NanoHTTPD {

    private static final String TAG = "UrlProxy";
    private String url;
    private String urlBase;
    private String urlHost;
    private String proxyHost;
    private int proxyPort;

    public UrlProxy(String url, String proxyHost, int proxyPort) {
        super("0.0.0.0", 5555);
        this.url = url;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.urlBase = url.substring(0, url.indexOf("/", url.indexOf("://") + 3));
        this.urlHost = urlBase.substring(urlBase.lastIndexOf("/") + 1);
    }

    public String getProxyUrl() {
        // String.replace swaps every occurrence of the host text, not only the one in the
        // authority.
        String proxyUrl = url.replace(urlHost, "0.0.0.0:5555");
        return proxyUrl;
    }

    public Response response(String path) {
        try {
            URL toLink = new URL(urlBase + path);
            HttpURLConnection connection;
            // A null or empty proxyHost means a direct connection.
            if (proxyHost == null || proxyHost.equals("")) {
                connection = (HttpURLConnection) toLink.openConnection();
            } else {
                InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
                Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
                connection = (HttpURLConnection) toLink.openConnection(proxy);
            }
            if (connection == null) {
                return null;
            } else {
                // Only 301 and 302 are followed. The Location value is treated as a path and
                // appended to urlBase again by the recursive call.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                        || connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String nextPath = connection.getHeaderField("Location");
                    return response(nextPath);
                } else {
                    // The reply is always 200 with the upstream type and length. For an upstream
                    // status of 400 or more, HttpURLConnection's getInputStream throws
                    // IOException, which leads to the 404 page.
                    return newFixedLengthResponse(Response.Status.OK, connection.getContentType(), connection.getInputStream(), connection.getContentLength());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The page names the configured target URL, not the requested path.
        return response404(url);
    }

    public Response response404(String url) {
        String msg = "404 " + url + " not find";
        String buffer = "<!DOCTYPE html><html><body>" + msg + "</body></html>\n";
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, buffer);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // NanoHTTPD keeps the last query string of a kept-alive connection: only a request with
        // parameters of its own has one.
        String query = session.getParameters().isEmpty() ? "" : "?" + session.getQueryParameterString();
        return response(session.getUri() + query);
    }
}
