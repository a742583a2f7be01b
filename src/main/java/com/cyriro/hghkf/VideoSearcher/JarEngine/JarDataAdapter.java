package com.cyriro.hghkf.VideoSearcher.JarEngine;

import com.github.ralmelia.Proxy;
import com.github.ralmelia.utils.Util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JAR 返回数据适配器
 * 将各种格式的 JAR 返回数据统一转换为标准字段
 *
 * 支持的 JAR 返回字段：
 * - TVBox: vod_id, vod_name, vod_pic, vod_remarks, vod_play_from, vod_play_url
 * - 简版: id, name, pic, remarks, playFrom, playUrl
 * - 通用: list, url, parse, header, danmaku, sub
 */
public class JarDataAdapter {

    private static final String TAG = "JarDataAdapter";

    /**
     * Volatile so a list set on one thread is visible to readers on another. It is written and
     * cleared together with sLastDanmakuJarKey by the methods at the end.
     */
    private static volatile java.util.List<DanmakuInfo> sLastDanmakuList;
    /**
     * Holds Util.md5 of the jar key, not the key itself, and is null when no key was given.
     */
    private static volatile String sLastDanmakuJarKey;

    // ==================== 数据模型 ====================

    public static class SearchItem {
        /**
         * parseSearchResult fills every field from optString with "" fallbacks, so none of them
         * ends up null.
         */
        public String id;
        public String name;
        public String cover;
        public String remark;
        public String year;

        @Override
        public String toString() {
            return "SearchItem{id='" + id + "', name='" + name + "', remark='" + remark + "'}";
        }
    }

    public static class DetailInfo {
        /**
         * These fields stay null when parsing stops early, for example on empty input or an empty
         * list, while episodes is always a non-null list.
         */
        public String id;
        public String name;
        public String cover;
        public String desc;
        public String year;
        public String area;
        public String type;
        public String actor;
        public String director;
        /**
         * Episodes from all play sources go into this one list, told apart by Episode.group.
         */
        public List<Episode> episodes = new ArrayList<>();

        @Override
        public String toString() {
            return "DetailInfo{id='" + id + "', name='" + name + "', episodes=" + episodes.size() + "}";
        }
    }

    public static class Episode {
        public String group;
        public String name;
        /**
         * It has the form "source|rawUrl", with the source name prepended by parseDetailResult.
         */
        public String url;

        public Episode(String group, String name, String url) {
            this.group = group;
            this.name = name;
            this.url = url;
        }

        @Override
        public String toString() {
            return "Episode{group='" + group + "', name='" + name + "'}";
        }
    }

    public static class PlayInfo {
        /**
         * This is null when the input is null or empty, and "" when the JSON parsed but held no
         * usable URL key.
         */
        public String url;
        public String type;
        public boolean parse;
        /**
         * This is the raw jx value; 1 also forces parse to true.
         */
        public int jx;
        /**
         * It is set only from a header object or a string starting with "{"; otherwise it stays
         * null.
         */
        public String header;
        public String sub;
        /**
         * This is null rather than empty when no usable danmaku entry exists.
         */
        public List<DanmakuInfo> danmakuList;
        /**
         * The raw "playUrl" field is kept even when url was taken from it as the fallback.
         */
        public String playUrl;

        @Override
        public String toString() {
            return "PlayInfo{url='" + url + "', type='" + type + "', parse=" + parse + ", jx=" + jx + "}";
        }
    }

    public static class DanmakuInfo {
        public String name;
        /**
         * It is either a URL or the XML content itself prefixed with "inline-xml:".
         */
        public String url;

