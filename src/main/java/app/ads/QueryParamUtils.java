/*
 * Reads and edits URL query strings. parseQueryParams decodes the query into a map;
 * resolveCategory uses that map plus plain substring checks to pick a category label;
 * setQueryParam rewrites one key in raw URL or query text with regexes.
 */
package app.ads;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryParamUtils {

    /**
     * The selected_categories parameter wins when it names one of three categories; otherwise the
     * URL text is checked in the order shown, and "" means no match.
     */
    public static String resolveCategory(String url) {
        Map<String, String> params = parseQueryParams(url);
        if (params.containsKey("selected_categories")) {
            String categories = params.get("selected_categories");
            if (categories != null) {
                if (categories.contains("动画")) return "动漫";
                else if (categories.contains("综艺")) return "综艺";
                else if (categories.contains("电视剧")) return "剧集";
            }
        }

            if (url.contains("teleplay") || url.contains("series")) return "剧集";
            else if (url.contains("movie")) return "电影";
            else if (url.contains("cartoon")) return "动漫";
            else if (url.contains("tvshow")) return "综艺";

            return "";
    }

    /**
     * Duplicate keys keep the last value, and a bare key maps to "". An unparseable URL prints its
     * trace and yields an empty map. Example: "?q=a%26b&x" gives q="a&b" and x="".
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> result = new HashMap<>();
        try {
            // Keys and values are decoded after the split, so Chinese values compare directly. An
            // encoded "&" or "=" stays inside its key or value.
            String query = new URI(url).getRawQuery();
            if (query != null) {
                String[] params = query.split("&");
                for (String param : params) {
                    String[] kv = param.split("=", 2);
                    String key = decodeComponent(kv[0]);
                    String value = kv.length == 2 ? decodeComponent(kv[1]) : "";
                    result.put(key, value);
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String decodeComponent(String s) {
        try {
            // "+" becomes %2B first, so it decodes to a literal plus rather than a space.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Example: "/list?a=1&b=2" with key b and value "x" matches only the end pattern, giving
     * "/list?a=1&b=x". Key page with "2" on "/list" matches neither, so "?page=2" is appended. An
     * empty value removes the matched key=value text instead.
     */
    public static String setQueryParam(String queryParams, String key, String value) {
        if (queryParams == null || key == null) return queryParams;

        String encodeValue = value;
        if (!TextUtils.isEmpty(encodeValue)) {
            try {
                encodeValue = URLEncoder.encode(encodeValue, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        // The lookbehind requires the key to start the text or follow "?" or "&", so "ab=1" is not
        // taken for key b.
        Pattern pattern1 = Pattern.compile("(?<![^?&])" + key + "=.*?&");
        Pattern pattern2 = Pattern.compile("(?<![^?&])" + key + "=.*?$");

        Matcher matcher = pattern1.matcher(queryParams);
        if (matcher.find()) {
            queryParams = TextUtils.isEmpty(value) ? matcher.replaceAll("&") : matcher.replaceAll(key + "=" + encodeValue + "&");
        } else {
            Matcher matcher2 = pattern2.matcher(queryParams);
            if (matcher2.find()) {
                queryParams = TextUtils.isEmpty(value) ? matcher2.replaceAll("") : matcher2.replaceAll(key + "=" + encodeValue);
            } else if (!TextUtils.isEmpty(value)) {
                queryParams = queryParams.contains("?") ? (queryParams += "&" + key + "=" + encodeValue) : (queryParams += ("?" + key + "=" + encodeValue));
            }
        }

        return queryParams;
    }


}
