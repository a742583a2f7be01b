/*
 * Holds one parse entry: a name, a numeric type, a URL, headers and an optional ext JSON object.
 * Entries are built from config JSON by fromJson, directly by create, or as the fixed type-4 entry
 * by god. extUrl, mixMap and getFlags derive request forms and flag filters from ext for
 * JarParseHelper and JarParseManager. Headers start as ext.header; mergeHeader can extend them and
 * setHeader can replace them.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.text.TextUtils;

import com.github.ralmelia.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JarParseItem {
    private String name = "";
    private int type = 0;
    private String url = "";
    private Map<String, String> header = new HashMap<>();

    /**
     * Raw ext object from the config. When it is null, extUrl returns url unchanged and mixMap
     * sends "{}".
     */
    private JSONObject ext;

    public static JarParseItem create(int type, String url) {
        JarParseItem item = new JarParseItem();
        item.type = type;
        item.url = url == null ? "" : url;
        return item;
    }

    /**
     * Type-4 entry with no URL. JarParseManager puts it first in its list, and tryParse routes
     * type 4 to superParse.
     */
    public static JarParseItem god() {
        JarParseItem item = new JarParseItem();
        item.name = "超级解析";
        item.type = 4;
        return item;
    }

    /**
     * Missing fields default to empty or 0, and a null object gives an empty type-0 entry. Only
     * ext.header, not a top-level header, fills the header map.
     */
    public static JarParseItem fromJson(JSONObject obj) {
        JarParseItem item = new JarParseItem();
        if (obj == null) return item;

        item.name = obj.optString("name", "");
        item.type = obj.optInt("type", 0);
        item.url = obj.optString("url", "");

        item.ext = obj.optJSONObject("ext");
        JSONObject extHeader = item.ext != null ? item.ext.optJSONObject("header") : null;
        if (extHeader != null) {
            item.header = jsonToMap(extHeader);
        }
        return item;
    }

    private static Map<String, String> jsonToMap(JSONObject obj) {
        Map<String, String> map = new HashMap<>();
        JSONArray names = obj.names();
        if (names == null) return map;
        for (int i = 0; i < names.length(); ++i) {
            String key = names.optString(i);
            map.put(key, obj.optString(key, ""));
        }
        return map;
    }

    public String extUrl() {
        int index = url.indexOf("?");
        if (ext == null || ext.length() == 0 || index == -1) return url;
        // Insert the encoded ext config as the first query parameter
        return url.substring(0, index + 1) + "cat_ext=" + Util.base64(ext.toString(), 10) + "&" + url.substring(index + 1);
    }

    /**
     * Reads ext.flag as a list of non-empty strings; a missing ext or flag array yields an empty
     * list.
     */
    public List<String> getFlags() {
        JSONObject extObj = ext;
        if (extObj == null) return Collections.emptyList();
        JSONArray flagArray = extObj.optJSONArray("flag");
        if (flagArray == null) return Collections.emptyList();
        List<String> flags = new ArrayList<>();
        for (int i = 0; i < flagArray.length(); ++i) {
            String flag = flagArray.optString(i, "");
            if (!flag.isEmpty()) {
                flags.add(flag);
            }
        }
        return flags;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * An entry with a name but type 0 and no URL counts as empty, yet JarParseManager's load
     * filter still keeps it.
     */
    public boolean isEmpty() {
        return type == 0 && TextUtils.isEmpty(url);
    }

    /**
     * Adds or overwrites keys in place on the current map, which getHeader also hands out.
     */
    public void mergeHeader(Map<String, String> extra) {
        if (extra != null) header.putAll(extra);
    }

    /**
     * Per-entry form sent to JarLoader.jsonExtMix: the type as a decimal string, the ext JSON text
     * or "{}", and the url.
     */
    public HashMap<String, String> mixMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", String.valueOf(type));
        map.put("ext", ext != null ? ext.toString() : "{}");
        map.put("url", url);
        return map;
    }

    /**
     * A null or empty map is ignored, so existing headers remain; otherwise the given map is
     * stored by reference.
     */
    public void setHeader(Map<String, String> header) {
        if (header != null && !header.isEmpty()) this.header = header;
    }
}
