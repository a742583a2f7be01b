/*
 * Answers two HTTP paths with danmaku XML, and every miss or error still gets status OK with an
 * empty body. /danmu/get takes a video page address from the query string, while /danmu/auto first
 * turns a show name and episode into a page address through a search API. Both paths then try the
 * danmaku APIs in order, keep the first usable JSON, drop spam lines and escape the rest into XML.
 * The static start and stop methods share one instance under the class lock, and all outbound
 * requests go through httpGet.
 */
package com.cyriro.hghkf.LocalServer;

import android.text.TextUtils;

import com.cyriro.hghkf.LocalServer.NanoHTTPD.NanoHTTPD;
import com.github.ralmelia.net.OkHttp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地弹幕服务：端口 1314；多源弹幕聚合，输出 B 站 XML。
 */
public class DanmuApiServer extends NanoHTTPD {
    private static final String TAG = "DanmuApiServer";
    /**
     * Single running server; it is only read or written inside the synchronized start and stop
     * methods.
     */
    private static DanmuApiServer instance;
    private static final int PORT = 1314;

    /**
     * Priority order: each template has one %s that takes the URL-encoded page address.
     */
    private static final String[] DANMU_APIS = new String[]{
            "https://danmu.huaqi.pro/?url=%s",
            "https://dmku.hls.one/?ac=dm&url=%s",
            "https://danmu.zxz.ee/?type=json&id=%s",
            "https://dm.ruyijx.com/?ac=dm&url=%s"
    };

    /**
     * A comment whose text contains any of these substrings is dropped.
     */
    private static final String[] SPAM_WORDS = new String[]{"请遵守弹幕礼仪", "官方弹幕库", "未传入链接调用", "弹幕列队", "火花剧场", "云烟小助手", "微信公众号"};

    private DanmuApiServer() { super(PORT); }

    public static synchronized void startServer() {
        if (instance != null) return;
        try {
            instance = new DanmuApiServer();
            // If construction or start throws, instance is reset to null so a later call can try
            // again.
            instance.start(500);
        } catch (Throwable e) { instance = null; }
    }

