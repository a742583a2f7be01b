/*
 * Implements the danmaku library's ILoader by turning a source string into an AndroidFileSource.
 * The constructor passes its url to load(String), which sends local paths and file URIs to
 * loadFromFile, http(s) URLs to loadFromHttp, and text starting with '<' straight to
 * load(InputStream). All three routes end in load(InputStream), which stores the result that
 * getDataSource returns.
 */
package com.cyriro.hghkf.Widget.Danmu;

import com.github.ralmelia.net.OkHttp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.parser.android.AndroidFileSource;

import okhttp3.Request;
import okhttp3.Response;

public class DanmakuLoader implements ILoader{
    private static final String TAG = "DanmakuLoader";
    private final String url;
    /**
     * Null until a load reaches load(InputStream); each later load replaces it, and a failed or
     * unrecognised source leaves it as it was.
     */
    private AndroidFileSource dataSource;

    /**
     * Loading is eager, so a network source is fetched during construction on the calling thread.
     */
    public DanmakuLoader(String url) {
        this.url = url;
        try{
            load(url);
        }catch(Exception e){
            new StringBuilder().append("Failed to load danmaku from: ").append(url);
        }
    }

    private void loadFromFile(String path) throws FileNotFoundException {
        String filePath = path;
        if (path.startsWith("file:///")) {
            filePath = path.substring(7);
        } else if (path.startsWith("file://")) {
            filePath = path.substring(6);
        } else if (path.startsWith("file:/")) {
            filePath = path.substring(5);
        }
        File file = new File(filePath);
        // A missing or unreadable file loads nothing and throws nothing; the opened stream is
        // handed to AndroidFileSource and not closed here.
        if (file.exists() && file.canRead()) {
            load(new FileInputStream(file));
            new StringBuilder().append("Loaded danmaku from file: ").append(filePath).append(" (").append(file.length()).append(" bytes)");
        } else {
            new StringBuilder().append("Danmaku file not found or not readable: ").append(filePath);
        }
    }

    private void loadFromHttp(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .tag("danmaku")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36")
                .header("Accept", "*/*")
                .build();

        Response response = OkHttp.client().newCall(request).execute();
        try {
            if (!response.isSuccessful() || response.body() == null) {
                new StringBuilder().append("Failed to load danmaku: HTTP ").append(response.code()).append(" from ").append(url);
                return;
            }

            // The body is read fully into memory so the response can be closed in finally while
            // the bytes stay usable; non-2xx, null and empty bodies return without loading.
            byte[] body = response.body().bytes();
            if (body.length == 0) {
                new StringBuilder().append("Empty danmaku body from: ").append(url);
                return;
            }

            load(new ByteArrayInputStream(body));
            String preview = new String(body, 0, Math.min(80, body.length), StandardCharsets.UTF_8);
            new StringBuilder().append("Loaded danmaku from URL: ").append(url).append(" (").append(body.length).append(" bytes), preview=").append(preview);
        } finally {
            response.close();
        }
    }

    @Override
    public void load(String source) {
        try {
            if (source == null || source.isEmpty()) {
                return;
            }

            if (source.startsWith("/") || source.startsWith("file://") || source.startsWith("file:/")) {
                loadFromFile(source);
            } else if (source.startsWith("http")) {
                loadFromHttp(source);
            } else if (source.startsWith("<")) {
                load(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public AndroidFileSource getDataSource() {
        return dataSource;
    }

    @Override
    public void load(InputStream inputStream) {
        dataSource = new AndroidFileSource(inputStream);
    }
}
