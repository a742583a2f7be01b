package com.cyriro.hghkf.LocalServer;

import android.text.TextUtils;

import com.cyriro.hghkf.LocalServer.NanoHTTPD.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalVideoProxy extends NanoHTTPD {
    private static final String TAG = "LocalVideoProxy";
    private String baseUrl = "";
    // The folder of the file that proxy() last handed out, which is all it serves.
    private String proxiedDir;

    public LocalVideoProxy() {
        super("0.0.0.0", 2326);
    }

    public String proxy(String source) {
        return this.proxy(source, "0.0.0.0");
    }

    public String proxy(String source, String localIP) {
        // http(s) sources are returned as they are and are not served here.
        if (source.startsWith("http")) {
            return source;
        }
        String path = source.startsWith("file://") ? source.substring(7) : source;
        proxiedDir = new File(path).getParent();
        // With baseUrl empty, serve's new File("" + uri) resolves this absolute path directly.
        return "http://" + localIP + ":2326" + path;
    }

    public String proxyLocalUrl(String localUri) {
        baseUrl = localUri.substring(7, localUri.lastIndexOf("/"));
        return "http://0.0.0.0:2326" + localUri.substring(localUri.lastIndexOf("/"));
    }

    @Override
    public Response serve(IHTTPSession session) {
        String ext;
        if (session.getUri().endsWith(".key")) {
            ext = "application/octet-stream";
        } else if (session.getUri().endsWith(".m3u8")) {
            ext = "application/vnd.apple.mpegurl";
        } else if (session.getUri().endsWith(".ts")) {
            ext = "video/mp2t";
        } else {
            // Any other extension is served as video/mp4.
            ext = "video/mp4";
        }

        final File file = new File(baseUrl + session.getUri());
        if (file.exists() && isInsideBase(file)) {
            try {
                InputStream inputStream = new FileInputStream(file);
                return newFixedLengthResponse(Response.Status.OK, ext, inputStream, file.length());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response404(session);
    }

    private boolean isInsideBase(File file) {
        try {
            // Canonical paths resolve ".." and symlinks before comparing. The trailing separator
            // keeps a sibling such as "/sdcard/v2" from matching the base "/sdcard/v".
            String base = baseUrl.isEmpty() ? proxiedDir : baseUrl;
            if (base == null) return false;
            String basePath = new File(base).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public Response response404(IHTTPSession session) {
        // The URI is HTML-encoded because it is echoed inside an HTML body.
        String msg = "404 " + TextUtils.htmlEncode(session.getUri()) + " not find";
        String body = "<!DOCTYPE html><html><body>" + msg + "</body></html>\n";
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, body);
    }
}
