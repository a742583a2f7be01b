/*
 * Turns a play entry into a playable address by running it through configured parse entries.
 * tryParse is the entry point. It passes the md5 of the data URL to JarLoader.setRecent, then
 * dispatches on the entry's type: 1 fetches a JSON endpoint directly, 2 and 3 hand the work to
 * JarLoader's ext and mix calls, and 4 tries type-1 and then type-2 entries in turn. resolveParse
 * picks the entry from a PlayInfo's playUrl prefix or from the manager's default. Results travel
 * as PlayInfo with headers as a JSON string, and tryParse turns every failure into null.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.content.Context;
import android.text.TextUtils;

import com.cyriro.hghkf.VideoSearcher.JarEngine.JarDataAdapter.PlayInfo;
import com.github.ralmelia.net.OkHttp;
import com.github.ralmelia.utils.Util;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;

public class JarParseHelper {
    private static final String TAG = "JarParseHelper";

    /**
     * Converts a JarLoader JSON result into PlayInfo; a null result or an empty url gives null.
     * The entry's configured headers are filled in only when the result carried none, so headers
     * from the loader win.
     */
    private static JarDataAdapter.PlayInfo finishJsonResult(JSONObject result, JarParseItem parse) {
        if (result == null) return null;
        String jsonStr = result.toString();
        JarDataAdapter.PlayInfo info = JarDataAdapter.parsePlayResult(jsonStr);

        if (TextUtils.isEmpty(info.url)) {
            return null;
        }

        if (!parse.getHeader().isEmpty() && TextUtils.isEmpty(info.header)) {
            JSONObject headers = new JSONObject(parse.getHeader());
            info.header = headers.toString();
        }

        return info;
    }

    /**
     * Builds a name-to-extUrl map of every type-1 entry, kept in manager order by LinkedHashMap,
     * and passes it with this entry's url to JarLoader.jsonExt. If two entries share a name, only
     * the last one's URL is kept.
     */
    private static PlayInfo jsonExtend(Context context, JarParseItem parse, String url) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        LinkedHashMap<String, String> extUrlMap = new LinkedHashMap<>();
        for (JarParseItem item : JarParseManager.getInstance().getParses(1)) {
            extUrlMap.put(item.getName(), item.extUrl());
        }
        JSONObject result = JarLoader.getInstance(context).jsonExt(parse.getUrl(), extUrlMap, url);
        return finishJsonResult(result, parse);
    }

    /**
     * Works like jsonExtend, but sends every entry of every type as its mixMap, together with the
     * flag and this entry's name, to JarLoader.jsonExtMix.
     */
    private static PlayInfo jsonMix(Context context, JarParseItem parse, String url, String flag) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        LinkedHashMap<String, HashMap<String, String>> jxs = new LinkedHashMap<>();
        for (JarParseItem item : JarParseManager.getInstance().getParses()) {
            jxs.put(item.getName(), item.mixMap());
        }
        JSONObject result = JarLoader.getInstance(context).jsonExtMix(flag, parse.getUrl(), parse.getName(), jxs, url);
        return finishJsonResult(result, parse);
    }

    /**
     * Requests extUrl() plus the target URL with the entry's headers and reads "url" from the top
     * level, falling back to data.url. A non-success response, a response without a body, or a url
     * of 40 characters or fewer gives null. JSON errors propagate after the response is closed.
     */
    private static JarDataAdapter.PlayInfo jsonParse(JarParseItem parseConfig, String url, boolean failResult) throws Exception {
        String requestUrl = parseConfig.extUrl() + url;
        Response response = OkHttp.newCall(requestUrl, parseConfig.getHeader()).execute();
        String extractedUrl;
        try {
            String bodyStr;
            if (!(response.isSuccessful() && response.body() != null)) {
                if (failResult) {
                    response.close();
                    return null;
                }
                response.close();
                return null;
            }
            bodyStr = response.body().string();

            JSONObject respJson = new JSONObject(bodyStr);
            extractedUrl = respJson.optString("url", "");
            JSONObject dataJson = respJson.optJSONObject("data");
            if (TextUtils.isEmpty(extractedUrl) && dataJson != null) {
                extractedUrl = dataJson.optString("url", "");
            }

            // Only URLs longer than 40 characters count as a usable result
            if (extractedUrl.length() > 40) {
                // parsePlayResult may find its own url in the JSON; the extracted one is used only
                // when it found none.
                JarDataAdapter.PlayInfo info = JarDataAdapter.parsePlayResult(respJson.toString());
                if (TextUtils.isEmpty(info.url)) {
                    info.url = extractedUrl;
                }

                mergeResponseHeader(info, respJson, parseConfig);
                response.close();
                return info;
            }
            if (failResult) {
                response.close();
                return null;
            }
            response.close();
            return null;
        } catch (Throwable throwable) {
            try {
                response.close();
            } catch (Throwable closeError) {
                throwable.addSuppressed(closeError);
            }
            throw throwable;
        }
    }

    /**
     * Starts from the entry's configured headers and overrides them with User-Agent, Referer,
     * Cookie or ua found in the response, trying the exact key first and then its lowercase form.
     * For example, a response with "referer":"x" adds Referer=x. When the merged map is empty,
     * info.header keeps what parsePlayResult set.
     */
    private static void mergeResponseHeader(PlayInfo info, JSONObject respJson, JarParseItem parseConfig) {
        Map<String, String> merged = new HashMap<>(parseConfig.getHeader());
        String[] keys = {"User-Agent", "Referer", "Cookie", "ua"};

        for (String key : keys) {
            String value = respJson.optString(key, "");
            if (TextUtils.isEmpty(value)) {
                value = respJson.optString(key.toLowerCase(), "");
            }
            if (!TextUtils.isEmpty(value)) {
                merged.put(key, value);
            }
        }

        if (!merged.isEmpty()) {
            info.header = new JSONObject(merged).toString();
        }
    }

    /**
     * Reads a JSON object string into a string map. Null, empty or malformed input gives an empty
     * map, and optString turns non-string values into their string form.
     */
    private static Map<String, String> parseHeaderMap(String headerStr) {
        Map<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(headerStr)) {
            return map;
        }
        try {
            JSONObject header = new JSONObject(headerStr);
            Iterator<String> iterator = header.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, header.optString(key, ""));
            }
        } catch (Exception ignored) {
        }
        return map;
    }

    /**
     * A "json:" prefix makes a new type-1 entry from the rest of playUrl, and a "parse:" prefix
     * looks up an entry by name. Otherwise the manager's default is used when any entries exist,
     * and as a last resort a type-0 entry wraps playUrl, or url when playUrl is empty. For the
     * lookup and default cases, the PlayInfo headers are merged into the manager's shared entry
     * object.
     */
    public static JarParseItem resolveParse(PlayInfo playInfo) {
        Map<String, String> headers = parseHeaderMap(playInfo.header);
        String rawUrl = playInfo.playUrl;

        if (!TextUtils.isEmpty(rawUrl)) {
            if (rawUrl.startsWith("json:")) {
                JarParseItem item = JarParseItem.create(1, rawUrl.substring(5));
                item.mergeHeader(headers);
                return item;
            }
            if (rawUrl.startsWith("parse:")) {
                // An unknown name yields a fresh empty type-0 entry, which tryParse then rejects
                // with null.
                JarParseItem item = JarParseManager.getInstance().getParse(rawUrl.substring(6));
                item.mergeHeader(headers);
                return item;
            }
        }

        if (JarParseManager.getInstance().hasParses()) {
            JarParseItem item = JarParseManager.getInstance().getDefaultParse();
            item.mergeHeader(headers);
            return item;
        }

        // Type 0 marks a direct address, which tryParse declines to parse.
        String url = TextUtils.isEmpty(rawUrl) ? playInfo.url : rawUrl;
        JarParseItem raw = JarParseItem.create(0, url);
        raw.mergeHeader(headers);
        return raw;
    }

    /**
     * Returns the first result with a non-empty url. It tries flag-matched type-1 entries by
     * direct request, then type-2 entries through JarLoader. An exception from a type-1 request
     * ends the whole search, while type-2 errors are skipped.
     */
    private static PlayInfo superParse(Context context, JarParseItem parse, String url, String flag) throws Exception {
        for (JarParseItem target : JarParseManager.getInstance().getParses(1, flag)) {
            PlayInfo info = jsonParse(target, url, false);
            if (info != null && !TextUtils.isEmpty(info.url)) return info;
        }
        for (JarParseItem target : JarParseManager.getInstance().getParses(2, flag)) {
            try {
                PlayInfo info = jsonExtend(context, target, url);
                if (info != null && !TextUtils.isEmpty(info.url)) return info;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns null for a null or type-0 entry, for an unrecognised type, and for any error thrown
     * along the way.
     */
    public static PlayInfo tryParse(Context context, String dataUrl, JarParseItem parse, String url, String flag) {
        if (parse == null || parse.getType() == 0) return null;

        try {
            JarLoader.getInstance(context).setRecent(Util.md5(dataUrl));
            switch (parse.getType()) {
                case 1:
                    return jsonParse(parse, url, true);
                case 2:
                    return jsonExtend(context, parse, url);
                case 3:
                    return jsonMix(context, parse, url, flag);
                case 4:
                    return superParse(context, parse, url, flag);
            }
        } catch (Throwable t) {
            new StringBuilder().append("tryParse failed type=").append(parse.getType()).append(": ").append(t.getMessage());
        }

        return null;
    }
}