        public DanmakuInfo(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    // ==================== 搜索结果解析 ====================

    public static List<SearchItem> parseSearchResult(String jsonStr) {
        List<SearchItem> result = new ArrayList<>();
        if (jsonStr == null || jsonStr.isEmpty()) return result;
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray list = json.optJSONArray("list");
            if (list == null) return result;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) continue;
                SearchItem searchItem = new SearchItem();

                // The vod_ key wins whenever it is present, even with an empty value, so
                // {"vod_id":"","id":"7"} gives an empty id and the item is dropped below. Numeric
                // values come back as strings.
                searchItem.id = item.optString("vod_id",
                        item.optString("id", ""));
                searchItem.name = item.optString("vod_name",
                        item.optString("name", ""));
                searchItem.cover = item.optString("vod_pic",
                        item.optString("pic", ""));
                searchItem.remark = item.optString("vod_remarks",
                        item.optString("remarks", ""));
                searchItem.year = item.optString("vod_year",
                        item.optString("year", ""));

                // Items lacking an id or a name are skipped, so the result can be shorter than the
                // list.
                if (!searchItem.id.isEmpty() && !searchItem.name.isEmpty()) {
                    result.add(searchItem);
                }
            }
        } catch (Exception e) { Log.e(TAG, "parseSearchResult failed", e); }
        return result;
    }

    // ==================== 详情结果解析 ====================

    public static DetailInfo parseDetailResult(String jsonStr) {
        DetailInfo info = new DetailInfo();
        if (jsonStr == null || jsonStr.isEmpty()) return info;
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONArray list = json.optJSONArray("list");
            if (list == null || list.length() == 0) return info;

            // Only the first element of list is used; any further records are ignored.
            JSONObject item = list.optJSONObject(0);
            if (item == null) return info;

            info.id = item.optString("vod_id",
                    item.optString("id", ""));
            info.name = item.optString("vod_name",
                    item.optString("name", ""));
            info.cover = item.optString("vod_pic",
                    item.optString("pic", ""));
            info.desc = item.optString("vod_content",
                    item.optString("content", ""));
            info.year = item.optString("vod_year",
                    item.optString("year", ""));
            info.area = item.optString("vod_area",
                    item.optString("area", ""));
            info.type = item.optString("type_name",
                    item.optString("type", ""));
            info.actor = item.optString("vod_actor",
                    item.optString("actor", ""));
            info.director = item.optString("vod_director",
                    item.optString("director", ""));

            // The three spellings are tried in order, and an empty value counts as missing.
            String playFrom = item.optString("vod_play_from", "");
            if (playFrom.isEmpty()) playFrom = item.optString("vodPlayFrom", "");
            if (playFrom.isEmpty()) playFrom = item.optString("playFrom", "");

            String playUrl = item.optString("vod_play_url", "");
            if (playUrl.isEmpty()) playUrl = item.optString("vodPlayUrl", "");
            if (playUrl.isEmpty()) playUrl = item.optString("playUrl", "");

            // URLs without any source name are grouped under one default line name so they are not
            // lost.
            if (playFrom.isEmpty() && !playUrl.isEmpty()) {
                playFrom = "默认线路";
            }

            if (!playFrom.isEmpty() && !playUrl.isEmpty()) {
                // play_from 与 play_url 均以 $$$ 分隔，按下标一一对应
                String[] sources = playFrom.split("\\$\\$\\$");
                String[] urlGroups = playUrl.split("\\$\\$\\$");
                // Sources and URL groups are paired by index, and extras beyond the shorter array
                // are ignored. For example, "A$$$B" with only one URL group keeps just source A.
                for (int i = 0; i < sources.length && i < urlGroups.length; i++) {
                    String sourceName = sources[i].trim();
                    String groupUrl = urlGroups[i];
                    if (sourceName.isEmpty() || groupUrl.isEmpty()) continue;

                    String[] episodes = groupUrl.split("#");
                    for (String ep : episodes) {
                        if (ep.isEmpty()) continue;
                        int dollarIdx = ep.indexOf("$");
                        if (dollarIdx > 0) {
                            String epName = ep.substring(0, dollarIdx);
                            String epUrl = sourceName + "|" + ep.substring(dollarIdx + 1);
                            info.episodes.add(new Episode(sourceName, epName, epUrl));
                        } else {
                            String epUrl = sourceName + "|" + ep;
                            info.episodes.add(new Episode(sourceName, ep, epUrl));
                        }
                    }
                }
            }
        } catch (Exception e) { Log.e(TAG, "parseDetailResult failed", e); }
        return info;
    }

    // ==================== 播放结果解析 ====================

    public static PlayInfo parsePlayResult(String jsonStr) {
        PlayInfo info = new PlayInfo();
        if (jsonStr == null || jsonStr.isEmpty()) return info;
        try {
            JSONObject json = new JSONObject(jsonStr);

            // The URL is taken from url, then playUrl, then realUrl, using the first one that is
            // non-empty.
            info.url = json.optString("url", "");
            if (info.url.isEmpty()) {
                info.url = json.optString("playUrl", "");
            }
            if (info.url.isEmpty()) {
                info.url = json.optString("realUrl", "");
            }

            if (info.url.startsWith("proxy://")) {
                String param = info.url.substring(8);
                int port = com.github.ralmelia.Proxy.getPort();
                if (port > 0) {
                    info.url = "http://127.0.0.1:" + port + "/proxy?" + param;
                }
            }

            // Only the value 1 counts as true for parse; any other number is false unless jx is 1.
            info.parse = json.optInt("parse", 0) == 1;

            // jx=1 时同样视为需要解析
            info.jx = json.optInt("jx", 0);
            if (!info.parse && info.jx == 1) {
                info.parse = true;
            }

            info.playUrl = json.optString("playUrl", "");

            // When "sub" is absent, "subt" is used, and "" when neither exists.
            info.sub = json.optString("sub",
                    json.optString("subt", ""));

            JSONObject headerObj = json.optJSONObject("header");
            if (headerObj != null) {
                info.header = headerObj.toString();
            } else {
                String headerStr = json.optString("header", "");
                if (!headerStr.isEmpty() && headerStr.startsWith("{")) {
                    info.header = headerStr;
                }
            }

            // The type is guessed after the proxy rewrite, so a local "/proxy?do=pan" link is
            // classed as mp4.
            info.type = guessVideoType(info.url);

            info.danmakuList = parseDanmakuField(json);
        } catch (Exception e) { Log.e(TAG, "parsePlayResult failed", e); }
        return info;
    }

    /**
     * 解析 JAR 返回 JSON 里的 danmaku 字段。
     * danmaku 可能是字符串、JSON 数组，或内容为数组的字符串。
     */
    private static List<DanmakuInfo> parseDanmakuField(JSONObject json) {
        String field = "danmaku";
        // A missing key and an explicit JSON null both return null before any list is built.
        if (!json.has(field) || json.isNull(field)) return null;
        List<DanmakuInfo> list = new ArrayList<>();
        try {
            JSONArray arr = json.optJSONArray(field);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    Object item = arr.opt(i);
                    if (item instanceof JSONObject) {
                        JSONObject obj = (JSONObject) item;
                        // The default names count from 1 by array position, so with a skipped
                        // number element the next entry may be "弹幕源3" after "弹幕源1".
                        addDanmakuEntry(list,
                                obj.optString("name", "弹幕源" + (i + 1)),
                                obj.optString("url", ""));
                    } else if (item instanceof String) {
                        addDanmakuEntry(list, "弹幕源" + (i + 1), (String) item);
                    }
                }
            } else {
                String danmakuStr = json.optString(field, "").trim();
                // The literal text "null" is treated as no danmaku.
                if (!danmakuStr.isEmpty() && !"null".equals(danmakuStr)) {
                    if (danmakuStr.startsWith("[")) {
                        // A malformed "[" string throws here before anything is added, so the
                        // method returns null.
                        JSONArray jsonArray = new JSONArray(danmakuStr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Object item = jsonArray.opt(i);
                            if (item instanceof JSONObject) {
                                JSONObject obj = (JSONObject) item;
                                addDanmakuEntry(list,
                                        obj.optString("name", "弹幕源" + (i + 1)),
                                        obj.optString("url", ""));
                            } else if (item instanceof String) {
                                addDanmakuEntry(list, "弹幕源" + (i + 1), (String) item);
                            }
                        }
                    } else {
                        // A single non-array string becomes one entry named "弹幕".
                        addDanmakuEntry(list, "弹幕", danmakuStr);
                    }
                }
            }
        } catch (Exception e) { }
        return list.isEmpty() ? null : list;
    }

    /**
     * 规范化弹幕内容，避免把无效值误传给播放器。
     * 兼容：直接 XML 字符串、HTTP/HTTPS 或相对路径、proxy:// 代理地址。
     */
    private static void addDanmakuEntry(List<DanmakuInfo> list, String name, String urlOrInline) {
        if (urlOrInline == null || urlOrInline.isEmpty()) return;
        String value = urlOrInline.trim();
        // XML content is kept inline with a prefix so consumers can tell it apart from a URL.
        if (value.startsWith("<") || value.startsWith("<?xml")) {
            list.add(new DanmakuInfo(name, "inline-xml:" + value));
            return;
        }
        value = normalizeDanmakuUrl(value);
        // After the proxy rewrite, only values starting with "http" (which includes https) or "/",
        // or containing "appdanmu", are kept. Anything else is dropped silently.
        if (value.startsWith("http") || value.startsWith("/") || value.contains("appdanmu")) {
            list.add(new DanmakuInfo(name, value));
        }
    }

    private static String normalizeDanmakuUrl(String url) {
        if (url == null || url.isEmpty()) return url;
        String value = url.trim();
        if (value.startsWith("proxy://")) {
            int port = com.github.ralmelia.Proxy.getPort();
            if (port > 0) {
                value = "http://127.0.0.1:" + port + "/proxy?" + value.substring(8);
            }
        }
        return value;
    }

    // ==================== 工具方法 ====================

    private static String guessVideoType(String url) {
        // An empty URL defaults to m3u8. Checks run in order and the first match wins, so
        // "a.mp4/index.m3u8" is classed as mp4, and an unknown extension also falls back to m3u8.
        if (url == null || url.isEmpty()) return "m3u8";
        String lower = url.toLowerCase();
        if (lower.contains(".mp4")) return "mp4";
        else if (lower.contains(".flv")) return "flv";
        else if (lower.contains(".m3u8") || lower.contains("/m3u8")) return "m3u8";
        else if (lower.contains(".ts")) return "ts";
        // 本地代理的网盘链接（/proxy?do=pan）按 mp4 处理
        else if (lower.contains("/proxy") && lower.contains("do=pan")) return "mp4";
        else return "m3u8";
    }

    public static boolean isDirectUrl(String url) {
        if (url == null || url.isEmpty()) return false;
        String lower = url.toLowerCase();
        // This differs from guessVideoType. Suffixes count only at the end or directly before "?",
        // and flv only at the end, so "a.flv?t=1" is false while "a.mp4?t=1" is true.
        return lower.endsWith(".m3u8") || lower.endsWith(".mp4") || lower.endsWith(".flv")
                || lower.contains(".m3u8?") || lower.contains(".mp4?")
                || lower.contains("/m3u8") || lower.contains("type=m3u8");
    }

    public static List<DanmakuInfo> getLastDanmakuList() { return sLastDanmakuList; }

    public static String getLastDanmakuJarKey() { return sLastDanmakuJarKey; }

    public static void setLastDanmakuList(List<DanmakuInfo> list, String jarKey) {
        sLastDanmakuList = list;
        // A null or empty jarKey stores a null key even though the list is still set.
        sLastDanmakuJarKey = (jarKey != null && !jarKey.isEmpty()) ? Util.md5(jarKey) : null;
    }

    public static void clearLastDanmakuList() {
        // Both fields are reset, so later getters return null until the next set call.
        sLastDanmakuList = null;
        sLastDanmakuJarKey = null;
    }

}
