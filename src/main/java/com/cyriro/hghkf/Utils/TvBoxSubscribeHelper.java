/*
 * Builds, names, counts and deduplicates TVBox subscription entries kept as one JSON object string
 * under "subscribeInfo" in the "subscribe" preferences, keyed by subscription name. quickSave
 * reads that object and rejects a URL already stored as a tvbox entry. It then picks a free name
 * through resolveName and unusedName, builds the entry with buildSubscribeItem, and saves it
 * disabled when countEnabledTvbox already reaches the "maxTvboxSubscriptions" setting (default 3).
 * It writes the whole object back. enforceMaxLimit instead disables entries inside an object the
 * caller holds and must save itself. Share text is a small JSON object with tvbox_name and
 * tvbox_url, written by encodeForShare and read by isShareFormat, parseShareUrl and
 * parseShareName.
 */
package com.cyriro.hghkf.Utils;

import app.prefs.XmlPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyriro.hghkf.APPApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TVBox 订阅工具类
 * 统一管理 TVBox 地址的验证、名称解析、订阅条目构造和分享编解码
 */
public class TvBoxSubscribeHelper {

    private static final String TAG = "TvBoxSubscribeHelper";

    /**
     * 构造完整的 TVBox 订阅条目（JSON 对象）
     *
     * @param url           TVBox 地址
     * @param name          订阅名称
     * @param selectedSources 选中的 API（可为 null）
     * @return 订阅条目 JSONObject
     */
    public static JSONObject buildSubscribeItem(String url, String name, JSONArray selectedSources) {
        // Any JSONException is swallowed, so a partly filled item can come back. A null url or
        // name just leaves that key out, because JSONObject.put with a null value removes the
        // mapping.
        JSONObject item = new JSONObject();
        try {
            item.put("type", "tvbox");
            item.put("url", url);
            item.put("usable", true);
            item.put("author", "TVBox");
            item.put("contact", "");
            item.put("targetVersion", APPApplication.appVersion);
            // With null the key is left out entirely instead of stored as an empty array.
            if (selectedSources != null) {
                item.put("selectedSources", selectedSources);
            }
            // The display name lives only here, next to the same URL repeated under "default"; the
            // entry itself carries no name field because the name is its key in subscribeInfo.
            JSONObject urlObj = new JSONObject();
            urlObj.put("name", name);
            urlObj.put("default", url);
            item.put("subscribeLinkObject", urlObj);
            // The unit array always holds the single entry "searchConfig".
            JSONArray unit = new JSONArray();
            unit.put("searchConfig");
            item.put("unit", unit);
        } catch (JSONException e) { }
        return item;
    }

