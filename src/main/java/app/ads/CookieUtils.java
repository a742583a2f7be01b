/*
 * Moves cookies between a persistent OkHttp cookie jar and the AgentWeb WebView cookie store, and
 * turns JSON strings into request headers, form fields or a header map with cookie values filled
 * in. The cookie methods first reduce their URL to scheme and host with extractOrigin. getCookies
 * and saveCookies each build a new PersistentCookieJar over SharedPreferences, so they share
 * cookies only through what is persisted there. buildHeaders and fillCookiePlaceholders rely on
 * getCookies joining name=value pairs with "; ".
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.just.agentweb.AgentWebConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.searcher.AppBootstrap;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class CookieUtils {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Adds each top-level JSON key as a header, with optString's text of its value. Malformed JSON
     * fails in the constructor, so its trace is printed and nothing is added.
     */
    public static void addJsonHeaders(String headersJson, Request.Builder builder) {
        try {
            JSONObject jsonObject = new JSONObject(headersJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.addHeader(key, jsonObject.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for form fields: each key-value pair is appended to the form body, and invalid
     * JSON leaves the builder untouched.
     */
    public static void addJsonForm(String bodyJson, FormBody.Builder builder) {
        try {
            JSONObject jsonObject = new JSONObject(bodyJson);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                builder.add(key, jsonObject.optString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String extractOrigin(String url) {
        // 找到协议部分之后的第一个斜杠
        int protocolEndIndex = url.indexOf("//");
        int pathStartIndex = url.indexOf("/", protocolEndIndex + 2);
        // 如果没有找到斜杠，说明URL是根域名
        if (pathStartIndex == -1) {
            return url;
        }
        return url.substring(0, pathStartIndex);
    }

    /**
     * Copies jar cookies into the WebView store: each piece split on "; " is set as one cookie for
     * the origin. Nothing happens when the jar has none for that URL.
     */
    public static void syncCookies(Context context, String url) {
        String cookies = getCookies(context, url);
        String origin = extractOrigin(url);
        if (!TextUtils.isEmpty(cookies)) {
            String[] split = AppBootstrap.splitIfContains(cookies, "; ");
            for (String cookie : split) {
                AgentWebConfig.syncCookie(origin, cookie);
            }
        }
    }

    public static void saveCookies(Context context, String origin) {
        // 1. 初始化CookieJar
        CookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));

        // 2. 从origin解析出HttpUrl对象（用于存储Cookie）
        String originUrl = extractOrigin(origin);
        String cookies = AgentWebConfig.getCookiesByUrl(originUrl);

        if (cookies == null || cookies.isEmpty()) {
            return;
        }

        HttpUrl httpUrl = HttpUrl.parse(originUrl);
        if (httpUrl == null) {
            return;
        }

        // 3. 解析Cookie字符串并转换为OkHttp Cookie对象
        List<Cookie> okCookies = new ArrayList<>();
        // Pairs with no "=", or with "=" as the first character, are skipped below; the value
        // keeps any further "=", so "a=b=c" gives name a and value "b=c".
        String[] cookiePairs = cookies.split(";\\s*"); // 按";"分割并去除空格

        for (String pair : cookiePairs) {
            if (pair.isEmpty()) continue;

            int eqIndex = pair.indexOf('=');
            if (eqIndex > 0) {
                String name = pair.substring(0, eqIndex).trim();
                String value = pair.substring(eqIndex + 1).trim();

                // 创建OkHttp Cookie对象
                Cookie cookie = new Cookie.Builder()
                        .name(name)
                        .value(value)
                        .domain(httpUrl.host()) // 从origin获取域名
                        .path(httpUrl.encodedPath()) // 从origin获取路径
                        .expiresAt(Long.MAX_VALUE) // 过期时间设为永久
                        .build();

                okCookies.add(cookie);
            }
        }

        // 4. 保存Cookie到CookieJar
        cookieJar.saveFromResponse(httpUrl, okCookies);
    }

    public static Map buildHeaders(Context context, String originUrl, String headersJson) {

        String cookies = getCookies(context, extractOrigin(originUrl));

        Map<String, String> headers = new LinkedHashMap<>();

        // 解析JSON字符串
        try {
            JSONObject jsonObject = new JSONObject(headersJson);
            // 遍历JSONObject的所有key-value对
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);

                if (key.equalsIgnoreCase("cookie")) {
                    if (TextUtils.isEmpty(cookies)) continue;
                    if (value.contains("@Cookie@")) value = value.replace("@Cookie@", cookies);
                    // Runs after the @Cookie@ substitution, so brackets inside the inserted cookie
                    // text are also treated as placeholders.
                    if (value.matches(".*\\[.*\\].*")) value = fillCookiePlaceholders(cookies, value);
                }

                headers.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headers;
    }

    /**
     * 从Cookie存储中获取指定URL的Cookie并转换为字符串
     *
     * @param origin 目标URL
     * @return Cookie字符串，格式为 "name1=value1; name2=value2"
     */
    public static String getCookies(Context context, String origin) {
        // 1. 初始化CookieJar
        CookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        // 2. 解析URL并获取Cookie
        HttpUrl httpUrl = HttpUrl.parse(extractOrigin(origin));
        if (httpUrl == null) {
            return "";
        }
        // The jar chooses which stored cookies apply to this URL; they are joined as name=value
        // with "; " between pairs, the form the other methods split on.
        List<Cookie> cookies = cookieJar.loadForRequest(httpUrl);
        if (cookies.isEmpty()) {
            return "";
        }
        // 3. 转换为Cookie字符串
        StringBuilder cookieBuilder = new StringBuilder();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            if (i > 0) {
                // 添加分隔符
                cookieBuilder.append("; ");
            }
            cookieBuilder.append(cookie.name()).append("=").append(cookie.value());
        }
        return cookieBuilder.toString();
    }

    /**
     * Fills each "[key]" with the first cookie pair that starts with key: cookies "uid=7;
     * token=ab" and input "t=[token]" give "t=token=ab", since the whole pair is inserted. After
     * one replacement the placeholder is gone, so later matching cookies change nothing. When
     * nothing is replaced the cookie string is returned instead of input; empty or null cookies
     * come back unchanged.
     */
    public static String fillCookiePlaceholders(String cookies, String input) {
        if (TextUtils.isEmpty(cookies)) return cookies;
        String[] cookieArray = AppBootstrap.splitIfContains(cookies, "; ");

        // 先替换所有占位符，再在外面校验结果
        String result = input;
        // 正则匹配所有[xxx]格式的占位符
        Pattern pattern = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            String placeholder = matcher.group(); // 包含[]的完整占位符（如[user]）
            String key = matcher.group(1);       // 占位符中的key（如user）

            // 在cookie数组中查找以key开头的值
            for (String cookie : cookieArray) {
                if (cookie.matches("\\s?" + key + ".*")) {
                    // 找到匹配值，替换所有相同的占位符
                    result = result.replace(placeholder, cookie);
                }
            }
        }

        // 有占位符被替换时返回替换结果，否则返回原Cookie字符串
        if (!result.equals(input))
            return result;
        else
            return cookies;
    }
}
