/*
 * Process-wide registry of parse entries, created lazily with double-checked locking on a volatile
 * field. loadFromJson replaces the list, puts the type-4 super entry at the front and makes the
 * first configured entry the default. Lookups by name, by type and by type plus flag serve
 * JarParseHelper.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JarParseManager {

    private static volatile JarParseManager instance;

    private final List<JarParseItem> parses = new ArrayList<>();
    /**
     * Stays an empty type-0 entry until a load keeps at least one entry.
     */
    private JarParseItem defaultParse = new JarParseItem();

    public static JarParseManager getInstance() {
        if (instance == null) {
            synchronized (JarParseManager.class) {
                if (instance == null) {
                    instance = new JarParseManager();
                }
            }
        }
        return instance;
    }

    public void clear() {
        parses.clear();
        defaultParse = new JarParseItem();
    }

    public JarParseItem getDefaultParse() {
        return defaultParse;
    }

    /**
     * Returns the first entry whose name matches exactly. An empty or unmatched name gives a new
     * empty entry, never null.
     */
    public JarParseItem getParse(String name) {
        if (TextUtils.isEmpty(name)) return new JarParseItem();
        for (JarParseItem item : parses) {
            if (name.equals(item.getName())) return item;
        }
        return new JarParseItem();
    }

    /**
     * Read-only view backed by the live list, so later loads show through it.
     */
    public List<JarParseItem> getParses() {
        return Collections.unmodifiableList(parses);
    }

    public List<JarParseItem> getParses(int type) {
        List<JarParseItem> list = new ArrayList<>();
        for (JarParseItem item : parses) {
            if (item.getType() == type) list.add(item);
        }
        return list;
    }

    /**
     * Narrows to entries whose ext.flag list contains the flag, falling back to all entries of the
     * type when the flag is empty or nothing matches. For example, with type-1 entries A[flag qq]
     * and B[no flags], flag qq gives [A] and flag xx gives [A,B].
     */
    public List<JarParseItem> getParses(int type, String flag) {
        List<JarParseItem> filtered = getParses(type);
        if (TextUtils.isEmpty(flag)) {
            return filtered;
        }

        List<JarParseItem> matchingFlag = new ArrayList<>();
        for (JarParseItem item : filtered) {
            List<String> flags = item.getFlags();
            if (!flags.isEmpty() && flags.contains(flag)) {
                matchingFlag.add(item);
            }
        }
        return matchingFlag.isEmpty() ? filtered : matchingFlag;
    }

    public boolean hasParses() {
        return !parses.isEmpty();
    }

    /**
     * Resets all state first, so a null or empty array leaves no entries and an empty default.
     */
    public void loadFromJson(JSONArray parseArray) {
        parses.clear();
        defaultParse = new JarParseItem();

        if (parseArray == null || parseArray.length() == 0) return;

        for (int i = 0; i < parseArray.length(); i++) {
            JSONObject obj = parseArray.optJSONObject(i);
            JarParseItem item = JarParseItem.fromJson(obj);
            // Keeps entries that have a type or URL, or at least a name. A non-object array
            // element becomes an empty nameless entry and is dropped.
            if (!item.isEmpty() || !TextUtils.isEmpty(item.getName())) {
                parses.add(item);
            }
        }

        // The super parse goes first; the first configured parse becomes the default
        if (!parses.isEmpty()) {
            parses.add(0, JarParseItem.god());
            defaultParse = parses.get(1);
        }
    }
}