    public static synchronized void stopServer() {
        if (instance != null) { try { instance.stop(); } catch (Exception ignored) {} instance = null; }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if ("/danmu/get".equals(uri)) return handleGet(session);
            if ("/danmu/auto".equals(uri)) return handleAuto(session);
        } catch (Throwable t) {
            // 出错时返回空 XML
        }
        // Unknown paths and any exception from a handler both end up here, so clients never see an
        // error status.
        return xmlResponse("");
    }

    private Response handleGet(IHTTPSession session) {
        String url = extractUrlParam(session.getQueryParameterString());
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) return xmlResponse("");
        String xml = jsonToBiliXml(fetchDanmuJson(url));
        return xmlResponse(xml);
    }

    private Response handleAuto(IHTTPSession session) {
        Map<String, String> p = session.getParms();
        String name = p.get("name");
        // A missing or non-numeric episode falls back to 1, because parseInt catches the
        // exception, including the one thrown on null.
        int episode = parseInt(p.get("episode"), 1);
        if (TextUtils.isEmpty(name)) return xmlResponse("");
        String vodPageUrl = resolveVodPageUrl(name, episode);
        if (TextUtils.isEmpty(vodPageUrl)) return xmlResponse("");
        String xml = jsonToBiliXml(fetchDanmuJson(vodPageUrl));
        return xmlResponse(xml);
    }

    /** 从 "url=https%3A%2F%2F.." / "url=http://.." 中提取原始地址；约定 url 为最后一个参数 */
    public static String extractUrlParam(String q) {
        if (q == null) return "";
        int i = q.indexOf("url=");
        if (i < 0) return "";
        String rest = q.substring(i + 4);
        // url 后若还有 &format=xxx 则截断
        int ix = rest.lastIndexOf("&format=");
        if (ix >= 0) rest = rest.substring(0, ix);
        int ix2 = rest.lastIndexOf("&platform=");
        if (ix2 >= 0) rest = rest.substring(0, ix2);
        if (rest.startsWith("http://") || rest.startsWith("https://")) return rest;
        try { return URLDecoder.decode(rest, "UTF-8"); } catch (Exception ignored) { return rest; }
    }

    private static String fetchDanmuJson(String videoUrl) {
        String enc;
        try { enc = URLEncoder.encode(videoUrl, "UTF-8"); } catch (Exception e) { return ""; }
        // The first response that looks like a JSON object with a "danmuku" key wins. With a
        // 12-second cap per call, four failing APIs can take up to 48 seconds.
        for (String tpl : DANMU_APIS) {
            String api = String.format(tpl, enc);
            try {
                String s = httpGet(api, 12);
                if (!TextUtils.isEmpty(s) && s.startsWith("{") && s.contains("\"danmuku\"")) {
                    return s;
                }
            } catch (Exception e) {
                // 尝试下一个接口
            }
        }
        return "";
    }

    // ---------- 调用 360 搜索 API 解析剧集映射 ----------

    private static String resolveVodPageUrl(String vodName, int episode) {
        try {
            String category = "";
            // The media duration reported by JarProxyServer picks the category filter. For
            // example, 45 minutes gives the middle label, so rows whose cat_name differs are
            // skipped, and a zero or unknown duration disables the filter.
            long ms = JarProxyServer.getMediaDurationMs();
            long minutes = ms / 1000 / 60;
            if (minutes <= 0) category = "";
            else if (minutes < 30) category = "动漫";
            else if (minutes < 70) category = "电视剧";
            else category = "电影";

            String qs = String.format(
                    "https://api.so.360kan.com/index?force_v=1&kw=%s&from=&pageno=1&v_ap=1&tab=all",
                    URLEncoder.encode(vodName, "UTF-8"));
            String body = httpGet(qs, 10);
            if (TextUtils.isEmpty(body)) return "";

            JSONObject root = new JSONObject(body);
            JSONObject data = root.optJSONObject("data");
            if (data == null) return "";
            JSONObject longData = data.optJSONObject("longData");
            if (longData == null) return "";
            JSONArray rows = longData.optJSONArray("rows");
            if (rows == null || rows.length() == 0) return "";

            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String catName = row.optString("cat_name");
                // A row that is skipped or yields no URL does not stop the search; the next row is
                // tried.
                if (!TextUtils.isEmpty(category) && !category.equals(catName)) continue;

                String url;
                if ("电影".equals(catName)) {
                    url = pickMoviePlaylink(row.optJSONObject("playlinks"));
                } else {
                    JSONArray plinks = row.optJSONArray("seriesPlaylinks");
                    if (plinks == null || plinks.length() == 0) continue;
                    // Episodes are 1-based: episode 3 reads index 2, and 0 or negative values
                    // clamp to index 0. A row with too few links is skipped.
                    int idx = Math.max(episode, 1) - 1;
                    if (idx >= plinks.length()) continue;
                    JSONObject item = plinks.optJSONObject(idx);
                    url = item != null ? item.optString("url") : "";
                }
                if (!TextUtils.isEmpty(url)) return cleanVendorUrl(url);
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String pickMoviePlaylink(JSONObject playlinks) {
        if (playlinks == null) return "";
        // The first non-empty link among these four keys, in this fixed order, is used.
        String[] order = {"qq", "qiyi", "youku", "imgo"};
        for (String k : order) {
            String u = playlinks.optString(k);
            if (!TextUtils.isEmpty(u)) return u;
        }
        return "";
    }

    /** 规范化各平台播放页地址 */
    private static String cleanVendorUrl(String url) {
        if (url.contains("v.qq.com") || url.contains("www.iqiyi.com") || url.contains("www.mgtv.com")) {
            int idx = url.indexOf(".html");
            // Drops everything after ".html", for example a query string, so the page address is
            // stable.
            if (idx != -1) return url.substring(0, idx + 5);
        }
        if (url.contains("v.youku.com")) {
            int idx = url.indexOf("vid=");
            if (idx != -1) {
                int end = url.indexOf('&', idx + 4);
                // The vid value runs up to the next '&' or to the end; for example "vid=ABC&x=1"
                // becomes a show page ending in "id_ABC.html".
                String vid = url.substring(idx + 4, end == -1 ? url.length() : end);
                if (!TextUtils.isEmpty(vid)) return "https://v.youku.com/v_show/id_" + vid + ".html";
            }
        }
        return url;
    }

    // ---------- JSON -> B 站 XML ----------

    private static String jsonToBiliXml(String json) {
        if (TextUtils.isEmpty(json)) return "";
        try {
            JSONObject root = new JSONObject(json);
            // Each element is expected to be an array with the time at index 0 and the text at
            // index 4; other shapes are skipped.
            JSONArray arr = root.optJSONArray("danmuku");
            if (arr == null || arr.length() == 0) return "";

            // The JSON length is only a capacity estimate for the builder.
            StringBuilder sb = new StringBuilder(json.length());
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<i><chatserver></chatserver><chatid>0</chatid><mission>0</mission>")
              .append("<maxlimit>1500</maxlimit><state>0</state><real_name>0</real_name><source>k-v</source>\n");
            // This fixed entry is written before any parsed item and is not counted in added.
            sb.append("<d p=\"30,1,25,16711680\"></d>\n");

            int added = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONArray item = arr.optJSONArray(i);
                if (item == null) continue;
                String text = item.optString(4);
                if (TextUtils.isEmpty(text) || isSpam(text)) continue;
                String time = item.optString(0);
                if (TextUtils.isEmpty(time)) continue;
                // Only the time varies per entry; the other three p values are constant.
                sb.append("<d p=\"").append(time).append(",1,25,16777215\">")
                  .append(escapeXml(text)).append("</d>\n");
                added++;
            }
            sb.append("</i>");
            // If no item survived filtering, an empty string is returned even though a header was
            // built.
            return added > 0 ? sb.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isSpam(String t) {
        for (String s : SPAM_WORDS) if (t.contains(s)) return true;
        return false;
    }

    private static String escapeXml(String s) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------- 工具 ----------

    private static String httpGet(String url, int timeoutSec) throws IOException {
        // The "danmu.server" property (a test or try) points every outside API at this machine.
        String local = System.getProperty("danmu.server");
        if (local != null) url = local + url.substring(url.indexOf('/', url.indexOf("://") + 3));
        // Derives a client from the shared OkHttp client so each caller can set its own total call
        // timeout.
        OkHttpClient client = OkHttp.client().newBuilder()
                .callTimeout(timeoutSec, TimeUnit.SECONDS)
                .build();
        Request req = new Request.Builder().url(url)
                .header("User-Agent", "okhttp/3.15")
                .build();
        // Try-with-resources closes the response. A non-2xx status or a missing body yields ""
        // rather than an exception.
        try (okhttp3.Response rsp = client.newCall(req).execute()) {
            if (!rsp.isSuccessful() || rsp.body() == null) return "";
            return rsp.body().string();
        }
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private Response xmlResponse(String body) {
        // The length is taken from the UTF-8 bytes, not the character count, since multi-byte text
        // would otherwise be truncated.
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        return newFixedLengthResponse(Response.Status.OK,
                "application/xml; charset=utf-8", new ByteArrayInputStream(b), b.length);
    }
}
