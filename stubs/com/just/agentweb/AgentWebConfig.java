// Stand-in for AgentWeb's AgentWebConfig (not served): the WebView cookie store and cache through android.webkit.
package com.just.agentweb;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;

public class AgentWebConfig {

    public static void syncCookie(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
        CookieManager.getInstance().flush();
    }

    public static String getCookiesByUrl(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static void clearDiskCache(Context context) {
        new WebView(context).clearCache(true);
    }
}
