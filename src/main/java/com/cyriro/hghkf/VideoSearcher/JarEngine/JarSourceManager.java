/*
 * Process-wide registry of JAR source configs, reached through a lazily created singleton.
 * addFromJson builds configs from a JSON object that holds a "jar" URL and a "sources" array. Each
 * accepted config goes into a list for ordered listing and into a map under both its source key
 * and its name. Lookups go by key, with a trailing-digit fallback, or by jar URL plus class name,
 * and clear destroys every config before emptying both collections.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JarSourceManager {

    private static final String TAG = "JarSourceManager";
    /**
     * Volatile so the double-checked locking in getInstance never exposes a partly built instance.
     */
    private static volatile JarSourceManager instance;
    /**
     * Copy-on-write list, so readers can iterate while another thread adds configs.
     */
    private final List<JarSourceConfig> configs = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, JarSourceConfig> configMap = new ConcurrentHashMap<>();
    private android.content.Context applicationContext;

    private JarSourceManager() {
    }

    public static JarSourceManager getInstance() {
        if (instance == null) {
            synchronized (JarSourceManager.class) {
                if (instance == null) {
                    instance = new JarSourceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Prefers the context from ralmelia Init and falls back to the one given to init(). Returns null
     * if neither is set.
     */
    private android.content.Context getJarContext() {
        // The context from ralmelia Init wins even after init() has been called.
        android.content.Context ctx = com.github.ralmelia.Init.context();
        if (ctx != null) return ctx;
        return applicationContext;
    }

    public void init(android.content.Context context) {
        // Only the application context is kept, so the singleton never holds an Activity alive.
        this.applicationContext = context.getApplicationContext();
    }

    public void addConfig(JarSourceConfig config) {
        configs.add(config);
        // Both keys point to the same config; if two configs share a key, the later one wins in
        // the map while both stay in the list.
        configMap.put(config.getSourceKey(), config);
        configMap.put(config.getName(), config);
    }

    /**
     * Returns unchanged when "jar" is empty or "sources" is missing or empty. Non-object entries,
     * entries that fail to build and entries with an empty class name are skipped. An exception
     * stops the loop but keeps the configs already added.
     */
    public void addFromJson(JSONObject sitesRoot) {
        try {
            String jarUrl = sitesRoot.optString("jar", "");
            if (jarUrl.isEmpty()) {
                return;
            }

            JSONArray sitesArray = sitesRoot.optJSONArray("sources");
            if (sitesArray == null || sitesArray.length() == 0) {
                return;
            }

            android.content.Context ctx = getJarContext();
            Log.d(TAG, "addFromJson: using context=" + ctx + ", packageName=" + (ctx != null ? ctx.getPackageName() : "null"));

            for (int i = 0; i < sitesArray.length(); i++) {
                JSONObject siteJson = sitesArray.optJSONObject(i);
                if (siteJson == null) continue;

                JarSourceConfig config = JarSourceConfig.fromJson(ctx, jarUrl, siteJson);
                if (config == null || config.getClassName().isEmpty()) {
                    continue;
                }

                addConfig(config);
                Log.d(TAG, "Added JAR source: " + config.getName() + " (" + config.getClassName() + ")");
            }

        } catch (Exception e) {
        }
    }

    public List<JarSourceConfig> getConfigs() {
        // Returns a copy, so callers can change it without touching the registry.
        return new ArrayList<>(configs);
    }

    public boolean hasJarSources() {
        return !configs.isEmpty();
    }

    /**
     * Exact match first, then trailing digits are dropped one at a time and each shorter name is
     * tried bare and with "(JAR)". For "Foo12" the order is "Foo1", "Foo1(JAR)", "Foo",
     * "Foo(JAR)". An all-digit key such as "12" tries only "1" and "1(JAR)" and returns null.
     */
    public JarSourceConfig getConfig(String key) {
        JarSourceConfig config = configMap.get(key);
        if (config != null) return config;
        if (key == null) return null;
        // Strip trailing digits one at a time and retry the lookup
        String name = key;
        while (name.length() > 0) {
            char lastChar = name.charAt(name.length() - 1);
            if (!Character.isDigit(lastChar)) break;
            name = name.substring(0, name.length() - 1);
            if (name.isEmpty()) break;
            config = configMap.get(name);
            if (config != null) return config;
            config = configMap.get(name + "(JAR)");
            if (config != null) return config;
        }
        return config;
    }

    public void clear() {
        // Iterates a copy and ignores destroy failures, so one bad config cannot stop the others
        // from being destroyed.
        for (JarSourceConfig config : new ArrayList<>(configs)) {
            try {
                config.destroy();
            } catch (Exception e) {
            }
        }
        configs.clear();
        configMap.clear();
    }

    public int getConfigCount() {
        return configs.size();
    }

    public JarSourceConfig getConfig(String jarUrl, String className) {
        // Linear scan that returns the first match in insertion order.
        for (JarSourceConfig c : configs) {
            if (c.getJarUrl().equals(jarUrl) && c.getClassName().equals(className)) {
                return c;
            }
        }
        return null;
    }
}
