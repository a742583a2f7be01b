/*
 * Turns a JAR play id into a playable URL and hands it, with a type and any header, to a
 * CodeCallback on the main thread. The constructor splits the play id into a flag and an id.
 * eventStart does the work on the calling thread: it picks a config, calls play, parses the reply,
 * and may run a parse step through JarParseHelper. It then records or clears the danmaku list and
 * appends any header to the URL. onSuccess and onFailure check isStopReturn both before posting
 * and inside the posted runnable.
 */
package com.cyriro.hghkf.VideoSearcher.JarEngine;

import ZalteVik.CodeCallback;
import app.searcher.AppBootstrap;
import ZalteVik.WebCodeThread;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class JarSourceRealUrl extends WebCodeThread {

    private static final String TAG = "JarSourceRealUrl";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AppBootstrap videoSearcher;
    private final String jarUrl;
    private final String className;
    private final CodeCallback listener;
    private final String flag;
    private final String playId;
    /**
     * Filled by eventStart from directConfig, the manager or a newly built config.
     */
    private JarSourceConfig config;
    /**
     * When set, play() uses this config; otherwise eventStart looks one up by jar URL and class
     * name.
     */
    private JarSourceConfig directConfig;

    public JarSourceRealUrl(AppBootstrap videoSearcher, String source, String jarUrl, String className, String playId, CodeCallback listener) {
        // Passing a null directConfig makes eventStart look the config up in the manager.
        this(videoSearcher, source, jarUrl, className, playId, listener, null);
    }

    public JarSourceRealUrl(AppBootstrap videoSearcher, String source, String jarUrl, String className, String playId, CodeCallback listener, JarSourceConfig directConfig) {
        super(videoSearcher.getAppContext());
        this.videoSearcher = videoSearcher;
        this.jarUrl = jarUrl;
        this.className = className;
        this.listener = listener;
        this.directConfig = directConfig;

        // Splits at the first "|" only when it is not the first character: "f|a|b" gives flag "f"
        // and id "a|b", while "|ab" or "ab" give flag "" and the whole string as the id.
        int idx = playId.indexOf("|");
        if (idx > 0) {
            this.flag = playId.substring(0, idx);
            this.playId = playId.substring(idx + 1);
        } else {
            this.flag = "";
            this.playId = playId;
        }
        Log.d(TAG, "JarSourceRealUrl: source=" + source + ", flag=" + flag + ", playId=" + this.playId);
    }

    private boolean isVideoUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String lower = url.toLowerCase();
        if (lower.contains(".m3u8")) return true;
        if (lower.contains(".mp4")) return true;
        if (lower.contains(".flv")) return true;
        if (lower.contains(".ts")) return true;
        if (lower.contains(".mkv")) return true;
        if (lower.contains(".mpd")) return true;
        if (lower.contains(".avi")) return true;
        if (lower.contains(".rmvb")) return true;
        if (lower.contains("127.0.0.1") || lower.contains("localhost")) return true;
        if (lower.contains("/m3u8")) return true;
        if (lower.contains("/hls")) return true;
        if (lower.contains("/live")) return true;
        return false;
    }

    @Override
    public void eventStart(WebCodeGetter editText) {
        try {
            Log.d(TAG, "eventStart CALLED: jarUrl=" + jarUrl + ", className=" + className);
            Log.d(TAG, "eventStart: flag=" + flag + ", playId=" + playId);

            // onFailure returns at once when stopped, so this branch in fact reports nothing.
            if (isStopReturn()) {
                onFailure(new Exception("\u5DF2\u53D6\u6D88"));
                return;
            }

            if (directConfig != null) {
                this.config = directConfig;
                Log.d(TAG, "eventStart: using direct config (same spider as detail), className=" + className);
            } else {
                this.config = JarSourceManager.getInstance().getConfig(jarUrl, className);
                Log.d(TAG, "eventStart: config from manager=" + (config != null) + ", className=" + className);

                // "Guard" has five characters, so "FooGuard" falls back to the class "Foo" under
                // the same jar URL.
                if (config == null && className.endsWith("Guard")) {
                    String baseClassName = className.substring(0, className.length() - 5);
                    config = JarSourceManager.getInstance().getConfig(jarUrl, baseClassName);
                    Log.d(TAG, "eventStart: trying base class " + baseClassName + ", found=" + (config != null));
                }

                if (config == null) {
                    // Last resort: a new config named after the class plus "(JAR)", using the same
                    // context preference as the manager.
                    android.content.Context ctx = com.github.ralmelia.Init.context();
                    if (ctx == null) ctx = videoSearcher.getAppContext();
                    config = new JarSourceConfig(ctx, className + "(JAR)", jarUrl, className, "");
                }
            }

            // play() runs synchronously on this thread with no time limit, unlike the detail load.
            String playResult = config.play(flag, playId);
            Log.d(TAG, "eventStart: play() returned length=" + (playResult != null ? playResult.length() : "null"));

            // Stopped while play() ran: return without reporting anything.
            if (isStopReturn()) {
                return;
            }

            if (TextUtils.isEmpty(playResult)) {
                onFailure(new Exception("\u83B7\u53D6\u64AD\u653E\u5730\u5740\u5931\u8D25"));
                return;
            }

            JarDataAdapter.PlayInfo playInfo = JarDataAdapter.parsePlayResult(playResult);
            if (TextUtils.isEmpty(playInfo.url)) {
                onFailure(new Exception("\u672A\u83B7\u53D6\u5230\u64AD\u653E\u5730\u5740"));
                return;
            }

            String realUrl = playInfo.url;
            Log.d(TAG, "JAR returned play URL: " + realUrl);
            Log.d(TAG, "JAR returned type: " + playInfo.type);
            Log.d(TAG, "JAR returned header: " + playInfo.header);
            Log.d(TAG, "JAR returned parse: " + playInfo.parse + ", jx: " + playInfo.jx);

            // Parsing is needed when either the parse flag is set or jx equals 1. If a parser
            // resolves and returns a URL, that result replaces playInfo. If the parsed result
            // still needs parsing, or no parse result is used, a URL that does not look like video
            // is returned at once as "unknown". That early return skips the danmaku update and the
            // header suffix.
            if (playInfo.parse || playInfo.jx == 1) {
                Log.d(TAG, ">>> JAR indicates URL needs parsing (parse=" + playInfo.parse + ", jx=" + playInfo.jx + ")");
                JarParseItem parseItem = JarParseHelper.resolveParse(playInfo);
                if (parseItem.getType() > 0) {
                    Log.d(TAG, "Trying JAR parse type=" + parseItem.getType() + ", name=" + parseItem.getName());
                    JarDataAdapter.PlayInfo parsed = JarParseHelper.tryParse(videoSearcher.getAppContext(), jarUrl, parseItem, realUrl, flag);
                    if (parsed != null && !TextUtils.isEmpty(parsed.url)) {
                        Log.d(TAG, "JAR parse success: " + parsed.url);
                        realUrl = parsed.url;
                        if (parsed.parse || parsed.jx == 1) {
                            if (!isVideoUrl(realUrl)) {
                                onSuccess(realUrl, "unknown", parsed.header);
                                return;
                            }
                        }
                        // From here the parsed result's type, header and danmaku list are used
                        // instead of the original ones.
                        playInfo = parsed;
                    } else {
                        if (!isVideoUrl(realUrl)) {
                            onSuccess(realUrl, "unknown", playInfo.header);
                            return;
                        }
                    }
                } else {
                    if (!isVideoUrl(realUrl)) {
                        onSuccess(realUrl, "unknown", playInfo.header);
                        return;
                    }
                }
            }

            // The list is stored in JarDataAdapter together with the jar URL, or cleared, so a
            // stale list from an earlier play is not kept.
            if (playInfo.danmakuList != null && !playInfo.danmakuList.isEmpty()) {
                Log.d(TAG, ">>> Danmaku sources found: " + playInfo.danmakuList.size());
                for (JarDataAdapter.DanmakuInfo danmaku : playInfo.danmakuList) {
                    Log.d(TAG, ">>>   danmaku: name=" + danmaku.name + ", url=" + danmaku.url);
                }
                JarDataAdapter.setLastDanmakuList(playInfo.danmakuList, jarUrl);
            } else {
                JarDataAdapter.clearLastDanmakuList();
            }

            if (!TextUtils.isEmpty(playInfo.header)) {
                realUrl += (realUrl.contains("?") ? "&" : "?") + "Header=" + playInfo.header;
            }

            onSuccess(realUrl, playInfo.type, playInfo.header);
        } catch (Exception e) {
            onFailure(e);
        }
    }

    @Override
    public void getCodeSuccess(ResultInfo result) {
    }

    @Override
    public void getCodeFailure(ErrorInfo info) {
    }

    private void onSuccess(String url, String type, String header) {
        Log.d(TAG, "onSuccess CALLED: url=" + url + ", type=" + type);
        Log.d(TAG, "onSuccess: isStopReturn=" + isStopReturn() + ", listener=" + (listener != null ? "not null" : "NULL"));
        if (isStopReturn()) return;
        if (listener != null) {
            // The listener gets the type, plus "|Header=" and the header when one exists, e.g.
            // type "m3u8" and header H give "m3u8|Header=H".
            String extra = type;
            if (!TextUtils.isEmpty(header)) {
                extra += "|Header=" + header;
            }
            Log.d(TAG, "onSuccess: posting to main thread, extra=" + extra);
            final String finalExtra = extra;
            mainHandler.post(() -> {
                if (!isStopReturn()) {
                    listener.onSuccess(url, finalExtra);
                }
            });
        }
    }

    private void onFailure(Exception e) {
        // Same two-stage stop check as onSuccess, so nothing is delivered after a stop.
        if (isStopReturn()) return;
        if (listener != null) {
            mainHandler.post(() -> {
                if (!isStopReturn()) {
                    listener.onFailure(e);
                }
            });
        }
    }
}
