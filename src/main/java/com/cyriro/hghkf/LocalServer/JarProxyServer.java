/*
 * A local HTTP server that routes each request by path prefix: /proxy goes to the JarLoader's
 * proxy call, /media returns the current media info as JSON, /webparse/ passes the rest of the
 * path to WebParser, and any other path answers 200 "OK". One static instance is started on the
 * first port from 9978 to 9998 that can be opened, and that port is published through Proxy.set,
 * which is where getPort reads it from. For /proxy, when the jar gives no usable success and the
 * "do" type is a media kind, the URL is fetched directly with OkHttp. m3u8 playlists fetched this
 * way have relative entries rewritten to absolute URLs, because relative entries in a playlist
 * served from this local address would otherwise resolve against it. Media info lives in volatile
 * static fields: setMediaInfo writes them and each /media request reads them.
 */
package com.cyriro.hghkf.LocalServer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.cyriro.hghkf.APPApplication;
import com.cyriro.hghkf.LocalServer.NanoHTTPD.NanoHTTPD;
import com.cyriro.hghkf.VideoSearcher.JarEngine.JarLoader;
import com.github.ralmelia.Proxy;
import com.github.ralmelia.net.OkHttp;
import com.github.ralmelia.utils.WebParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

public class JarProxyServer extends NanoHTTPD {
    private static final String TAG = "JarProxyServer";
    private static JarProxyServer instance;
    private JarLoader jarLoader;

    /**
     * Volatile so that values written by setMediaInfo on one thread are seen by the server's
     * request threads without extra locking.
     */
    private static volatile String mediaTitle = "";
    private static volatile String mediaArtist = "";
    private static volatile long mediaDurationMs = 0;

    public static void setMediaInfo(String title, String artist, long durationMs) {
        // Nulls become empty strings, so /media always emits string values for title and artist.
        mediaTitle = title != null ? title : "";
        mediaArtist = artist != null ? artist : "";
        mediaDurationMs = durationMs;
    }

    public static long getMediaDurationMs() {
        return mediaDurationMs;
    }

    public static int getPort() {
        return Proxy.getPort();
    }

    /**
     * Synchronized with stopServer so that two callers cannot both build an instance. If none of
     * the 21 ports can be used, instance stays null and isRunning reports false.
     */
    public static synchronized void startServer(Context context) {
        if (instance != null) return;
        // 在 9978..9998 中寻找可用端口
        for (int port = 9978; port < 9999; port++) {
            try {
                instance = new JarProxyServer(port);
                // Assigned before start(), so request threads launched by the server see the
                // loader already set.
                instance.jarLoader = JarLoader.getInstance(context); // 初始化JarLoader
                instance.start(500);
                // Published only after start() returned without throwing, so getPort reports a
                // port this server holds.
                Proxy.set(port);
                return;
            } catch (Throwable e) {
                // Stops the partly started server before the next port is tried, and nulls
                // instance so a failed attempt never counts as running.
                if (instance != null) try { instance.stop(); } catch (Exception ignored) {}
                instance = null;
            }
        }
    }

    public static synchronized void stopServer() {
        if (instance != null) {
            try {
                instance.stop();
            } catch (Exception ignored) {}
            instance = null;
        }
    }

    public static boolean isRunning() {
        return instance != null && instance.isAlive();
    }

