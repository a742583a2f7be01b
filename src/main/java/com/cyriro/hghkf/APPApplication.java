package com.cyriro.hghkf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.startup.AppInitializer;
import crash.CrashHelper;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Application: process-wide flags and counters that the screens, the engine and the local
 * servers read, and the start of what nothing else starts (AppInitializer).
 */
public class APPApplication extends Application {

    private static APPApplication instance;

    public static final String defaultUserAgent = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
    /** The user agent of requests; FirstActivity replaces it with the WebView's own. */
    public static String userAgent = defaultUserAgent;
    public static String webViewUserAgent;
    public static String uid = "";
    /** The key of the config encryption tool; the app ships none. */
    public static String key = "";
    public static int appVersion = 1;
    public static int targetVersion = 1;
    /** Index into ServerConfig.activeServers. */
    public static int serverIndex = 0;

    public static boolean isReviewMode;
    public static boolean liteMode;
    public static boolean isTvBuild;
    public static boolean isInternalBuild;
    public static boolean isVip;
    public static boolean adFree;
    public static boolean adFreeToday;
    public static boolean quietMode;
    public static boolean hideOnResume;
    public static boolean useAlternateAbout;
    public static boolean skipStorageCheck;

    private static final AtomicInteger loaders = new AtomicInteger();
    private static final AtomicInteger spiderCalls = new AtomicInteger();
    private static final AtomicInteger proxyRequests = new AtomicInteger();

    public static Context getInstance() {
        return instance;
    }

    /** Activities do not finish while a spider jar is being loaded. */
    public static boolean isFinishBlocked() {
        return loaders.get() > 0;
    }

    public static void acquireLoader() {
        loaders.incrementAndGet();
    }

    public static void releaseLoader() {
        loaders.decrementAndGet();
    }

    public static void beginSpiderCall() {
        spiderCalls.incrementAndGet();
    }

    public static void endSpiderCall() {
        spiderCalls.decrementAndGet();
    }

    public static void beginProxyRequest() {
        proxyRequests.incrementAndGet();
    }

    public static void endProxyRequest() {
        proxyRequests.decrementAndGet();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashHelper.install(this);
        SharedPreferences prefs = getSharedPreferences("app", MODE_PRIVATE);
        uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uid", uid).apply();
        }
        AppInitializer.start(this);
    }

    /** Only an emulated process ends here (the tests): the local servers give their ports back. */
    @Override
    public void onTerminate() {
        com.cyriro.hghkf.LocalServer.DanmuApiServer.stopServer();
        com.cyriro.hghkf.LocalServer.JarProxyServer.stopServer();
        super.onTerminate();
    }
}