    /**
     * 统计可用的 TVBox 订阅数量
     */
    public static int countEnabledTvbox(JSONObject subscribeData) {
        int count = 0;
        try {
            java.util.Iterator<String> keys = subscribeData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject sub = subscribeData.optJSONObject(key);
                // A missing "usable" counts as enabled because of the true default, and non-object
                // values are skipped. For example {a:{type:"tvbox"},
                // b:{type:"tvbox",usable:false}, c:"x"} gives 1.
                if (sub != null && "tvbox".equals(sub.optString("type"))
                        && sub.optBoolean("usable", true)) {
                    count++;
                }
            }
        } catch (Exception e) { }
        return count;
    }

    /**
     * 判断是否为分享数据格式（含 tvbox_url 字段的 JSON 对象）
     */
    public static boolean isShareFormat(String text) {
        // Only text whose first character is "{" is parsed, with no trimming, so leading
        // whitespace or invalid JSON yields false.
        if (text != null && text.startsWith("{")) {
            try {
                JSONObject obj = new JSONObject(text);
                return obj.has("tvbox_url");
            } catch (JSONException e) { }
        }
        return false;
    }

    /**
     * 从包含 name 的 JSON 分享数据中解析 URL
     *
     * @param text 分享码原文
     * @return 解析出的 URL，如果不是 JSON 则返回空字符串
     */
    public static String parseShareUrl(String text) {
        try {
            JSONObject obj = new JSONObject(text);
            // Both a missing key and text that is not JSON give "", so callers check for emptiness
            // rather than null.
            return obj.optString("tvbox_url", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * 从包含 name 的 JSON 分享数据中解析名称
     *
     * @param text 分享码原文
     * @return 解析出的名称，如果解析失败则返回 null（由调用方自动生成）
     */
    public static String parseShareName(String text) {
        try {
            JSONObject obj = new JSONObject(text);
            // The null fallback is what makes an absent tvbox_name come back as null and not "".
            return obj.optString("tvbox_name", null);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 编码分享数据为 JSON 格式字符串（含 name 字段）
     *
     * @param name 订阅名称
     * @param url  TVBox 地址
     * @return JSON 格式字符串
     */
    public static String encodeForShare(String name, String url) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("tvbox_name", name);
            obj.put("tvbox_url", url);
            return obj.toString();
        } catch (JSONException e) {
            // The fallback is the bare url, which isShareFormat does not accept because it does
            // not start with "{".
            return url;
        }
    }

    /**
     * 检查某个 key 对应的订阅是否是 TVBox 类型
     */
    public static boolean isTvBoxSubscription(Context context, String key) {
        // Preferences are read fresh on every call. Malformed stored JSON or any other exception
        // reports false, and the usable flag is ignored, so disabled TVBox entries still count.
        try {
            SharedPreferences subscribePrefs = XmlPreferences.open(context, "subscribe");
            JSONObject subscribeData = new JSONObject(
                    subscribePrefs.getString("subscribeInfo", "{}"));
            if (subscribeData.has(key)) {
                JSONObject subscribe = subscribeData.optJSONObject(key);
                if (subscribe != null && "tvbox".equals(subscribe.optString("type"))) {
                    return true;
                }
            }
        } catch (Exception e) { }
        return false;
    }

    /**
     * 快速保存一个 TVBox 订阅到 subscribe 的 sharedPreferences
     *
     * @param context     上下文
     * @param url         已校验的 TVBox 地址
     * @param customName  自定义名称（可为 null，自动生成）
     * @return 成功返回订阅 key，失败返回 null
     */
    public static String quickSave(Context context, String url, String customName) {
        try {
            SharedPreferences subscribePrefs = XmlPreferences.open(context, "subscribe");
            String subscribeInfoStr = subscribePrefs.getString("subscribeInfo", "{}");
            JSONObject subscribeInfo = new JSONObject(subscribeInfoStr);

            // 检查是否已存在相同 URL
            Iterator<String> keys = subscribeInfo.keys();
            while (keys.hasNext()) {
                JSONObject sub = subscribeInfo.optJSONObject(keys.next());
                if (sub != null && "tvbox".equals(sub.optString("type")) && url.equals(sub.optString("url"))) {
                    return null; // 已存在，返回 null 表示未保存
                }
            }

            // 生成名称
            String name = unusedName(subscribeInfo, resolveName(customName, url));

            // 构造订阅条目
            JSONObject subscribeItem = buildSubscribeItem(url, name, null);

            // 已达到上限时以禁用状态保存
            int maxSubs = XmlPreferences.open(context, "setting").getInt("maxTvboxSubscriptions", 3);
            // The count is taken before the new entry is added, so with the limit 3 and three
            // entries enabled the new one is saved with usable false while the existing ones stay
            // untouched.
            if (countEnabledTvbox(subscribeInfo) >= maxSubs) {
                subscribeItem.put("usable", false);
            }

            // 保存
            subscribeInfo.put(name, subscribeItem);
            // The whole object is rewritten, and apply commits asynchronously, so a read right
            // after returns the in-memory value.
            subscribePrefs.edit().putString("subscribeInfo", subscribeInfo.toString()).apply();

            return name;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从 subscribe SP 数据中查找已有相同 URL 的 TVBox 订阅 key
     */
    public static String findExistingKey(JSONObject subscribeData, String url) {
        // The first matching key in iteration order wins. Any exception inside the loop yields
        // null, the same as no match.
        try {
            java.util.Iterator<String> keys = subscribeData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject sub = subscribeData.optJSONObject(key);
                if (sub != null && "tvbox".equals(sub.optString("type"))) {
                    if (url.equals(sub.optString("url"))) {
                        return key;
                    }
                }
            }
        } catch (Exception e) { }
        return null;
    }

    /**
     * 解析最终名称
     */
    /** The name itself when no subscription has it, else the name with the first free "(n)", from 2. */
    public static String unusedName(JSONObject subscribeInfo, String name) {
        String baseName = name;
        // For example, with "A" and "A(2)" taken, the loop tries "A(2)", then returns "A(3)". A
        // free name returns unchanged.
        for (int i = 2; subscribeInfo.has(name); i++) {
            name = baseName + "(" + i + ")";
        }
        return name;
    }

    public static String resolveName(String customName, String url) {
        // Both null and "" fall through to the generated name.
        if (customName != null && !customName.isEmpty()) {
            return customName;
        }
        return generateName(url);
    }

    /**
     * 根据 URL 自动生成 TVBox 名称
     */
    public static String generateName(String url) {
        String name = "TVBox订阅";
        try {
            java.net.URL u = new java.net.URL(url);
            String host = u.getHost();
            String path = u.getPath();
            if (path.contains("/")) {
                name = path.substring(path.lastIndexOf('/') + 1);
                if (!name.isEmpty() && name.contains(".")) {
                    // Only the last dot is cut, so "f.tar.gz" becomes "f.tar", and a segment
                    // ".json" becomes empty and falls back to the host.
                    name = name.substring(0, name.lastIndexOf('.'));
                }
                if (!name.isEmpty()) {
                    name = "TVBox-" + name;
                } else {
                    name = "TVBox订阅";
                }
            } else {
                name = "TVBox订阅";
            }
            if (name.equals("TVBox订阅")) {
                name = "TVBox-" + host;
            }
        } catch (Exception e) {
            name = "TVBox订阅";
        }
        return name;
    }

    /**
     * 校验是否是有效的 TVBox 地址格式
     */
    public static boolean isTvBoxUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * 如果可用的 TVBox 订阅数超过 max，自动禁用最早的 TVBox 订阅
     *
     * @param context   上下文
     * @param subscribeData 订阅 JSON 对象（会被修改）
     * @param excludeKey  不允许被自动禁用的 key（刚保存的），传 null 表示无排除
     * @return 被自动禁用的订阅 key 列表
     */
    public static java.util.List<String> enforceMaxLimit(Context context, JSONObject subscribeData, String excludeKey) {
        java.util.List<String> disabledKeys = new java.util.ArrayList<>();
        try {
            android.content.SharedPreferences settingPrefs =
                    XmlPreferences.open(context, "setting");
            int maxSubs = settingPrefs.getInt("maxTvboxSubscriptions", 3);
            // 统计所有可用的 TVBox 订阅
            java.util.List<String> enabledTvbox = new java.util.ArrayList<>();
            // Keys are visited in JSONObject iteration order, which for Android's JSONObject is
            // insertion order, so earlier entries in the stored string come first.
            java.util.Iterator<String> keys = subscribeData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject sub = subscribeData.optJSONObject(key);
                if (sub != null && "tvbox".equals(sub.optString("type"))
                        && sub.optBoolean("usable", true)) {
                    enabledTvbox.add(key);
                }
            }
            // 如果超出限制，按遍历顺序禁用最前面的
            while (enabledTvbox.size() > maxSubs) {
                String toDisable = null;
                for (String k : enabledTvbox) {
                    if (excludeKey == null || !k.equals(excludeKey)) {
                        toDisable = k;
                        break;
                    }
                }
                // This stops the loop when only the excluded key is left over the limit, for
                // example max 0 with excludeKey set.
                if (toDisable == null) break;
                try {
                    JSONObject sub = subscribeData.getJSONObject(toDisable);
                    sub.put("usable", false);
                    disabledKeys.add(toDisable);
                    enabledTvbox.remove(toDisable);
                } catch (JSONException e) {
                    // The key is still dropped on failure so every pass shrinks the list and the
                    // loop ends.
                    enabledTvbox.remove(toDisable);
                }
            }
        } catch (Exception e) { }
        return disabledKeys;
    }
}
