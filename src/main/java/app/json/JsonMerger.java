package app.json;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges of config JSON: the user's entries over a subscription's (SubscribeEditorActivity,
 * SubscribeManager), and the remote rules forbid / close / open / sort over the stored list of
 * subscriptions (HomeActivity, SubscribeActivity).
 */
public class JsonMerger {

    /**
     * The entries of base, each with the fields of the overlay entry of the same name (and type,
     * where typeKey is given) put over it, then the overlay entries that base does not have.
     */
    public static JSONArray mergeArrays(String nameKey, String typeKey, JSONArray overlay, JSONArray base) throws JSONException {
        Map<String, JSONObject> extra = new LinkedHashMap<>();
        for (int i = 0; i < overlay.length(); i++) {
            JSONObject item = overlay.optJSONObject(i);
            if (item != null) extra.put(entryKey(item, nameKey, typeKey), item);
        }
        JSONArray merged = new JSONArray();
        for (int i = 0; i < base.length(); i++) {
            JSONObject item = base.optJSONObject(i);
            if (item == null) continue;
            JSONObject over = extra.remove(entryKey(item, nameKey, typeKey));
            merged.put(over == null ? item : putAll(new JSONObject(item.toString()), over));
        }
        for (JSONObject item : extra.values()) {
            merged.put(item);
        }
        return merged;
    }

    /** The keys of base, each object with the overlay's fields put over it, then the overlay's other keys. */
    public static JSONObject mergeObjects(JSONObject overlay, JSONObject base) throws JSONException {
        JSONObject merged = new JSONObject(base.toString());
        for (Iterator<String> keys = overlay.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object over = overlay.get(key);
            JSONObject old = merged.optJSONObject(key);
            merged.put(key, old != null && over instanceof JSONObject ? putAll(old, (JSONObject) over) : over);
        }
        return merged;
    }

    /**
     * Applies the rule of the remote config, a list of subscription names: forbid removes them,
     * close and open switch them off and on, sort puts them first in its order. Without the rule
     * the subscriptions stay as they are.
     */
    public static JSONObject applyRule(Context context, String rule, JSONObject remote, JSONObject subscribeInfo) throws JSONException {
        JSONArray names = remote.optJSONArray(rule);
        if (names == null) return subscribeInfo;
        JSONObject result = new JSONObject();
        List<String> order = new ArrayList<>();
        if ("sort".equals(rule)) {
            for (int i = 0; i < names.length(); i++) {
                if (subscribeInfo.has(names.getString(i))) order.add(names.getString(i));
            }
        }
        for (Iterator<String> keys = subscribeInfo.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!order.contains(key)) order.add(key);
        }
        for (String name : order) {
            JSONObject entry = subscribeInfo.getJSONObject(name);
            boolean listed = contains(names, name);
            if (listed && "forbid".equals(rule)) continue;
            if (listed && ("close".equals(rule) || "open".equals(rule))) entry.put("usable", "open".equals(rule));
            result.put(name, entry);
        }
        return result;
    }

    public static boolean contains(JSONArray names, String name) {
        for (int i = 0; i < names.length(); i++) {
            if (name.equals(names.optString(i))) return true;
        }
        return false;
    }

    public static String entryKey(JSONObject item, String nameKey, String typeKey) {
        return item.optString(nameKey) + (typeKey == null ? "" : "\n" + item.optString(typeKey));
    }

    public static JSONObject putAll(JSONObject target, JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
        return target;
    }
}
