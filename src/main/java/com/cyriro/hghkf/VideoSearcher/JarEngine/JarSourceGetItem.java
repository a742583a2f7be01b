/*
 * Loads the episode list for one vod id from a JAR-backed source and reports success, an empty
 * result or a failure to the listener on the main thread. eventStart checks the task's config and
 * vod id, then starts a plain background thread that calls config.detail under a time limit. It
 * parses the text with JarDataAdapter and turns the episodes into an ordered name-to-URL map
 * inside a FilterGroup. Each callback helper checks isStopReturn before posting and again inside
 * the posted runnable, so a stop that lands between the two still suppresses delivery.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import ZalteVik.SearchCallback;
import ZalteVik.FilterGroup;
import app.searcher.AppBootstrap;
import ZalteVik.WebCodeThread;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import com.github.ralmelia.crawler.Spider;
import com.github.ralmelia.crawler.SpiderNull;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class JarSourceGetItem extends WebCodeThread {

    /**
     * Seconds to wait for config.detail before cancelling the worker and reporting a failure.
     */
    private static final int DETAIL_TIMEOUT_SEC = 45;
    private static final String TAG = "JarSourceGetItem";

    /**
     * Every listener call is posted through this main-looper handler, so callbacks reach the UI
     * thread even though the work runs on background threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AppBootstrap videoSearcher;
    private final JarSourceMatchTask jarTask;
    private final JarSourceConfig config;
    private final String vodId;
    private final SearchCallback listener;

    /**
     * Config and vod id are read from the task once; the task itself is kept because onEmpty and
     * onError hand it back to the listener.
     */
    public JarSourceGetItem(AppBootstrap videoSearcher, JarSourceMatchTask jarTask, SearchCallback listener) {
        super(videoSearcher.getAppContext());
        this.videoSearcher = videoSearcher;
        this.jarTask = jarTask;
        this.config = jarTask.getConfig();
        this.vodId = jarTask.getVodId();
        this.listener = listener;
    }

    @Override
    public void eventStart(WebCodeGetter editText) {
        // This check runs on the calling thread before any worker starts; the failure is still
        // delivered through the main-thread post.
        if (config == null || TextUtils.isEmpty(vodId)) {
            callbackFailure(new Exception("\u65E0\u6548\u7684 JAR \u6E90\u914D\u7F6E"));
            return;
        }

        new Thread(() -> {
            try {
                if (isStopReturn()) return;
                Log.d(TAG, "Getting detail: vodId=" + vodId + ", source=" + config.getName());

                // Loaded through the crash guard, so a source blocked by it is not loaded again.
                Spider spider = config.getSpider();
                // A SpiderNull placeholder is treated the same as a missing spider, so detail() is
                // never called on either.
                if (spider == null || spider instanceof SpiderNull) {
                    callbackFailure(new Exception("JAR \u6E90\u521D\u59CB\u5316\u5931\u8D25"));
                    return;
                }

                // detail() runs on its own single-thread executor so this thread can stop waiting
                // when the limit expires; a new executor per request means shutdownNow affects
                // only this call.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<String> future = executor.submit(() -> config.detail(vodId));
                String detailResult;
                try {
                    detailResult = future.get(DETAIL_TIMEOUT_SEC, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // cancel(true) only interrupts the worker, and interruption is cooperative, so
                    // the JAR call may keep running after the failure is reported.
                    future.cancel(true);
                    executor.shutdownNow();
                    callbackFailure(new Exception("\u83B7\u53D6\u8BE6\u60C5\u8D85\u65F6\uFF0C\u8BF7\u5207\u6362\u5176\u4ED6\u6E90\u91CD\u8BD5"));
                    return;
                } catch (Exception e) {
                    executor.shutdownNow();
                    Log.e(TAG, "detail() error: " + e.getMessage());
                    callbackFailure(e);
                    return;
                }
                // The success path shuts the executor down too; otherwise its worker thread would
                // stay alive.
                executor.shutdownNow();

                Log.d(TAG, "detail() returned, length=" + (detailResult != null ? detailResult.length() : "null"));
                // Checked again after the possibly long wait, so a stopped load neither parses nor
                // reports.
                if (isStopReturn()) return;

                if (TextUtils.isEmpty(detailResult)) {
                    callbackFailure(new Exception("\u83B7\u53D6\u8BE6\u60C5\u5931\u8D25"));
                    return;
                }

                // Capped at 500 characters plus "..." to keep large payloads out of the log.
                Log.d(TAG, "Detail raw result (first 500 chars): " + (detailResult.length() > 500 ? detailResult.substring(0, 500) + "..." : detailResult));

                JarDataAdapter.DetailInfo detailInfo = JarDataAdapter.parseDetailResult(detailResult);
                Log.d(TAG, "Parsed detail: name=" + detailInfo.name + ", episodes count=" + detailInfo.episodes.size());

                // No episodes goes to onEmpty rather than onError, so callers can tell an empty
                // result from a failure.
                if (detailInfo.episodes.isEmpty()) {
                    Log.w(TAG, "No episodes found in result: " + detailResult);
                    callbackEmpty();
                    return;
                }

                LinkedHashMap<String, String> episodeMap = convertEpisodes(detailInfo.episodes);

                // Name fallback order: the task's show source name, then the value from
                // setShowSourceName, then the config's source key.
                String sourcewebname = jarTask.getShowSourceName();
                if (TextUtils.isEmpty(sourcewebname)) {
                    if (showSourceName != null) {
                        sourcewebname = showSourceName;
                    } else {
                        sourcewebname = config.getSourceKey();
                    }
                }
                callbackSuccess(new FilterGroup(vodId, "JarSources", sourcewebname, episodeMap, "m3u8"));

            } catch (Throwable e) {
                Log.e(TAG, "Failed to get detail: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                try {
                    callbackFailure(e instanceof Exception ? (Exception) e : new Exception("JAR内部错误: " + e.getMessage()));
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * Left empty: results reach the listener only through the callback helpers below.
     */
    @Override
    public void getCodeSuccess(ResultInfo result) {
    }

    @Override
    public void getCodeFailure(ErrorInfo info) {
    }

    /**
     * Each key is a fixed prefix, the group in brackets, a dash and the episode name, e.g. group
     * "1" and name "EP01" give prefix + "[1]-EP01". A repeated group and name pair overwrites the
     * earlier URL but keeps the first position.
     */
    private LinkedHashMap<String, String> convertEpisodes(List<JarDataAdapter.Episode> episodes) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (JarDataAdapter.Episode ep : episodes) {
            String name = "\u6E90[" + ep.group + "]-" + ep.name;
            String url = ep.url;
            result.put(name, url);
            Log.d(TAG, "Episode: " + name);
        }
        return result;
    }

    private void callbackSuccess(FilterGroup result) {
        if (isStopReturn()) return;
        if (listener != null) {
            mainHandler.post(() -> {
                if (!isStopReturn()) {
                    listener.onParsed(result);
                }
            });
        }
    }

    private void callbackEmpty() {
        if (isStopReturn()) return;
        if (listener != null) {
            mainHandler.post(() -> {
                if (!isStopReturn()) {
                    listener.onEmpty(jarTask);
                }
            });
        }
    }

    private void callbackFailure(Exception e) {
        if (isStopReturn()) return;
        if (listener != null) {
            mainHandler.post(() -> {
                if (!isStopReturn()) {
                    listener.onError(jarTask, e);
                }
            });
        }
    }

    /**
     * Optional display name, used only when the task's own show source name is empty.
     */
    private String showSourceName;

    public void setShowSourceName(String showSourceName) {
        this.showSourceName = showSourceName;
    }
}
