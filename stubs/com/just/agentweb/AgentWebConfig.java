// Stand-in for AgentWeb's AgentWebConfig (not served): the WebView cookie store through android.webkit, its disk cache as files.
package com.just.agentweb;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;

import app.ads.FileUtils;

public class AgentWebConfig {

    public static void syncCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
        CookieManager.getInstance().flush();
    }

    public static String getCookiesByUrl(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    /** Deletes the WebView's cache folders in the app's cache dir: no WebView, so any thread may call it. */
    public static void clearDiskCache(Context context) {
        FileUtils.deleteRecursively(new File(context.getCacheDir(), "WebView"));
        FileUtils.deleteRecursively(new File(context.getCacheDir(), "org.chromium.android_webview"));
    }
}
