/*
 * Resolves a playable URL for one episode by calling the JS source's play function, then delivers
 * the URL and its type, or an exception, to a CodeCallback on the main thread. eventStart ignores
 * the getter and starts resolvePlayUrl on a new thread. resolvePlayUrl makes sure the config's
 * engine is ready and calls play(episodeId). parsePlayUrl accepts either a JSON object with url,
 * type and header fields or a bare URL whose type is guessed from its extension. Every outcome,
 * success or failure, is posted through mainHandler.
 */
package app.jssource;

import app.dns.ErrorInfo;
import app.dns.ResultInfo;
import app.dns.WebCodeGetter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import ZalteVik.CodeCallback;
import app.searcher.AppBootstrap;
import ZalteVik.WebCodeThread;

/**
 * JS源播放地址获取器
 */
public class PlayUrlFetcher extends WebCodeThread {

    public final AppBootstrap host;
    public final JsSourceConfig config;
    public final String episodeId;
    public final CodeCallback callback;

    /**
     * The handler is bound to the main looper, so callback methods run on the UI thread whichever
     * worker thread produced the result.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PlayUrlFetcher(AppBootstrap host, JsSourceConfig config, String episodeId, CodeCallback callback) {
        super(host.getAppContext());
        this.host = host;
        this.config = config;
        this.episodeId = episodeId;
        this.callback = callback;
    }

    @Override
    public void eventStart(WebCodeGetter getter) {
        // Each call starts a new plain thread rather than using JsSourceSearcher's pool.
        new Thread(this::resolvePlayUrl).start();
    }

    @Override
    public void getCodeSuccess(ResultInfo info) {
        // 不使用
    }

    @Override
    public void getCodeFailure(ErrorInfo errorInfo) {
        callbackFailure(new Exception("获取播放地址失败"));
    }

    /**
     * 获取播放地址
     */
    public final void resolvePlayUrl() {
        try {
            if (config == null) {
                callbackFailure(new Exception("源配置不存在"));
                return;
            }

            // initEngine is shared with the search path and returns early if the engine was
            // already built for this config.
            if (!config.initEngine(host.getAppContext())) {
                callbackFailure(new Exception("JS引擎未初始化"));
                return;
            }

            new StringBuilder().append("Getting play url for: ").append(episodeId);

            // An empty result means either that no engine was ready or that play returned nothing;
            // both are reported as the same failure.
            String playUrl = config.invokeScript("play", episodeId);

            if (TextUtils.isEmpty(playUrl)) {
                callbackFailure(new Exception("获取播放地址失败"));
                return;
            }

            // 解析播放地址
            parsePlayUrl(playUrl);

        } catch (Exception e) {
            callbackFailure(e);
        }
    }

    /**
     * 解析播放地址
     */
    public final void parsePlayUrl(String rawUrl) {
        try {
            String playUrl = rawUrl;
            String playType = "m3u8";
            String header = null;

            // 检查是否是JSON格式
            if (rawUrl.startsWith("{")) {
                // JSON is detected only by a leading "{" with no trimming, so a response starting
                // with whitespace takes the bare-URL branch; a missing type defaults to m3u8.
                JSONObject json = new JSONObject(rawUrl);
                playUrl = json.optString("url", "");
                playType = json.optString("type", "m3u8");

                // The header may be an object, which is serialized as JSON text, or a string; any
                // other value is ignored.
                if (json.has("header")) {
                    Object headerObj = json.get("header");
                    if (headerObj instanceof JSONObject) {
                        header = headerObj.toString();
                    } else if (headerObj instanceof String) {
                        header = (String) headerObj;
                    }
                }
            } else {
                // 直接URL
                playUrl = rawUrl.trim();
                // mp4 is checked first, so "a.mp4?x.m3u8" becomes mp4; a URL with neither
                // extension keeps the m3u8 default.
                if (playUrl.contains(".mp4")) {
                    playType = "mp4";
                } else if (playUrl.contains(".m3u8") || playUrl.contains(".hls")) {
                    playType = "m3u8";
                }
            }

            if (TextUtils.isEmpty(playUrl)) {
                callbackFailure(new Exception("播放地址为空"));
                return;
            }

            // 添加Header到URL（如果有）
            if (!TextUtils.isEmpty(header)) {
                // For example, "v.m3u8" with header {"k":"v"} becomes v.m3u8?Header={"k":"v"}; the
                // header is appended as is, without encoding.
                String separator = playUrl.contains("?") ? "&" : "?";
                playUrl += separator + "Header=" + header;
            }

            new StringBuilder().append("Play url: ").append(playUrl).append(", type: ").append(playType);
            postSuccess(playUrl, playType);

        } catch (Exception e) {
            callbackFailure(e);
        }
    }

    public final void notifyFailure(Exception e) {
        callback.onFailure(e);
    }

    public final void notifySuccess(String playUrl, String playType) {
        callback.onSuccess(playUrl, playType);
    }

    /**
     * 成功回调（主线程）
     */
    public final void postSuccess(String playUrl, String playType) {
        mainHandler.post(() -> notifySuccess(playUrl, playType));
    }

    /**
     * 失败回调（主线程）
     */
    public final void callbackFailure(Exception e) {
        // Failures from every stage, including exceptions caught in either method, are posted to
        // the main thread like successes.
        mainHandler.post(() -> notifyFailure(e));
    }
}