    private JarProxyServer(int port) {
        super(port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.startsWith("/proxy")) {
                return handleProxy(session);
            } else if (uri.startsWith("/media")) {
                return handleMedia();
            } else if (uri.startsWith("/webparse/")) {
                return handleWebParse(session);
            }
            return newFixedLengthResponse(Response.Status.OK, "text/plain", "OK");
        } catch (Throwable e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        }
    }

    /**
     * 回传当前媒体信息。
     */
    private Response handleMedia() {
        // Body sent if building the JSON throws.
        String body = "{\"duration\":0}";
        try {
            JSONObject o = new JSONObject();
            o.put("title", mediaTitle);
            o.put("artist", mediaArtist);
            o.put("duration", mediaDurationMs);
            body = o.toString();
        } catch (Exception ignored) {}
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }

    private Response handleProxy(IHTTPSession session) {
        // Paired with endProxyRequest in the finally block, so every return and every exception
        // closes the bracket.
        APPApplication.beginProxyRequest();
        try {
            Map<String, String> params = new HashMap<>();
            HashMap<String, String> files = new HashMap<>();

            if (session.getMethod() == Method.POST) {
                try {
                    // A body that fails to parse is ignored, and the request goes on with its
                    // query parameters and headers only.
                    session.parseBody(files);
                } catch (Exception ignored) {}
            }

            // Add GET params
            if (session.getParms() != null) {
                // Merge order sets priority: query parameters first, then headers, then the parsed
                // body map, so a later source overwrites a same-named key from an earlier one.
                params.putAll(session.getParms());
            }
            // Add Headers just in case
            if (session.getHeaders() != null) {
                params.putAll(session.getHeaders());
            }
            // Add POST files/params
            params.putAll(files);

            String doType = params.get("do");
            String url = params.get("url");
            // Computed before the jar runs, so the fallback decision depends only on the request's
            // "do" and "url" values.
            boolean directFetchable = !TextUtils.isEmpty(url) && isDirectFetchable(doType);

            Object[] result = null;
            if (jarLoader != null) {
                try {
                    // A jar failure is treated the same as a null result, which lets the direct
                    // fetch below still answer.
                    result = jarLoader.proxy(params);
                } catch (Throwable e) {
                    result = null;
                }
            }

            // The direct fetch is tried unless the jar returned a Response or a tuple of an
            // Integer code below 400 and a String MIME type. For example, {404, "text/plain",
            // body} with do=m3u8 triggers the fetch. If the fetch yields null, the jar's own
            // result is still passed on below.
            if (result == null || !(result[0] instanceof Response
                    || result.length >= 3 && result[0] instanceof Integer && ((Integer) result[0]) < 400
                    && result[1] instanceof String)) {
                // jar proxy 返回 null 或错误，尝试直接下载
                if (directFetchable) {
                    Response directResponse = tryDirectFetch(url, params.get("headers"));
                    if (directResponse != null) {
                        return directResponse;
                    }
                }
            }

            // Checked after the fallback so that the direct fetch can serve a request even when no
            // loader exists.
            if (jarLoader == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "JarLoader not initialized");
            }
            if (result == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Proxy returned null");
            }
            if (result[0] instanceof Response) {
                return (Response) result[0];
            }
            if (result.length >= 3 && result[0] instanceof Integer && result[1] instanceof String) {
                int code = (Integer) result[0];
                String mime = (String) result[1];
                InputStream body = toInputStream(result[2]);
                if (body == null) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Invalid proxy body type");
                }

                // When lookup finds no status for the code, 200 is used.
                Response.Status status = Response.Status.lookup(code);
                // Chunked because the body stream's length is not known.
                Response response = newChunkedResponse(status != null ? status : Response.Status.OK, mime, body);
                if (result.length > 3 && result[3] != null) {
                    // A fourth element that is not a String map throws here. The outer catch turns
                    // that into a 500.
                    @SuppressWarnings("unchecked")
                    Map<String, String> headers = (Map<String, String>) result[3];
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        response.addHeader(entry.getKey(), entry.getValue());
                    }
                }
                return response;
            }

            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Invalid proxy result format");
        } catch (Throwable e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.getMessage());
        } finally {
            APPApplication.endProxyRequest();
        }
    }

    private Response handleWebParse(IHTTPSession session) {
        try {
            String uri = session.getUri();
            String spec = uri.substring("/webparse/".length());
            // 如果原始请求带了查询参数，也拼到 spec 里
            String queryString = session.getQueryParameterString();
            if (!TextUtils.isEmpty(queryString)) {
                // 尝试解码并拼接
                String decoded = queryString;
                try {
                    // "+" is escaped to "%2B" first so that literal plus signs survive decoding
                    // instead of becoming spaces: "a=1+2" becomes "a=1%2B2" and decodes back to
                    // "a=1+2". If decoding fails, the raw query is used.
                    decoded = URLDecoder.decode(decoded.replace("+", "%2B"), "UTF-8");
                } catch (Exception e) { /* ignore */ }
                spec = spec + "?" + decoded;
            }
            String html = WebParser.parse(spec, session.getHeaders());
            // The length is given in UTF-8 bytes, so the Content-Length stays right for non-ASCII
            // HTML.
            byte[] data = html.getBytes(StandardCharsets.UTF_8);
            return newFixedLengthResponse(Response.Status.OK,
                    "text/html; charset=utf-8",
                    new ByteArrayInputStream(data), data.length);
        } catch (Throwable e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "");
        }
    }

    /**
     * Returns null for any body type other than InputStream, byte[] or String. The caller answers
     * that case with a 500.
     */
    private static InputStream toInputStream(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof InputStream) {
            return (InputStream) value;
        }
        if (value instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) value);
        }
        if (value instanceof String) {
            return new ByteArrayInputStream(((String) value).getBytes(StandardCharsets.UTF_8));
        }
        return null;
    }

    /**
     * 判断请求类型是否可以直接通过OkHttp下载
     */
    private boolean isDirectFetchable(String doType) {
        if (TextUtils.isEmpty(doType)) {
            return false;
        }
        // Compared case-insensitively, so "M3U8" and "m3u8" both qualify.
        return "m3u8".equalsIgnoreCase(doType) || "ts".equalsIgnoreCase(doType) ||
                "video".equalsIgnoreCase(doType) || "live".equalsIgnoreCase(doType);
    }

    /**
     * 直接使用OkHttp下载URL内容（适用于普通m3u8链接）
     */
    private Response tryDirectFetch(String url, String headersBase64) {
        try {
            if (!url.startsWith("http")) {
                return null;
            }

            OkHttpClient client = OkHttp.client();
            Request.Builder requestBuilder = new Request.Builder().url(url);

            // 解析headers
            if (!TextUtils.isEmpty(headersBase64)) {
                try {
                    // The headers value is Base64 of newline-separated "Name: value" lines. Lines
                    // whose first colon is missing or at position 0 are skipped. A decoding error
                    // stops parsing, and the request goes out with whatever headers were already
                    // set.
                    String headersStr = new String(Base64.decode(headersBase64, Base64.DEFAULT), StandardCharsets.UTF_8);
                    for (String line : headersStr.split("\n")) {
                        int idx = line.indexOf(':');
                        if (idx > 0) {
                            String key = line.substring(0, idx).trim();
                            String value = line.substring(idx + 1).trim();
                            requestBuilder.header(key, value);
                        }
                    }
                } catch (Exception e) {
                    // ignore header parsing errors
                }
            }

            // A blocking call made on the server's request thread.
            okhttp3.Response response = client.newCall(requestBuilder.build()).execute();

            if (response.isSuccessful() && response.body() != null) {
                MediaType mediaType = response.body().contentType();
                String mimeType = mediaType != null ? mediaType.toString() : "application/octet-stream";
                // The whole body is read into memory before the response is closed, so a large
                // segment is buffered in full.
                byte[] bytes = response.body().bytes();
                response.close();

                // m3u8 内容中的相对URL转换为绝对URL
                if (isM3u8Content(url, mimeType)
                        && new String(bytes, 0, Math.min(bytes.length, 1024), StandardCharsets.UTF_8).contains("#EXTM3U")) {
                    String m3u8Content = new String(bytes, StandardCharsets.UTF_8);
                    String rewritten = rewriteM3u8ToAbsolute(m3u8Content, url);
                    bytes = rewritten.getBytes(StandardCharsets.UTF_8);
                    mimeType = "application/vnd.apple.mpegurl";
                }

                return newFixedLengthResponse(Response.Status.OK, mimeType, new ByteArrayInputStream(bytes), bytes.length);
            }
            response.close();
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * 判断下载内容是否是 m3u8
     */
    private boolean isM3u8Content(String url, String mimeType) {
        String urlLower = url.toLowerCase();
        // Any occurrence of "m3u8" matches, including one in the query string. Otherwise the MIME
        // type decides.
        if (urlLower.contains(".m3u8") || urlLower.contains("m3u8")) {
            return true;
        }
        if (mimeType != null) {
            String m = mimeType.toLowerCase();
            return m.contains("mpegurl") || m.contains("m3u");
        }
        return false;
    }

    /**
     * 将 m3u8 内容中的相对 URL 转换为绝对 URL。
     */
    private String rewriteM3u8ToAbsolute(String m3u8Content, String baseUrl) {
        HttpUrl parsed = HttpUrl.parse(baseUrl);
        if (parsed == null) {
            return m3u8Content;
        }
        // 提取基础URL的目录路径
        String basePath = baseUrl;
        int queryStart = baseUrl.indexOf('?');
        int lastSlash = baseUrl.lastIndexOf('/', queryStart >= 0 ? queryStart : baseUrl.length());
        if (lastSlash > 8) {
            basePath = baseUrl.substring(0, lastSlash + 1);
        }
        // 提取 scheme + host + port
        String root = parsed.scheme() + "://" + parsed.host() +
                (parsed.port() != HttpUrl.defaultPort(parsed.scheme()) ? ":" + parsed.port() : "");

        StringBuilder sb = new StringBuilder();
        for (String line : m3u8Content.split("\n")) {
            String trimmed = line.trim();
            // Tag lines carrying URI="..." attributes, such as key or map tags, are resolved
            // separately. All other tag lines and blank lines pass through unchanged.
            if (trimmed.startsWith("#") && trimmed.contains("URI=\"")) {
                // 标签中的 URI 属性转换为绝对 URL
                sb.append(rewriteTagUri(line, parsed)).append("\n");
                continue;
            }
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                // 注释行或空行：直接保留
                sb.append(line).append("\n");
                continue;
            }
            // URL lines are written in trimmed form. Every output line ends with "\n".
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                // 已经是绝对 URL
                sb.append(line).append("\n");
            } else if (trimmed.startsWith("//")) {
                // 省略协议的地址
                sb.append(parsed.scheme()).append(':').append(trimmed).append("\n");
            } else if (trimmed.startsWith("/")) {
                // 相对于根路径
                sb.append(root).append(trimmed).append("\n");
            } else {
                // 相对于当前目录
                sb.append(basePath).append(trimmed).append("\n");
            }
        }
        return sb.toString();
    }

    private static String rewriteTagUri(String line, HttpUrl base) {
        // HttpUrl.resolve handles absolute, root-relative and relative values alike. When it
        // returns null, the value is kept as it was.
        Matcher m = Pattern.compile("URI=\"([^\"]*)\"").matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            HttpUrl abs = base.resolve(m.group(1));
            String uri = abs != null ? abs.toString() : m.group(1);
            // quoteReplacement keeps "$" or "\" in a resolved URL from being read as group
            // references by appendReplacement.
            m.appendReplacement(out, Matcher.quoteReplacement("URI=\"" + uri + "\""));
        }
        m.appendTail(out);
        return out.toString();
    }
}
