/*
 * Loads a page in an off-screen WebView and returns the string produced by a JavaScript
 * expression, by default the page's full HTML. parse splits its input into URL, delay and script,
 * then serialises calls so one page loads at a time. doParse posts loadPage to the main thread and
 * blocks the caller on a latch. loadPage schedules evaluate after onPageFinished plus the delay,
 * with a later fallback, and evaluate stores the first result and releases the latch. On the main
 * thread the await would block the looper that does the work, so the result would stay empty until
 * the timeout.
 */
package com.github.ralmelia.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyriro.hghkf.APPApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONTokener;

public class WebParser {

    private static final String TAG = "WebParser";
    private static final Object LOCK = new Object();
    private static final String MARKER = "<<eval";
    private static final String DEFAULT_JS = "document.documentElement.outerHTML";

    private static String doParse(String url, String js, long waitMs, Map<String, String> headers) {
        Context context = APPApplication.getInstance();
        if (context == null) return "";

        Handler main = new Handler(Looper.getMainLooper());
        CountDownLatch latch = new CountDownLatch(1);
        AtomicBoolean done = new AtomicBoolean(false);
        // Single-element arrays let the posted lambdas and callbacks write the result and the
        // WebView back to this frame; result starts as "" so a timeout returns an empty string.
        String[] result = new String[]{""};
        WebView[] holder = new WebView[1];

        // user-agent and cookie are looked up by exact key, while the referer key is matched
        // case-insensitively below and forwarded as "Referer".
        String ua = headers != null ? headers.get("user-agent") : null;
        String cookie = headers != null ? headers.get("cookie") : null;
        Map<String, String> loadHeaders = new HashMap<>();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String k = e.getKey() == null ? "" : e.getKey().toLowerCase();
                if ("referer".equals(k)) loadHeaders.put("Referer", e.getValue());
            }
        }

        main.post(() -> loadPage(context, holder, ua, cookie, url, main, js, result, done, latch, waitMs, loadHeaders));
        // The wait outlasts loadPage's fallback at waitMs + 12s by 8s, e.g. a 2000 ms delay waits
        // up to 22 s; on expiry whatever result holds is returned.
        long safety = waitMs + 20000L;
        try {
            latch.await(safety, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        // Teardown is posted to the main thread, where the WebView was created, and runs even
        // after a timeout so the view is always stopped and destroyed.
        main.post(() -> {
            try {
                WebView wv = holder[0];
                if (wv != null) {
                    wv.stopLoading();
                    holder[0].destroy();
                }
            } catch (Throwable ignored) {
            }
        });
        return result[0];
    }

    private static void evaluate(WebView wv, String js, String[] result, AtomicBoolean done,
                                 CountDownLatch latch) {
        if (done.get()) return;
        try {
            wv.evaluateJavascript(js, value -> {
                // done makes evaluation one-shot: the onPageFinished path and the fallback may
                // both call evaluate, and only the first callback stores a result and counts down.
                if (!done.compareAndSet(false, true)) return;
                try {
                    // evaluateJavascript returns the value JSON-encoded, so a string arrives
                    // quoted and escaped; JSONTokener decodes it, and any non-string value becomes
                    // "".
                    Object decoded = TextUtils.isEmpty(value) ? null : new JSONTokener(value).nextValue();
                    result[0] = decoded instanceof String ? (String) decoded : "";
                } catch (Throwable t) {
                    result[0] = "";
                }
                latch.countDown();
            });
        } catch (Throwable t) {
            // If evaluateJavascript throws, the latch is still released so the caller does not
            // wait for the full timeout.
            if (done.compareAndSet(false, true)) latch.countDown();
        }
    }

    public static void evaluateScript(WebView view, String js, String[] result, AtomicBoolean done,
                                      CountDownLatch latch) {
        evaluate(view, js, result, done, latch);
    }

    /**
     * Create a WebView, load the url, wait waitMs, then evaluate js and store result. If the WebView
     * cannot be created, result stays empty and the latch is released.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void loadPage(Context context, WebView[] holder, String ua, String cookie, String url,
                                 Handler main, String js, String[] result, AtomicBoolean done,
                                 CountDownLatch latch, long waitMs, Map<String, String> loadHeaders) {
        try {
            WebView wv = new WebView(context);
            holder[0] = wv;

            WebSettings settings = wv.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setBlockNetworkImage(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            if (!TextUtils.isEmpty(ua)) settings.setUserAgentString(ua);

            if (!TextUtils.isEmpty(cookie)) {
                try {
                    CookieManager cm = CookieManager.getInstance();
                    cm.setAcceptCookie(true);
                    // Each name=value pair from the cookie header is set separately for the target
                    // url, as CookieManager.setCookie takes one cookie per call.
                    for (String kv : cookie.split(";")) cm.setCookie(url, kv.trim());
                } catch (Throwable ignored) {
                }
            }

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String finishedUrl) {
                    // onPageFinished can fire more than once, for example on redirects; each
                    // schedules an evaluation, but done lets only the first through.
                    main.postDelayed(() -> evaluate(view, js, result, done, latch), waitMs);
                }
            });
            // Fallback: run the JS after waitMs + 12s even if onPageFinished never fires.
            main.postDelayed(() -> evaluate(wv, js, result, done, latch), waitMs + 12000L);
            wv.loadUrl(url, loadHeaders);
        } catch (Throwable t) {
            new StringBuilder().append("WebView create failed: ").append(t.getMessage());
            // Releasing the latch lets doParse return "" at once instead of waiting out the safety
            // timeout.
            latch.countDown();
        }
    }

    /**
     * Load url, wait the given delay (seconds, at most 15), evaluate js, return result as string.
     * Format: url<<evalDELAY:JS; headers are read by the keys "user-agent", "cookie" and "referer".
     */
    public static String parse(String repUrl, Map<String, String> headers) {
        if (TextUtils.isEmpty(repUrl)) return "";
        String url = repUrl;
        String js = DEFAULT_JS;
        long delay = 2000;
        int idx = repUrl.indexOf(MARKER);
        if (idx >= 0) {
            url = repUrl.substring(0, idx);
            String after = repUrl.substring(idx + MARKER.length());
            String delayStr = after;
            int colon = after.indexOf(':');
            if (colon >= 0) {
                delayStr = after.substring(0, colon);
                if (colon < after.length() - 1) js = after.substring(colon + 1);
            }
            try {
                if (!delayStr.trim().isEmpty()) {
                    // Delays above 15 s are capped, e.g. 40 becomes 15000 ms; a non-numeric delay
                    // keeps the 2000 ms default.
                    delay = Math.min(15, Long.parseLong(delayStr.trim())) * 1000L;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        // This is a prefix test, so both http and https URLs pass and any other scheme returns "".
        if (!url.startsWith("http")) return "";
        // Concurrent parse calls queue here, each blocking until the previous page load and
        // evaluation finish.
        synchronized (LOCK) {
            return doParse(url, js, delay, headers);
        }
    }
}
