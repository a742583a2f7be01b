/*
 * Keeps a per-key counter in private SharedPreferences so a key whose last guarded run never
 * finished is refused. enter raises the count before the risky work and leave sets it back to 0
 * afterwards; with MAX_FAILS at 1, one enter without a matching leave blocks the key until leave
 * or reset. Preference errors are swallowed, and a null context or key lets the caller proceed.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import android.content.Context;
import android.content.SharedPreferences;

public final class SpiderCrashGuard {

    private static final String TAG       = "SpiderCrashGuard";
    private static final String SP        = "spider_crash_guard";
    private static final int    MAX_FAILS = 1;

    private SpiderCrashGuard() {}

    public static boolean enter(Context context, String key) {
        if (context == null || key == null) return true;
        try {
            int n = getPrefs(context).getInt(key, 0);
            if (n >= MAX_FAILS) return false;
            // commit writes synchronously, so the mark is saved before the guarded work starts.
            getPrefs(context).edit().putInt(key, n + 1).commit();
        } catch (Throwable ignored) {}
        return true;
    }

    public static boolean isBlocked(Context context, String key) {
        if (context == null || key == null) return false;
        try {
            return getPrefs(context).getInt(key, 0) >= MAX_FAILS;
        } catch (Throwable ignored) { return false; }
    }

    public static void leave(Context context, String key) {
        if (context == null || key == null) return;
        try {
            getPrefs(context).edit().putInt(key, 0).apply();
        } catch (Throwable ignored) {}
    }

    public static void reset(Context context, String key) {
        if (context == null || key == null) return;
        try {
            // Removing the key reads back as 0, the same as leave.
            getPrefs(context).edit().remove(key).apply();
        } catch (Throwable ignored) {}
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }
}
