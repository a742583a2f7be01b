/*
 * Wraps one spider from a jar. The jar URL, class name and ext string locate and configure it, and
 * the Spider is loaded lazily through JarLoader.getSpiderSimple on first use. action, detail, play
 * and search share one sequence: return "" when SpiderCrashGuard has blocked this jar/class key,
 * enter the guard, load the spider if needed, call it, then leave the guard in finally. Those four
 * also bracket the work with APPApplication.beginSpiderCall and endSpiderCall, and turn any
 * Throwable into "". getSpider follows the same guard steps but returns the field instead.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.content.Context;

import com.cyriro.hghkf.APPApplication;
import com.github.ralmelia.crawler.Spider;
import com.github.ralmelia.crawler.SpiderNull;
import com.github.ralmelia.utils.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JarSourceConfig {
    private static final String TAG = "JarSourceConfig";

    private final Context context;

    private final String name;
    private final String jarUrl;
    private final String className;
    private final String ext;
    private final String md5;
    /**
     * Holds Integer.MAX_VALUE until setSortPriority is called.
     */
    private int sortPriority = Integer.MAX_VALUE;
    /**
     * Volatile so the unsynchronized fast-path reads in the call methods see an instance stored by
     * synchronized init. A SpiderNull here counts as not loaded.
     */
    private volatile Spider spider;

    // Crash guard key, unique per jar and spider class
    private String guardKey() {
        // If md5 throws, the key falls back to the class name alone, so jars with the same class
        // would then share one guard key.
        try {
            return "g_" + Util.md5(this.jarUrl) + "_" + this.className;
        } catch (Throwable e) {
            return "g_" + this.className;
        }
    }

    /**
     * Passes a raw action string to the spider and turns a null result into "". The guard checks
     * run only with a non-null context, and a false from enter returns "" without touching the
     * spider.
     */
    public String action(String action) {
        if (context != null && SpiderCrashGuard.isBlocked(context, guardKey())) {
            return "";
        }
        if (context != null && !SpiderCrashGuard.enter(context, guardKey())) {
            return "";
        }
        // The early returns above come before this call, so they need no matching endSpiderCall;
        // every path after it reaches the finally block.
        APPApplication.beginSpiderCall();
        try {
            Spider s = spider;
            if (s == null || s instanceof SpiderNull) {
                // init is synchronized and rechecks the field, so concurrent callers load the
                // spider once. A failed load returns "", and the finally block still leaves the
                // guard.
                if (!init()) {
                    return "";
                }
                s = spider;
            }
            if (s == null) {
                return "";
            }
            String result = s.action(action);
            return result != null ? result : "";
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        } finally {
            APPApplication.endSpiderCall();
            if (context != null) {
                SpiderCrashGuard.leave(context, guardKey());
            }
        }
    }

    /**
     * md5 defaults to null and is passed through to the loader as is.
     */
    public JarSourceConfig(Context context, String name, String jarUrl, String className, String ext) {
        this(context, name, jarUrl, className, ext, null);
    }

    public JarSourceConfig(Context context, String name, String jarUrl, String className, String ext, String md5) {
        this.context = context;
        this.name = name;
        this.jarUrl = jarUrl;
        this.className = className;
        this.ext = ext != null ? ext : "";
        this.md5 = md5;
    }

    public static JarSourceConfig fromJson(Context context, String jarUrl, JSONObject json) {
        return fromJson(context, jarUrl, json, null);
    }

    /**
     * json must be non-null. ext may be a string or an object, and an object is kept as its JSON
     * text, so {"ext":{"a":1}} gives ext {"a":1}. A missing name gets a fixed placeholder.
     */
    public static JarSourceConfig fromJson(Context context, String jarUrl, JSONObject json, String md5) {
        String name = json.optString("name", "未命名");
        String className = json.optString("class", "");
        String ext = json.optString("ext", "");

        if (ext.isEmpty()) {
            JSONObject extObj = json.optJSONObject("ext");
            if (extObj != null) {
                ext = extObj.toString();
            }
        }

        return new JarSourceConfig(context, name, jarUrl, className, ext, md5);
    }

    /**
     * Synchronized with init, so loading and teardown never interleave. Exceptions from the
     * spider's destroy are ignored, and the field is cleared either way.
     */
    public synchronized void destroy() {
        if (spider != null) {
            try {
                spider.destroy();
            } catch (Exception e) {
            }
            spider = null;
        }
    }

    /**
     * Wraps the single id in a one-element list for detailContent. Unlike action and play, it
     * returns a null result as is.
     */
    public String detail(String ids) {
        if (context != null && SpiderCrashGuard.isBlocked(context, guardKey())) {
            return "";
        }
        if (context != null && !SpiderCrashGuard.enter(context, guardKey())) {
            return "";
        }
        APPApplication.beginSpiderCall();
        try {
            Spider s = spider;
            if (s == null || s instanceof SpiderNull) {
                if (!init()) {
                    return "";
                }
                s = spider;
            }
            if (s == null) {
                return "";
            }
            List<String> ids2 = new ArrayList<>();
            ids2.add(ids);
            String result = s.detailContent(ids2);
            return result;
        } catch (Throwable e) {
            new StringBuilder().append("detail() FAILED for ").append(name).append(": ").append(e.getClass().getSimpleName()).append(": ").append(e.getMessage());
            return "";
        } finally {
            APPApplication.endSpiderCall();
            if (context != null) {
                SpiderCrashGuard.leave(context, guardKey());
            }
        }
    }

    public String getClassName() {
        return className;
    }

    public String getExt() {
        return ext;
    }

    public String getJarUrl() {
        return jarUrl;
    }

    public String getName() {
        return name;
    }

    public int getSortPriority() {
        return sortPriority;
    }

    /**
     * Display key: the name with a "(JAR)" suffix, for example "Foo(JAR)".
     */
    public String getSourceKey() {
        return name + "(JAR)";
    }

    /**
     * Returns a loaded spider at once. Otherwise it applies the same guard rules, tries init, and
     * returns whatever the field then holds, which can be null or a SpiderNull when blocked or
     * when loading fails.
     */
    public Spider getSpider() {
        Spider s = spider;
        if (s != null && !(s instanceof SpiderNull)) {
            return s;
        }

        if (context != null && SpiderCrashGuard.isBlocked(context, guardKey())) {
            new StringBuilder().append("spider 已被崩溃守卫降级(跳过加载): ").append(name);
            return spider;
        }
        if (context != null && !SpiderCrashGuard.enter(context, guardKey())) {
            return spider;
        }
        try {
            init();
            return spider;
        } finally {
            if (context != null) {
                SpiderCrashGuard.leave(context, guardKey());
            }
        }
    }

    /**
     * Matches on names: true when the name contains either of two fixed Chinese words, or the
     * lowercased class name contains "config". A null field counts as empty.
     */
    public boolean hasConfigCenter() {
        String lowerName = name != null ? name.toLowerCase() : "";
        String lowerClass = className != null ? className.toLowerCase() : "";
        return lowerName.contains("配置") || lowerName.contains("设置") || lowerClass.contains("config");
    }

    /**
     * A spider that is already loaded returns true without touching the loader. A null context or
     * any Exception gives false. A SpiderNull from the loader is stored but reported as failure,
     * so later calls try again.
     */
    public synchronized boolean init() {
        if (spider != null && !(spider instanceof SpiderNull)) {
            return true;
        }
        APPApplication.beginSpiderCall();
        try {
            if (context == null) {
                return false;
            }
            spider = JarLoader.getInstance(context).getSpiderSimple(jarUrl, className, ext, md5);
            boolean success = !(spider instanceof com.github.ralmelia.crawler.SpiderNull);
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            APPApplication.endSpiderCall();
        }
    }

    /**
     * Passes the md5 of jarUrl to JarLoader.setRecent before calling playerContent with an empty
     * vip-flag list; a null result becomes "".
     */
    public String play(String flag, String id) {
        if (context != null && SpiderCrashGuard.isBlocked(context, guardKey())) {
            return "";
        }
        if (context != null && !SpiderCrashGuard.enter(context, guardKey())) {
            return "";
        }
        APPApplication.beginSpiderCall();
        try {
            Spider s = spider;
            if (s == null || s instanceof SpiderNull) {
                if (!init()) {
                    return "";
                }
                s = spider;
            }
            if (s == null) {
                return "";
            }
            JarLoader.getInstance(context).setRecent(Util.md5(jarUrl));
            List<String> vipFlags = new ArrayList<>();
            String result = s.playerContent(flag, id, vipFlags);
            return result != null ? result : "";
        } catch (Throwable e) {
            new StringBuilder().append("play EXCEPTION: ").append(e.getClass().getName()).append(": ").append(e.getMessage());
            return "";
        } finally {
            APPApplication.endSpiderCall();
            if (context != null) {
                SpiderCrashGuard.leave(context, guardKey());
            }
        }
    }

    /**
     * Sends the page number as a string with false as the boolean argument, and returns a null
     * result as is.
     */
    public String search(String keyword, int page) {
        if (context != null && SpiderCrashGuard.isBlocked(context, guardKey())) {
            return "";
        }
        if (context != null && !SpiderCrashGuard.enter(context, guardKey())) {
            return "";
        }
        APPApplication.beginSpiderCall();
        try {
            Spider s = spider;
            if (s == null || s instanceof SpiderNull) {
                if (!init()) {
                    return "";
                }
                s = spider;
            }
            if (s == null) {
                return "";
            }
            String result = s.searchContent(keyword, false, String.valueOf(page));
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        } finally {
            APPApplication.endSpiderCall();
            if (context != null) {
                SpiderCrashGuard.leave(context, guardKey());
            }
        }
    }

    public void setSortPriority(int priority) {
        this.sortPriority = priority;
    }
}
